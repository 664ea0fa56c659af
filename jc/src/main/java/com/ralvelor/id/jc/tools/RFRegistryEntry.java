package com.ralvelor.id.jc.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class RFRegistryEntry {
    /**
     * The value to use when a Byte arrays value is formatted as an string when
     * it is null.
     */
    protected static final String NOT_AVAILABLE = "Not Available";

    /**
     * Create a byte[] of the data represented by this class that is valid
     * javacard registry format
     * 
     * @return byte[] of the Registry entry for the specific type
     */
    public byte[] toByteArray() {
	// The base entry encodes to nothing; subclasses supply the real layout.
	return new byte[0];
    }

    /**
     * Update byte stream with data for register entry
     * 
     * @param stream byte stream
     * @param tagId TAG ID of register entry
     * @param values byte value to be add to stream
     */
    protected final void updateByteStream(ByteArrayOutputStream stream,
	    byte tagId, byte values) {
	// Always three bytes: tag, length 1, value.
	stream.write(tagId);
	stream.write(1);
	stream.write(values);
    }

    /**
     * update byte stream with data for register entry
     * 
     * @param stream byte stream
     * @param tagId TAG ID of register entry
     * @param values byte arrays to update byte stream
     * @throws IOException IOException
     */
    protected final void updateByteStream(ByteArrayOutputStream stream,
	    byte tagId, byte[] values) throws IOException {
	// A null array is encoded as tag followed by length 0.
	updateByteStream(stream, tagId, values, values != null ? values.length
		: 0);
    }

    /**
     * Writes the tag, the length and, if present, the first length bytes of
     * values to the stream.
     * 
     * @param stream byte stream
     * @param tagId TAG ID of register entry
     * @param values byte arrays to update byte stream
     * @param length number of bytes written from values
     * @throws IOException IOException
     */
    protected final void updateByteStream(ByteArrayOutputStream stream,
	    byte tagId, byte[] values, int length) throws IOException {
	stream.write(tagId);
	// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so length must be 0..255. A
	// length of 300 would write 0x2C while still copying 300 bytes.
	stream.write(length);
	// With null values only the tag and length go out, so a null must come with length 0 to keep
	// the stream consistent.
	if (values != null)
	    stream.write(values, 0, length);
    }

    /**
     * get the hex string from register data byte array.
     * 
     * @param data input byte data
     * @return hex string of data
     */
    protected final String getHexStringFromRegisterDataByteArray(byte data[]) {
	return getHexStringFromRegisterDataByteArray(data, data != null ? data.length
		: 0);
    }

    /**
     * Returns the hex string from register. This is used to get hex string of
     * input byte data with length, because we want to override null data with
     * "Not Available".
     * 
     * @param data input byte data
     * @param length of byte want to convert in hex string
     * @return hex string of input byte data
     */
    protected final String getHexStringFromRegisterDataByteArray(byte data[],
	    int length) {
	// An empty array, a null array and a non-positive length all print as NOT_AVAILABLE.
	return data != null && length > 0 ? Util.byteArrayToHexString(data, 0,
		length) : NOT_AVAILABLE;
    }
}
