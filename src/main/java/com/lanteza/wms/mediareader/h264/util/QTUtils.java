/*
 * Reads atom headers at a RandomAccessFile's current pointer and skips payloads by long counts, so
 * a caller can walk a file's atoms one after another.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.IOException;
import java.io.RandomAccessFile;

public class QTUtils
{
	public static QTAtom readAtomHeader(RandomAccessFile in) throws IOException
	{
		// Leaves the pointer just past the header; for size 24 and type ftyp the result has header
		// 8 and data 16.
		long offset = in.getFilePointer();
		if (in.length() - offset < 8)
			return null;

		byte[] buf = new byte[8];
		in.readFully(buf);
		long size = BufferUtils.byteArrayToLong(buf, 0, 4);
		String type = BufferUtils.byteArrayToString(new byte[] {buf[4], buf[5], buf[6], buf[7]});
		int headerSize = 8;

		// 64-bit size follows the type
		if (size == 1)
		{
			// A size of 1 needs 16 bytes. On this null return the first 8 bytes have already been
			// read, so the pointer has moved.
			if (in.length() - offset < 16)
				return null;
			in.readFully(buf);
			size = BufferUtils.byteArrayToLong(buf, 0, 8);
			headerSize = 16;
		}

		return new QTAtom(offset, headerSize, size - headerSize, type);
	}

	public static void skipBytesLong(RandomAccessFile in, long count) throws IOException
	{
		// Seeks rather than calling skipBytes, which takes only an int; seeking past the end is
		// allowed and does not grow the file.
		in.seek(in.getFilePointer() + count);
	}
}
