/*
 * Immutable record of one atom header read from a file: where it starts, how long its header is
 * and how many payload bytes follow.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtom
{
	private long offset = 0;
	private int headerSize = 8;
	private long dataSize = 0;
	private String type = null;

	public QTAtom(long offset, int headerSize, long dataSize, String type)
	{
		// offset is the header's first byte, so the payload starts at offset + headerSize and the
		// next atom at offset + getSize().
		this.offset = offset;
		this.headerSize = headerSize;
		this.dataSize = dataSize;
		this.type = type;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public long getSize()
	{
		return headerSize + dataSize;
	}

	public String getType()
	{
		return type;
	}

	public String toString()
	{
		return "{QTAtom: type:" + type + " offset:" + offset + " headerSize:" + headerSize + " dataSize:" + dataSize + "}";
	}
}
