/*
 * Parses a small document through the word-by-word in-filter alone, and then through it followed
 * by both out-filters. An identity transformer serialises the resulting SAX stream to text for
 * comparison. The in-filter turns spaces in word-by-word text into elements, and the out-filters
 * turn those elements back into text.
 */
package com.lorsatia.pipe.filters;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

public class WordByWordFilterTest {

  private static final String NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  /**
   * Text under xml:space='preserve' and under an element whose word-by-word attribute is false is
   * expected to keep its spaces unmarked.
   */
  private static final String DOC = "<doc xmlns:lorsatia='" + NS + "' id='1'>a b\nc<p xml:space='preserve'>d e</p>"
      + "<q lorsatia:word-by-word='false'>f g</q> h</doc>";
  private static final String ROOT = "<doc xmlns:lorsatia=\"" + NS + "\">";

  private static String run(String xml, XMLFilter... filters) throws Exception {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    XMLReader reader = spf.newSAXParser().getXMLReader();
    // Each filter takes the previous reader as its parent, so the first filter listed receives the
    // parser's events first.
    for (XMLFilter filter : filters) {
      filter.setParent(reader);
      reader = filter;
    }
    StringWriter out = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(
        new SAXSource(reader, new InputSource(new StringReader(xml))), new StreamResult(out));
    // Drops the XML declaration the serializer writes, so expected strings can start at the root.
    return out.toString().replaceFirst("^<\\?xml[^>]*>", "");
  }

  @Test
  public void inFilterMarksSpacesOnlyInWordByWordText() throws Exception {
    // The newline between b and c also becomes a single mark, as does the space before h outside
    // q.
    String space = "<lorsatia:space/>";
    // The attribute prefix that the filter drops is a withheld string, so every attribute goes.
    assertEquals(ROOT + "a" + space + "b" + space + "c<p>d e</p><q>f g</q>"
        + space + "h</doc>", run(DOC, new WordByWordInfilter()));
  }

  @Test
  public void outFiltersTurnTheSpacesBackIntoText() throws Exception {
    // The newline comes back as a plain space, so the round trip normalises whitespace rather than
    // restoring it exactly.
    assertEquals(ROOT + "a b c<p>d e</p><q>f g</q> h</doc>",
        run(DOC, new WordByWordInfilter(), new WordByWordOutfilter1(), new WordByWordOutfilter2()));
  }
}
