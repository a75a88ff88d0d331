/*
 * Holds two values of one type as an immutable pair. The hash is computed once in the constructor,
 * so hashCode returns a cached value. equals compares both elements, with a null element equal
 * only to null. toString joins the elements with labels that are decoded once when the class is
 * loaded.
 */
package com.lorsatia.changes;

/**
 * A simple pair of objects.
 *
 * @param <T>
 *            the type of the members of the pair
 */
public final class Pair<T> {
    /** The (T) first element of the pair */
    public final T first;
    /** The (T) second element of the pair */
    public final T second;

    /**
     * Taken from the elements' hashCode at construction, so a pair used as a map key keeps its
     * bucket only while its elements' hash codes stay the same.
     */
    private final int hash;

    private static final String[] strings;

    // Strings are kept encoded and decoded once when the class is loaded
    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int length = "".length();
        // Length of the first chunk; each later chunk's length is read from the character right
        // after the previous chunk.
        char size = '\t';
        int pos = -1;
        while (true) {
            pos++;
            decoded[count++] = decode(162, toKeyChars(encoded.substring(pos, pos + size)));
            if ((pos += size) >= length) {
                break;
            }
            size = encoded.charAt(pos);
        }
        strings = decoded;
    }

    /**
     * Build a new pair with two elements.
     *
     * @param first the first element of the pair
     * @param second the second element of the pair
     */
    public Pair(final T first, final T second) {
        this.first = first;
        this.second = second;
        // Must come after both fields are assigned, since computeHash reads them.
        this.hash = computeHash();
    }

    /**
     * Example: with both elements null, the result is 31*(31*1+0)+0 = 961.
     */
    private int computeHash() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.first == null) ? 0 : this.first.hashCode());
        result = prime * result + ((this.second == null) ? 0 : this.second.hashCode());
        return result;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // The unchecked cast is harmless because the elements are compared only through
        // Object.equals.
        @SuppressWarnings("unchecked")
        final Pair<T> other = (Pair<T>) obj;

        if (this.first == null) {
            if (other.first != null) {
                return false;
            }
        } else if (!this.first.equals(other.first)) {
            return false;
        }
        if (this.second == null) {
            if (other.second != null) {
                return false;
            }
        } else if (!this.second.equals(other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(strings[0])
                .append(first).append(strings[1]).append(second).append("").toString();
    }

    private static char[] toKeyChars(String s) {
        char[] ca = s.toCharArray();
        // A chunk of one character gets one extra XOR before it is decoded.
        if (ca.length < 2) {
            ca[0] ^= 0x6e;
        }
        return ca;
    }

    /**
     * Each character is XORed with the seed combined with one of seven keys picked by its index
     * modulo 7, so index 8 uses the key for case 1; interning returns the pooled instance.
     */
    private static String decode(int seed, char[] ca) {
        for (int j = 0; j < ca.length; j++) {
            int key;
            switch (j % 7) {
                case 0:
                    key = 210;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 72;
                    break;
                case 4:
                    key = 107;
                    break;
                case 5:
                    key = 36;
                    break;
                default:
                    key = 110;
                    break;
            }
            ca[j] = (char) (ca[j] ^ (seed ^ key));
        }
        return new String(ca).intern();
    }
}
