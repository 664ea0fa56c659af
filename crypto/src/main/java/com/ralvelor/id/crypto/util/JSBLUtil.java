package com.ralvelor.id.crypto.util;

import java.security.SecureRandom;

/**
 * 
 * 
 *  The class JSBLUtil class contains various methods related to byte - Hex
 * elements Methods of this class can be used to perform operations on hex
 * strings and byte arrays.
 * 
 */
public final class JSBLUtil {

    /**
     * Constructor is private to avoid object creation by a user
     */
    private JSBLUtil() {

    }

    /**
     * Appends the given byte arrays, skipping null entries.
     *
     * @param arrays,
     *            where arrays is a varags of the format: arr1, arr2, arr3... to
     *            concat.
     * @return byte[] containing 1st array appended with the 2nd array and the
     *         3rd array, ..., and so on.
     */
    public static byte[] appendByteArrays(final byte[]... arrays) {
        byte[] retArray = null;

        // A null argument returns null; if every entry is null or empty, the result is a
        // zero-length array.
        if (null != arrays) {
            /* Find the total length of all byte arrays to append */
            int totalLength = 0;
            for (int i = 0; i < arrays.length; i++) {
                if (null != arrays[i]) {
                    totalLength += arrays[i].length;
                }
            }

            /* Create new array to store the final output */
            int currentIndex = 0;
            // The copy loop below skips the same null entries as the length loop, so the copies
            // fill this array exactly.
            retArray = new byte[totalLength];

            /* Start appending the arrays */
            for (int i = 0; i < arrays.length; i++) {
                if (null != arrays[i]) {
                    System.arraycopy(arrays[i], 0, retArray, currentIndex,
                            arrays[i].length);
                    currentIndex += arrays[i].length;
                }
            }
        }

        return retArray;
    }

    /**
     * Extracts the sub array of the source array, starting from 'beginIndex' to
     * the end of the array.
     *
     * @param source
     *            parent array.
     * @param beginIndex
     *            start point of the sequence to extract.
     * @return byte[] containing the extracted sequence
     */
    public static byte[] getSubByteArray(final byte[] source,
            final int beginIndex) {

        // An empty source fails the beginIndex check in the three-argument method and returns
        // null.
        if (source != null && beginIndex >= 0) {
            return getSubByteArray(source, beginIndex, source.length);
        } else {
            return null;
        }
    }

    /**
     * Extracts the sub array of the source array, starting from 'beginIndex' to
     * endIndex, not including index endIndex.
     *
     * @param source
     *            parent array.
     * @param beginIndex
     *            start point of the sequence to extract.
     * @param endIndex
     *            the end point of the sequence to extract.
     * @return byte[] containing the extracted sequence
     *
     */
    public static byte[] getSubByteArray(final byte[] source,
            final int beginIndex, final int endIndex) {
        byte[] target = null;

        // endIndex is exclusive and must exceed beginIndex, so an empty range returns null rather
        // than an empty array. For a 5-byte source, (1, 3) copies bytes 1 and 2.
        if (source != null && beginIndex >= 0 && endIndex >= 0
                && beginIndex < endIndex && beginIndex >= 0
                && beginIndex < source.length && endIndex <= source.length) {
            target = new byte[endIndex - beginIndex];
            System.arraycopy(source, beginIndex, target, 0, endIndex
                    - beginIndex);
        }
        return target;
    }

    /**
     * Converts a given byte array to a hex string.
     *
     * @param input
     *            given byte array
     * @return hex string representing byte array in hex form.
     *
     */
    public static String byteArrayToHexString(final byte[] input) {
        // An empty array returns null, not an empty string.
        if (input == null || input.length < 1) {
            return null;
        }
        return byteArrayToHexString(input, 0, input.length);
    }

    /**
     * Converts a sub-array of the given byte array to a hex string.
     *
     * @param input
     *            given byte array
     * @param start
     *            starting index in the byte array which should be used for
     *            hexstring conversion
     * @param numOfBytes
     *            number of bytes to convert to hexstring starting at index
     *            'start'
     * @return hex string representing byte array in hex form.
     *
     */
    public static String byteArrayToHexString(final byte[] input,
            final int start, final int numOfBytes) {
        // A count below one returns null, and start + numOfBytes must not pass the end of the
        // array.
        if (input == null || start < 0 || numOfBytes < 1 || input.length < 1
                || input.length < (start + numOfBytes)) {
            return null;
        }

        StringBuffer out = new StringBuffer("");

        for (int i = 0; i < numOfBytes; i++) {
            out.append(byteToHexString(input[i + start]));
            // Each byte must add exactly two characters, so after byte i the buffer must hold 2 *
            // (i + 1) characters; any other length returns null instead of a malformed string.
            if (out.length() / 2 != (i + 1)) {
                return null;
            }
        }

        return out.toString();
    }

    /**
     * Converts a given byte to a hex nibbleString.
     *
     * @param input
     *            given byte
     * @return hex nibbleString representing byte in hex form.
     *
     */
    public static String byteToHexString(final byte input) {
        // The shift sign-extends negative bytes, e.g. 0xA5 gives 0xFA here, so nibbleToHex must
        // mask the value back to 0x0A.
        byte upperNibble = (byte) (input >> 4);
        byte lowerNibble = (byte) (input & 0xF);

        return nibbleToHex(upperNibble) + nibbleToHex(lowerNibble);
    }

    /**
     * Converts a byte(represents a nibble)into a hex char.
     *
     * @param inputByte
     *            given byte.
     * @return hex string representing nibble in hex form.
     *
     */
    private static String nibbleToHex(final byte inputByte) {
        // Keeps only the low four bits, so the value is always 0 to 15 and a sign-extended upper
        // nibble still maps to one digit.
        byte input = (byte) (inputByte & 0x0F);
        StringBuffer nibbleStr = new StringBuffer("");

        if (input <= 9) {

            nibbleStr.append((char) (input + '0'));
        } else {
            // 0x37 + 10 is 0x41, 'A', so 10 to 15 become uppercase 'A' to 'F'.
            nibbleStr.append((char) (input + 0x37));
        }
        return nibbleStr.toString();
    }

    /**
     * Global Variable to VERIFY input data from HEX String.
     */
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Converts a given hex string into a byte array.
     *
     * @param input
     *            String to be converted.
     * @return byte[] containing the byte sequence that the string represents,
     *         or null if the string is null or not a valid hex string.
     *
     */
    public static byte[] hexStringToByteArray(final String input) {

        if (input == null) {
            return null;
        }

        int inputLength = input.length();
        return hexStringToByteArray(input, 0, inputLength);

    }

    /**
     * Converts a substring of the given string, starting at index 'start' and
     * ending after 'noOfDigits' characters, into byte array.
     *
     * @param inputStr
     *            parent string of the substring which has to be converted to
     *            byte array.
     * @param start
     *            position in 'inputStr', from where the conversion to byte array
     *            should start.
     * @param noOfDigits
     *            number of characters (starting from start) to convert to
     *            byte array.
     * @return byte array response of the substring formed.
     *
     */
    public static byte[] hexStringToByteArray(final String inputStr,
            final int start, final int noOfDigits) {

        // Check if the inputs are valid.
        if (inputStr == null || inputStr.length() < 2 || start < 0
                || noOfDigits < 0 || (noOfDigits % 2) != 0
                || (start + noOfDigits) > inputStr.length()) {
            // Null, strings shorter than two characters, an odd digit count and ranges past the
            // end all return null.
            return null;
        }
        // Check if the input length is even. If
        // it is not even, the input is rejected.
        String input = inputStr.trim().toUpperCase();

        // The whole trimmed string must have even length, even when only a sub-range is converted.
        if ((input.length() % 2) != 0) {
            return null;
        }

        int hexDigit1Idx = 0, hexDigit2Idx = 0, inputLength = noOfDigits;

        try {
            // Two digits make one byte, e.g. "1F" gives indices 1 and 15, (1 << 4) | 15 = 0x1F.
            // With noOfDigits 0 the result is an empty array, not null.
            byte[] output = new byte[inputLength / 2];
            // Loop to map hex values
            for (int i = 0; i < inputLength; i += 2) {
                // Calculate the first hexDigit index
                hexDigit1Idx = HEX_DIGITS.indexOf(input.charAt(i + start));
                if (hexDigit1Idx == -1) {
                    return null;
                }
                // Calculate the second hexDigit index
                hexDigit2Idx = HEX_DIGITS
                        .indexOf(input.charAt(i + 1 + start));
                if (hexDigit2Idx == -1) {
                    return null;
                }

                // Place the input hex string value to the output byte array.
                output[i / 2] = (byte) ((hexDigit1Idx << 4) | hexDigit2Idx);
            }

            return output;

        } catch (Exception e) {
            // Any exception during conversion yields null, e.g. charAt past the end when trimming
            // shortened the string.
            return null;
        }
    }

    /**
     * Fill given byte array with random bytes.
     *
     * @param byteArray
     *            given byte array
     * @return byte array containing random elements.
     */
    public static byte[] populateByteArrayWithRandomBytes(
            final byte[] byteArray) {

        if (byteArray != null) {
            // The array is filled in place and the same reference is returned.
            SecureRandom rand = new SecureRandom();
            rand.nextBytes(byteArray);
            return byteArray;
        } else {
            return null;
        }

    }

    /**
     * Checks if byte array is empty or not.
     * 
     * @param data
     *            byte array to be verified
     * @return true if the array is null or contains only zero bytes, false
     *         otherwise
     */
    public static boolean isByteArrayEmpty(final byte[] data) {
        // A null or zero-length array counts as empty, as does one holding only zero bytes.
        boolean result = true;

        if (data != null) {

            for (int i = 0; i < data.length; i++) {
                if (data[i] != 0) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
