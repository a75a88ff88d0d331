/*
 * Opens a URL through the resolver's own stream opener and wraps the result in
 * CipherStreams.decryptingStream, so callers read decrypted bytes. A GeneralSecurityException from
 * setting up decryption becomes an IOException whose message is built from two decoded table
 * strings, the URL's external form and the exception text.
 */
package com.lorsatia.clark;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;

/**
 * Opens URL streams through the resolver's stream opener and decrypts them.
 */
class UrlStreamOpener implements StreamOpener
{
    /**
     * Package-visible and fixed at construction; its streamOpener field does the actual opening.
     */
    final ConfiguredResolver resolver;

    private static final String[] strings;

    // Decodes the packed string table
    static
    {
        // Two entries: the text placed before the URL and the text placed between the URL and the
        // exception.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\f';
        int index = -1;
        while (true)
        {
            index++;
            // Every chunk uses key 116; the loop ends once the index passes the packed length.
            String value = decode(116, toChars(packed.substring(index, index + chunkLength)));
            decoded[count++] = value;
            if ((index += chunkLength) >= packedLength)
            {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        strings = decoded;
    }
    
    UrlStreamOpener(ConfiguredResolver resolverP)
    {
        resolver = resolverP;
    }

    @Override
    public InputStream openStream(URL url)
        throws IOException
    {
        try
        {
            return CipherStreams.decryptingStream(resolver.streamOpener.openStream(url));
        }
        catch (GeneralSecurityException e)
        {
            // The exception is appended to the message as text rather than attached as the
            // IOException's cause.
            throw new IOException(strings[0] + url.toExternalForm() + strings[1] + e);
        }
    }

    private static char[] toChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length < 2)
        {
            // Only a one-character chunk gets this extra XOR.
            chars[0] ^= 0xd9;
        }
        return chars;
    }

    private static String decode(int key, char[] chars)
    {
        for (int pos = 0; pos < chars.length; pos++)
        {
            int mask;
            switch (pos % 7)
            {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 141;
                    break;
                case 4:
                    mask = 242;
                    break;
                case 5:
                    mask = 10;
                    break;
                default:
                    mask = 217;
                    break;
            }
            // Each char is XORed with the key combined with a mask chosen by position modulo 7.
            chars[pos] = (char) (chars[pos] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
