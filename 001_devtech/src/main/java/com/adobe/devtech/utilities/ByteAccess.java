/*
 * Reads and writes 32- and 64-bit integers on a RandomAccessFile in either byte order, one byte at
 * a time, so each call moves the file pointer by 4 or 8 bytes.
 */
package com.adobe.devtech.utilities;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ByteAccess {
	private RandomAccessFile source;
	
	public ByteAccess(RandomAccessFile source){
		this.source = source;
	}
	
	/**
	 * Bytes 01 02 03 04 give 0x04030201. A last byte of 0x80 or more makes the result negative,
	 * because the int shift reaches the sign bit.
	 */
	public int readIntLE() throws IOException{
		return (source.readUnsignedByte() 
				+ (source.readUnsignedByte() << 8)
				+ (source.readUnsignedByte() << 16)
				+ (source.readUnsignedByte() << 24));
	}
	
	public int readIntBE() throws IOException{
		return ((source.readUnsignedByte() << 24)
				+ (source.readUnsignedByte() << 16)
				+ (source.readUnsignedByte() << 8)
				+ source.readUnsignedByte());
	}

	
	public long readLongLE() throws IOException{
		// Each byte is widened to long before shifting, because an int shift uses only the low
		// five bits of the count, so << 32 would act like << 0.
		return (source.readUnsignedByte() +
				((long)source.readUnsignedByte() << 8) +
				((long)source.readUnsignedByte() << 16) +
				((long)source.readUnsignedByte() << 24) +
				((long)source.readUnsignedByte() << 32) +
				((long)source.readUnsignedByte() << 40) +
				((long)source.readUnsignedByte() << 48) +
				((long)source.readUnsignedByte() << 56));
	} 


	
	public long readLongBE() throws IOException{
		return (((long)source.readUnsignedByte() << 56) +
				((long)source.readUnsignedByte() << 48) +
				((long)source.readUnsignedByte() << 40) +
				((long)source.readUnsignedByte() << 32) +
				((long)source.readUnsignedByte() << 24) +
				((long)source.readUnsignedByte() << 16) +
				((long)source.readUnsignedByte() << 8) +
				source.readUnsignedByte());
	}
	
	public void writeIntLE(int value) throws IOException{
		// RandomAccessFile.write(int) keeps only the low 8 bits, so each shift picks out the next
		// byte.
		source.write(value);
		source.write(value >> 8);
		source.write(value >> 16);
		source.write(value >> 24);
	}
	
	public void writeIntBE(int value) throws IOException{
		source.write(value >> 24);
		source.write(value >> 16);
		source.write(value >> 8);
		source.write(value);
	}

	
	public void writeLongLE(long value) throws IOException{
		// The mask keeps 32 bits of each half before it is narrowed to int.
		long mask = (1L << 32) - 1;
		writeIntLE((int)(value & mask));
		writeIntLE((int)((value >> 32) & mask));
	} 
	
	public void writeLongBE(long value) throws IOException{
		long mask = (1L << 32) - 1;
		writeIntBE((int)((value >> 32) & mask));
		writeIntBE((int)(value & mask));
	} 
}
