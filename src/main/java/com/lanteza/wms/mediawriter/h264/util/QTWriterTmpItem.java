/*
 * Records where one item of a given type lies: its offset as a long and size as an int, plus a
 * header size that stays 0 until setHeaderSize is called.
 */
package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterTmpItem
{
	private String type = null;
	private long offset = 0;
	private int size = 0;
	private int headerSize = 0;

	public QTWriterTmpItem(String type, long offset, int size)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
