package com.lorsatia.attributes;

import com.lorsatia.api.LorsaTiaProcessingException;
import com.lorsatia.api.DifferingOrderedAttributesException;
import com.lorsatia.api.IncompatibleTypesCombineException;
import com.lorsatia.api.MissingContentCombineException;
import com.lorsatia.api.NoMatchingDeltaItemCombineException;
import com.lorsatia.api.NoMatchingItemCombineException;
import com.lorsatia.api.NonMatchingDeletedDeltaCombineException;
import com.lorsatia.api.NonMatchingPCDataCombineException;

import java.util.Iterator;
import java.util.List;

public class CombineUtil {

    private static final String[] strings;

    // Decodes the string table: two encoded blocks of length-prefixed chunks.
    static
    {
        final String[] tempStrings = new String[16];
        int tempStringsIndex = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0004';
        int co = -1;
        int mask = 80;
        boolean secondBlock = false;
        while ( true ) {
            co++;
            final char[] ca = data.substring( co, co + chunkLength ).toCharArray();
            if ( ca.length < 2 ) {
                ca[ 0 ] ^= 0xe;
            }
            for ( int ei = 0; ei < ca.length; ei++ ) {
                int ek;
                switch ( ei % 7 ) {
                    case 0:
                        ek = 167;
                        break;
                    case 1:
                        ek = 55;
                        break;
                    case 2:
                        ek = 87;
                        break;
                    case 3:
                        ek = 21;
                        break;
                    case 4:
                        ek = 68;
                        break;
                    case 5:
                        ek = 82;
                        break;
                    default:
                        ek = 14;
                        break;
                }
                ca[ ei ] = ( char )( ca[ ei ] ^ ( mask ^ ek ) );
            }
            tempStrings[ tempStringsIndex++ ] = new String( ca ).intern();
            if ( ( co += chunkLength ) < dataLength ) {
                chunkLength = data.charAt( co );
                continue;
            }
            if ( secondBlock ) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '\u0011';
            co = -1;
            mask = 142;
        }
        strings = tempStrings;
    }


  private CombineUtil() {

  }

  /**
   * Combine all child elements of the given element.
   *
   * @param cfg The patch and combine configuration.
   * @param nodeList The element whose child elements are combined.
   * @exception LorsaTiaProcessingException if a child element cannot be combined.
   */
  public static void combineChildren( final DeltaConfig cfg, final Element2 nodeList ) throws LorsaTiaProcessingException {
    final boolean b = DeltaConfig.loaded;
    final Iterator<Element2> i = nodeList.getChildElements().iterator();
    while ( i.hasNext() ) {
      NodeMerger.combineChild( cfg, i.next() );
      if ( b ) break;
    }
 }

  /**
   * Combine the nodes passed to this function
   *
   * @param cfg The patch and combine configuration.
   * @param n1 The first node
   * @param n2 The second node
   * @param to The listener will receive the output of the combiner.
   * @param monitor An optional ProgressMonitor can be attached, or this argument can be null.
   *
   * @exception LorsaTiaProcessingException if there is a problem combining
   *            the nodes
   */
    public static void combineNodes( final DeltaConfig cfg,
                                     final Element2 n1,
                                     final Element2 n2,
                                     final ChangeListener to,
                                     final ProgressMonitor monitor ) throws LorsaTiaProcessingException {
    if ( monitor != null ) monitor.update();

    to.startNode( n1 );
    if ( cfg.matcher.isFragment() ) to.writeName( strings[ 0 ] );
    else to.writeName( strings[ 7 ] );
    assert n1.isTextNode() == n2.isTextNode();
    if ( n1.isTextNode() ) to.writeTextContent( ( ( TextNode )n1 ).getText(),
                                   ( ( TextNode )n2 ).getText() );

    if ( AttributeCombiner.attributeSetsEqual( false,
                                                        false,
                                                        false,
                                                        n1,
                                                        n2 ) ) {
      if ( cfg.matcher.copyAllAttributes() ) {
        AttributeCombiner.writeAttributes( n1,
                                          to );
      } else {
        final Attribute a = n1.getAttribute(strings[8]);
        if ( a != null ) {
          to.writeAttribute( a );
        }
      }
    } else {
      AttributeCombiner.writeAttributeChanges( cfg,
                                                    n1,
                                                    n2,
                                                    to );
    }

    NodeMerger.combineSubNodes( cfg,
                                                   new SubNodeList( n1 ),
                                                   new SubNodeList( n2 ),
                                                   n1,
                                                   n2,
                                                   null,
                                                   to,
                                                   monitor );

    to.endNode();

  }

  /**
   * Check if the two nodes are a match
   *
   * @param ignorePrefix Passed on to the attribute and content comparisons.
   * @param aux Passed on to the attribute and content comparisons.
   * @param addLabel Passed on to the attribute comparison.
   * @param xi1 A node to find a match for.
   * @param xi2 A node to search for a match.
   * @param monitor An optional ProgressMonitor can be attached, or this argument can be null.
   * @return A boolean that is true if xi1 is a match for xi2.
   */
  public static boolean nodesMatch( 
    final boolean ignorePrefix, 
    final boolean aux,
    final boolean addLabel, 
    final Element2 xi1,
    final Element2 xi2, 
    final ProgressMonitor monitor) {
    final boolean b0 = DeltaConfig.loaded, b1 = b0;
    if ( monitor != null ) monitor.update();

    if ( AttributeCombiner.attributeSetsEqual( ignorePrefix,
                                                        aux,
                                                        addLabel,
                                                        xi1,
                                                        xi2 ) ) {

      List<ElementNode> ns1 = xi1.getContent( ignorePrefix );
      List<ElementNode> ns2 = xi2.getContent( ignorePrefix );
      if ( ns1.size() == ns2.size() ) {
        boolean killed = false, elementsEqual = false;
        Iterator<ElementNode> ni1 = ns1.iterator(), ni2 =
          ns2.iterator();
        outer: while ( ni1.hasNext() ) {
          if ( !( elementsEqual = NodeMerger.itemsMatch( ignorePrefix,
                                                             aux,
                                                             false,
                                                             ni1.next(),
                                                             ni2.next(),
                                                             monitor ) ) ) {
            killed = true;
            break outer;
          }
          if ( b1 ) return elementsEqual;
        }
        if ( !killed ) {
          return true;
        }
      }
    }
    return false;
  }
    /**
     * Combine the item nodes passed to this function.
     *
     * @param cfg     The patch and combine configuration.
     * @param inDelta The item from the delta.
     * @param inOrig  The item from the reference.
     * @param mOut    The listener will receive the output of the combiner.
     * @param monitor An optional ProgressMonitor can be attached, or this argument can be null.
     *
     * @throws LorsaTiaProcessingException Thrown if there is a problem combining the nodes.
     */
    public static void combineItems( final DeltaConfig cfg,
                             final ElementNode inDelta,
                             final ElementNode inOrig,
                             final ChangeListener mOut, final ProgressMonitor monitor )
            throws LorsaTiaProcessingException {
        if (monitor != null) monitor.update();
        if( !inDelta.matches( inOrig )) {
            mOut.writeUnmatched( inDelta, inOrig);
        }
        else if( inDelta.isPCData() ) {
            mOut.combineText( ( ( AttributeValue ) inDelta ), ( ( AttributeValue ) inOrig ) );
        }
        else {
            Element2 ed = (Element2) inDelta, eo = (Element2) inOrig;
            final Attribute deltaAttr = ed.getAttribute(strings[8]),
                            origAttr = eo.getAttribute(strings[8]);
            boolean shouldCombine = false;

            if (deltaAttr != null) {
              shouldCombine = deltaAttr.equals(origAttr);
            } else if (origAttr == null) shouldCombine = true;

            // for these types the first values decide whether to combine
            if( !cfg.getOptions().isTypeCheckDisabled() ) {
                final String t= ed.getType();
                if( t.equals( NodeTypes.SIMPLE_TYPE ) ||
                        t.equals( NodeTypes.LIST_TYPE ) ||
                        t.equals( NodeTypes.UNION_TYPE ) ) {
                    final List<AttributeValue> l1= ed.getTextValues();
                    final List<AttributeValue> l2= eo.getTextValues();
                    if( l1.size() > 0 && l2.size()>0 ) {
                        shouldCombine= l1.get(0).equals( l2.get( 0 ) );
                    }
                    else {
                        shouldCombine= false;
                    }
                }
            }
            if( shouldCombine ) {
                final Attribute atype = ed.getAttribute(strings[9]);
                final Attribute atypeo = eo.getAttribute(strings[9]);
                if( atype != null ) {
                    shouldCombine = atype.equals( atypeo );
                    if( !shouldCombine ) {
                        ed.lock();
                        eo.lock();
                        final DifferingOrderedAttributesException doae= new DifferingOrderedAttributesException( ed, eo );
                        cfg.errorListener.warning( doae );
                        ed.unlock();
                        eo.unlock();
                    }
                }
                else {
                    shouldCombine = atypeo == null;
                }
            }
            if( shouldCombine ) {
                NodeMerger.combineElements( cfg,
                                                               ed,
                                                               eo,
                                                               mOut, monitor);
            }
            else {
                // don't perform combine, output both items
                mOut.writeUnmatched( inDelta, inOrig);
            }
        }
    }

    /**
     * Method which does the work for combining content.
     *
     * @param cfg            The patch and combine configuration.
     * @param ed             Delta encoded node
     * @param eo             Original values
     * @param isFileInOut    Selects which of the two alternatives in the delta is used.
     * @param mOut           The listener will receive the output of the combiner.
     *
     * @throws LorsaTiaProcessingException thrown if the content cannot be combined
     */
    public static void combineContent( final DeltaConfig cfg,
                                        final Element2 ed,
                                        final Element2 eo,
                                        final boolean isFileInOut,
                                        final ChangeListener mOut )
            throws LorsaTiaProcessingException
    {
      ed.lock();
      eo.lock();

      mOut.startNode( ed );

      if( ed.hasAttributes() || eo.hasAttributes() ) {
        AttributeCombiner.mergeAttributes( cfg, ed, eo, isFileInOut, mOut );
      }
      List<ElementNode> deltaNodes = ed.getChildren();
      List<ElementNode> refNodes = eo.getChildren();

      if ( refNodes.size( ) == 0 ) {
        for( int idx = 0; idx < deltaNodes.size(); idx++) {
          mOut.writeItem( 0, deltaNodes.get( idx) );
        }
      }
      else {
        int indexDeltaElementNode = 0;
        int indexOriginalElementNode = 0;

        // Loop over the items and FAIL-HARD if they cannot be combined.
        for( ; indexOriginalElementNode < refNodes.size() && indexDeltaElementNode < deltaNodes.size();
             indexOriginalElementNode++ ) {
          final ElementNode refNode = refNodes.get( indexOriginalElementNode );
          if( refNode.isPCData() ) {
            if( !deltaNodes.get( indexDeltaElementNode ).isPCData() ) {
              final IncompatibleTypesCombineException itc= new IncompatibleTypesCombineException(IncompatibleTypesCombineException.PCDATA_AND_ELEMENT,
                                                                                                 deltaNodes.get( indexDeltaElementNode ), refNodes.get( indexOriginalElementNode ) );
              cfg.errorListener.fatalError( itc );
              throw itc;
            }
            if( !deltaNodes.get( indexDeltaElementNode ).equals( refNodes.get( indexOriginalElementNode ) ) ) {
              final NonMatchingPCDataCombineException nmp= new NonMatchingPCDataCombineException( deltaNodes.get( indexDeltaElementNode ),
                                                                                                  refNodes.get( indexOriginalElementNode ) );
              cfg.errorListener.fatalError( nmp );
              throw nmp;
            }
            mOut.writeText( ( AttributeValue )deltaNodes.get( indexDeltaElementNode ) );
            indexDeltaElementNode++;
            continue;
          }

          final Element2 refElement = ( Element2 )refNode;
          if( refElement.getName().equals( strings[15] ) ) {
            if( NodeMerger.isPassThrough( refElement, isFileInOut ) ) {
              NodeMerger.writePassThrough( refElement, isFileInOut, mOut );
            } else {
              NodeMerger.combinePassThrough( cfg,
                                                            deltaNodes.get( indexDeltaElementNode ),
                                                            refElement,
                                                            isFileInOut, mOut );
              indexDeltaElementNode++;
            }
            continue;
          }
          if( refElement.getName().equals( strings[13] ) ) {
            NodeMerger.combineMarkedItem( cfg, deltaNodes.get( indexDeltaElementNode ), refElement, isFileInOut, mOut );
            indexDeltaElementNode++;
            continue;
          }

          final String matchedTextValue= refElement.getAttribute(strings[11] ).getValue();
          String refVal;
          if( isFileInOut ) {
            refVal =strings[4];
          }
          else {
            refVal =strings[12];
          }
          if( matchedTextValue.equals( refVal ) ) {
            // consume the ref
            mOut.writeItem( 1, refElement );
            continue;
          }

          if( deltaNodes.get( indexDeltaElementNode ).isPCData() ) {
            final IncompatibleTypesCombineException itc= new IncompatibleTypesCombineException(IncompatibleTypesCombineException.ELEMENT_AND_PCDATA,
                                                                                               deltaNodes.get( indexDeltaElementNode++ ), refElement );
            cfg.errorListener.fatalError( itc );
            throw itc;
          }
          if( refElement.matches( deltaNodes.get( indexDeltaElementNode ) ) ) {
            if( matchedTextValue.equals( strings[6] ) ) {
              // consume delta
              mOut.writeItem( 0, deltaNodes.get( indexDeltaElementNode ) );
            }
            else if( matchedTextValue.equals( isFileInOut ? strings[12] : strings[4] ) ) {
              if( !nodesMatch( false, false, true, ( Element2 )deltaNodes.get( indexDeltaElementNode ), refElement, null ) ) {
                // no match was found...
                final NonMatchingDeletedDeltaCombineException itc= new NonMatchingDeletedDeltaCombineException(
                        deltaNodes.get( indexDeltaElementNode++ ), refElement );
                cfg.errorListener.fatalError( itc );
                throw itc;
              }
            }
            else if( matchedTextValue.equals( strings[14] ) ) {
              ElementMerger.diffOrdered( cfg, ( Element2 )deltaNodes.get(
                      indexDeltaElementNode ), refElement, isFileInOut, mOut );
            }
            else {
              combineContent( cfg, ( Element2 )deltaNodes.get(
                      indexDeltaElementNode ), refElement, isFileInOut,
                              mOut );
            }
            indexDeltaElementNode++;
          }
          else if( refElement.getName().equals( strings[13] ) ) {
            NodeMerger.combineMarkedItem( cfg, deltaNodes.get( indexDeltaElementNode++ ), refElement, isFileInOut, mOut );
          }
          else {
            final IncompatibleTypesCombineException itc= new IncompatibleTypesCombineException(IncompatibleTypesCombineException.DIFFERENT_ELEMENTS,
                                                                                               deltaNodes.get( indexDeltaElementNode++ ), refElement );
            cfg.errorListener.fatalError( itc );
            throw itc;
          }
        }

        if( indexDeltaElementNode < deltaNodes.size() ) {
          final NoMatchingDeltaItemCombineException ndi= new NoMatchingDeltaItemCombineException(
                  deltaNodes.get( indexDeltaElementNode ) );
          cfg.errorListener.fatalError( ndi );
          throw ndi;
        }
        if( indexOriginalElementNode < refNodes.size() ) {
          // check the remaining reference items
          for( int idx= indexOriginalElementNode;
               idx < refNodes.size(); idx++ ) {
            final Element2 pendingNode = ( Element2 )refNodes.get( idx );
            if( pendingNode.hasAttributeValue( strings[11], isFileInOut ? strings[4] : strings[12] ) ) {
              mOut.writeItem( 1, pendingNode );
              continue;
            }
            if( pendingNode.getName().equals( strings[13] ) ||
                    pendingNode.getName().equals( strings[15] ) ) {
              final List<Element2> subs = pendingNode.getChildElements();
              Element2 refNode, contextNode;
              if( isFileInOut ) {
                refNode = subs.get( 0 );
                contextNode = subs.get( 1 );
              } else {
                contextNode = subs.get( 0 );
                refNode = subs.get( 1 );
              }
              if( refNode.getChildCount() > 0 ) {
                pendingNode.lock();
                final MissingContentCombineException mcce = new MissingContentCombineException( refNode );
                cfg.errorListener.fatalError( mcce );
                throw mcce;
              }
              mOut.writeItem( 1, contextNode.getChildren().get( 0 ) );
              continue;
            }
            // no match was found...
            final NoMatchingItemCombineException ndi= new NoMatchingItemCombineException(
                    pendingNode );
            cfg.errorListener.fatalError( ndi );
            throw ndi;
          }
        }
      }
      mOut.endNode();
      ed.unlock();
      eo.unlock();
    }

    /**
     * Alternative form of {@link #combineContent}.
     *
     * @param cfg            The patch and combine configuration.
     * @param deltaNode      Delta encoded node
     * @param origNode       Original values
     * @param isFileInOut    Selects which of the two alternatives in the delta is used.
     * @param mOut           The listener will receive the output of the combiner.
     *
     * @throws LorsaTiaProcessingException Thrown if the content cannot be combined.
     */
    public static void combineContentAlt( final DeltaConfig cfg,
                                          final Element2 deltaNode,
                                          final Element2 origNode,
                                          final boolean isFileInOut,
                                          final ChangeListener mOut )
      throws LorsaTiaProcessingException
    {
    deltaNode.lock();
    origNode.lock();

    mOut.startNode( deltaNode );

    if( deltaNode.hasAttributes() || origNode.hasAttributes() ) {
      AttributeCombiner.combineAttributeChildren( cfg, deltaNode, origNode, isFileInOut, mOut );
    }

    final List<ElementNode> deltaNodes = deltaNode.getChildren();
    final List<ElementNode> refNodes = origNode.getChildren();

    if ( refNodes.size( ) == 0 ) {
      for( int idx = 0; idx < deltaNodes.size(); idx++) {
        mOut.writeItem( 0, deltaNodes.get( idx) );
      }
    }
    else {
      String deltaNodeName;

      int indexDeltaElementNode = 0;
      int indexOriginalElementNode = 0;

      // Loop over the items and FAIL-HARD if they cannot be combined.
      for( ; indexOriginalElementNode < refNodes.size() && indexDeltaElementNode < deltaNodes.size();
           indexOriginalElementNode++ ) {
        final ElementNode refNode = refNodes.get( indexOriginalElementNode );
        if( refNode.isPCData() ) {
          if( !deltaNodes.get( indexDeltaElementNode ).isPCData() ) {
            final IncompatibleTypesCombineException itc
                    = new IncompatibleTypesCombineException(IncompatibleTypesCombineException.PCDATA_AND_ELEMENT,
                                                            deltaNodes.get( indexDeltaElementNode ),
                                                            refNodes.get( indexOriginalElementNode ) );
            cfg.errorListener.fatalError(itc );
            throw itc;
          }
          if( !deltaNodes.get( indexDeltaElementNode ).equals( refNodes.get( indexOriginalElementNode ) ) ) {
            final NonMatchingPCDataCombineException nmp
                    = new NonMatchingPCDataCombineException( deltaNodes.get( indexDeltaElementNode ),
                                                             refNodes.get( indexOriginalElementNode ) );
            cfg.errorListener.fatalError( nmp );
            throw nmp;
          }
          mOut.writeText( ( AttributeValue )deltaNodes.get( indexDeltaElementNode ) );
          indexDeltaElementNode++;
          continue;
        }

        final Element2 refElement = (Element2) refNode;

        if ( refElement.getName().equals( strings[3] ) ) {
          if (NodeMerger.isPassThroughAlt( refElement, isFileInOut ) ) {
            NodeMerger.writePassThroughAlt( refElement, isFileInOut, mOut );
          } else {
            NodeMerger.combinePassThroughAlt( cfg,
                                                          deltaNodes.get( indexDeltaElementNode ),
                                                          refElement,
                                                          isFileInOut, mOut );
            indexDeltaElementNode++;
          }
          continue;
        }
        if( refElement.getName().equals( strings[1] ) ) {
          continue;
        }

        final String deletedText = refElement.getAttribute( strings[5] ).getValue();

        if( deletedText.equals( isFileInOut ? "" : "" ) ){
          // consume the ref
          mOut.writeItem( 1, refElement );
          continue;
        }

        if( deltaNodes.get( indexDeltaElementNode ).isPCData() ) {
          // Incompatible types.
          final IncompatibleTypesCombineException itc
                  = new IncompatibleTypesCombineException(IncompatibleTypesCombineException.ELEMENT_AND_PCDATA,
                                                          deltaNodes.get( indexDeltaElementNode++ ), refElement );
          cfg.errorListener.fatalError(itc );
          throw itc;
        }
        if( refElement.matches( deltaNodes.get( indexDeltaElementNode ) ) ){
          if( deletedText.equals( strings[10] ) ) {
            // consume delta
            mOut.writeItem( 0, deltaNodes.get( indexDeltaElementNode ) );
          }
          else if( deletedText.equals( isFileInOut ? "" : "" ) ) {
            if ( !nodesMatch( false, false, true, ( Element2 )deltaNodes.get( indexDeltaElementNode ), refElement, null ) ) {
              // no match was found...
              final NonMatchingDeletedDeltaCombineException itc
                      = new NonMatchingDeletedDeltaCombineException(deltaNodes.get( indexDeltaElementNode++ ), refElement );
              cfg.errorListener.fatalError(itc );
              throw itc;
            }
          }
          else {
            final Attribute a = refElement.getAttribute( strings[9] );
            if( a != null && a.getValue().equals( strings[2] ) ) {
              ElementMerger.diffUnordered( cfg,
                                                                         ( Element2 )deltaNodes.get( indexDeltaElementNode ),
                                                                         refElement,
                                                                         isFileInOut,
                                                                         mOut );
            } else {
              combineContentAlt( cfg,
                                                                ( Element2 )deltaNodes.get( indexDeltaElementNode ),
                                                                refElement,
                                                                isFileInOut,
                                                                mOut );
            }
          }
          indexDeltaElementNode++;
        }
        else if( !refElement.getName().equals( strings[1] ) ) {
          final IncompatibleTypesCombineException itc
                  = new IncompatibleTypesCombineException(IncompatibleTypesCombineException.DIFFERENT_ELEMENTS,
                                                          deltaNodes.get( indexDeltaElementNode++ ),
                                                          refElement );
          cfg.errorListener.fatalError(itc );
          throw itc;
        }
      }

      if ( indexDeltaElementNode < deltaNodes.size( ) ) {
        final NoMatchingDeltaItemCombineException ndi = new NoMatchingDeltaItemCombineException(
                deltaNodes.get( indexDeltaElementNode ) );
        cfg.errorListener.fatalError( ndi );
        throw ndi;
      }
      if ( indexOriginalElementNode < refNodes.size( ) ) {
        // check the remaining reference items
        for( int idx = indexOriginalElementNode; idx < refNodes.size(); idx++) {
          final Element2 pendingNode = ( Element2 )refNodes.get( idx);
          deltaNodeName = pendingNode.getName( );
          if ( deltaNodeName.equals( strings[1] ) ) {
            continue;
          }
          if ( pendingNode.getName().equals( strings[3] ) ) {
              List<Element2 > l = pendingNode.getChildElements();
              Element2 deletedNode = null, toMatchAgainstNode = null;
              for( Element2 e : l ) {
                final String val = e.getAttribute( strings[5] ).getValue();
                if( val.equals( isFileInOut ? "" : "" ))
                  deletedNode = e;
                else
                if( val.equals( isFileInOut ? "" : "" ))
                  toMatchAgainstNode = e;
              }
              if( toMatchAgainstNode != null && toMatchAgainstNode.getChildCount() > 0) {
                pendingNode.lock();
                final MissingContentCombineException mcce = new MissingContentCombineException( toMatchAgainstNode );
                cfg.errorListener.fatalError( mcce );
                throw mcce;
              }
              mOut.writeItem( 1, deletedNode.getChildren().get( 0 ) );
              continue;
          }
          if ( pendingNode.hasAttributeValue( strings[5], isFileInOut ? "" : "" ) ) {
            mOut.writeItem( 1, pendingNode );
            continue;
          }
          final NoMatchingItemCombineException ndi = new NoMatchingItemCombineException(pendingNode );
          cfg.errorListener.fatalError(ndi);
          throw ndi;
        }
      }
    }
    mOut.endNode();
    deltaNode.unlock();
    origNode.unlock();
  }
}
