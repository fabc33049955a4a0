package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebConst;

/*
 * this class is responsible for serializing a record into byte or char arrays.
 */
public abstract class BaseRecord {

	/**  record types **/
	public static final int SERVER_RECORD_TYPE = 1;
	public static final int CLIENT_ONLOAD_RECORD_TYPE = 2;
	public static final int CLIENT_ONUNLOAD_RECORD_TYPE = 3;

	/*
	 * - The record starts with "00000\n"; the first five characters are later
	 *   overwritten with the body length.
	 * - Next the fields, one per line (see 'write' methods).
	 * - The last 3 characters are "\n"@"\n" (end of message).
	 */

	public static final char SEPARATOR =  '\n';

	public static final char[] END_OF_RECORD_SEPARATOR = new char[]{'\n','@','\n'};

	/**
	 * empty message or message that is used as "end of trace token"
	 */
	public final static byte[] EMPTY_MESSAGE = "00000".getBytes();

	private final static String HEADER     = "00000\n";

	private StringBuffer buffer;

	protected int recordType;
	protected String instanceIdStr;
	protected String instanceName;

	
	public BaseRecord(int recordType,String instanceIdStr,String instanceName) {
		this.recordType     = recordType;
		this.instanceIdStr  = instanceIdStr; // set the I4W instance id
		this.instanceName   = instanceName;
	}

	/**
	 * Starts a fresh buffer, so each to*Array call rebuilds the whole record. The header fields
	 * must stay in this order.
	 */
	private void writeHeader(int recordType,String instanceIdStr,String instanceName) {
		buffer = new StringBuffer();
		buffer.append(HEADER);
	    write(instanceIdStr).write(instanceName).write(recordType).write(I4WebConst.RECORD_VERSION);
	}

	/**
	 * Serializes the object into byte array.
	 *
	 * @return the java object as a byte array
	 */
	public byte[] toByteArray() {
		writeHeader(recordType,instanceIdStr,instanceName);
		serialize();
		buffer.append(END_OF_RECORD_SEPARATOR);
		// This length counts bytes in the platform default charset, so it differs from
		// toCharArray's char count for non-ASCII text.
		byte[] byteArray = buffer.toString().getBytes();
		// The length excludes the length field itself. Digits are right-aligned over the zeros:
		// with a five-character field and 1239 bytes, "1234" lands at positions 1 to 4, giving
		// "01234".
		String length  = String.valueOf(byteArray.length - I4WebConst.INPUT_RECORD_LENGTH_NUM_OF_BYTES);
		 // write the body length into the header
		int offset      = I4WebConst.INPUT_RECORD_LENGTH_NUM_OF_BYTES - length.length();
		for (int i=0; i< length.length(); i++){
			byteArray[i + offset] = (byte)length.charAt(i);
		}
		return byteArray;
	}

	

	public char[] toCharArray() {
		writeHeader(recordType,instanceIdStr,instanceName);
		serialize();
		buffer.append(END_OF_RECORD_SEPARATOR);
		int length = buffer.length();
		char[] charArray = new char[length];
		buffer.getChars(0,length,charArray,0);
		String lengthStr  = String.valueOf(charArray.length - I4WebConst.INPUT_RECORD_LENGTH_NUM_OF_BYTES);
		 // write the body length into the header
		int offset      = I4WebConst.INPUT_RECORD_LENGTH_NUM_OF_BYTES - lengthStr.length();
		for (int i=0; i< lengthStr.length(); i++){
			charArray[i + offset] = lengthStr.charAt(i);
		}
		return charArray;
	}

	// same as toCharArray, but without the leading length field
	public char[] toCharArrayNoLength() {
		writeHeader(recordType,instanceIdStr,instanceName);
		serialize();
		buffer.append(END_OF_RECORD_SEPARATOR);
		// Skips exactly the length-field characters of the header and keeps the rest.
		int lengthHeaderSize = I4WebConst.INPUT_RECORD_LENGTH_NUM_OF_BYTES;
		int length = buffer.length() - lengthHeaderSize;
		char[] charArray = new char[length];
		buffer.getChars(lengthHeaderSize,length + lengthHeaderSize,charArray,0);
		return charArray;
	}

	protected abstract void serialize();

	/**
	 * Writes string value to the buffer with associated separator
	 * 
	 * @param val The object to written to the buffer
	 * @return this record
	 */
	final BaseRecord write(String val) {
		// Null is written as an empty line, so it can't be told apart from an empty string.
		buffer.append(val == null ? "" : val).append(SEPARATOR);
        return this;
    }

	final BaseRecord write(long val) {
		buffer.append(val).append(SEPARATOR);
        return this;
    }

	final BaseRecord write(boolean val) {
		// Booleans go out as "1" or "0".
		buffer.append(val ? "1" : "0").append(SEPARATOR);
        return this;
    }
}
