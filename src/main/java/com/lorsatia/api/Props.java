package com.lorsatia.api;

class Props
{
  static boolean expiryEnabled = false;
  static String expiryDate = dMp432( cMp432 ( "" ));
  static int expiryDays = 0;  // number of days before expiration date for warning to be issued.
  static String configD = dMp432( cMp432 ( "" ));
  static boolean strictSigners = false;
  static String configF = dMp432( cMp432 ( "" ));
  static String valueG = dMp432( cMp432 ( "" ));
  static String valueH = dMp432( cMp432 ( "" ));
  static String valueI = dMp432( cMp432 ( "" ));
  static String valueJ = dMp432( cMp432 ( "" ));
  
  
  /** option for encoding strings - 432 **/
  static private char [] cMp432( String s )
  {
    char [] tmp = s.toCharArray();
    if ( tmp.length < 2 ) tmp[0] = (char) (tmp[0] ^ 10);
    return tmp;
  }
  
  /** simple xor string encoding, but avoids literals in constant pool - 432 **/
  static private String dMp432( char [] c )
  {
    for ( int i = 0, len = c.length; i < len; i ++ )
    {
      int key;
      switch ( i % 5 )
      {
        case 0: key = 37; break;
        case 1: key = 26; break;
        case 2: key = 115; break;
        case 3: key = 13; break;
        default: key = 10; break;
      }
      c[i] = (char) ( c[i] ^ key );
    }
    return ( new String( c )).intern();
  }

  
}
