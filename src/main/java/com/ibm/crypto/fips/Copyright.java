package com.ibm.crypto.fips;

public class Copyright {

    static final transient String copyrightText;

    static {
        char[] cs = "".toCharArray();
        int length = cs.length;
        int i = 0;
        // The flag makes the loop alternate between an end check and a decode step, so each
        // character is XORed once. For example, index 7 uses mask 10 because 7 % 5 is 2.
        boolean decodeNext = length == 1;
        while (true) {
            if (decodeNext) {
                int mask;
                switch (i % 5) {
                case 0:
                    mask = 84;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 30;
                    break;
                }
                cs[i] = (char) (cs[i] ^ mask);
                i++;
                decodeNext = false;
            } else if (length <= i) {
                break;
            } else {
                decodeNext = true;
            }
        }
        copyrightText = new String(cs).intern();
    }
}
