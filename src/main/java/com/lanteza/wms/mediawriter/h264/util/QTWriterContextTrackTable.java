/*
 * Base for the six sample tables. Subclasses add entries through addItem. Readers walk getBlock
 * from 0 to getBlockCount() - 1, getting the appended file's blocks from the scratch file first
 * and then this session's entries. Each entry is its fields one after another, big-endian,
 * fieldSize bytes each.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// One sample table of a track: this session's entries in memory, the appended file's entries as blocks of the temp file
public abstract class QTWriterContextTrackTable
{
	private QTWriterContext context = null;
	private int fieldSize = 4;
	private List<QTWriterTmpItem> blocks = new ArrayList<QTWriterTmpItem>();
	/**
	 * This session's entries as raw bytes.
	 */
	private ByteArrayOutputStream items = new ByteArrayOutputStream();
	/**
	 * Counts entries, not fields: an stts pair adds 1.
	 */
	private int itemCount = 0;
	private int appendCount = 0;
	private int appendBlockCount = 0;

	public QTWriterContextTrackTable(QTWriterContext context, int fieldSize)
	{
		this.context = context;
		this.fieldSize = fieldSize;
	}

	protected void addItem(long... fields)
	{
		for (long field : fields)
		{
			// A value too wide for fieldSize keeps only its low bytes.
			items.writeBytes(BufferUtils.longToByteArray(field, fieldSize));
		}
		itemCount++;
	}

	public void insertBlock(int index, String type, long offset, int size)
	{
		// Later blocks shift up; the in-memory block always stays after all of them.
		blocks.add(index, new QTWriterTmpItem(type, offset, size));
	}

	public int getBlockCount()
	{
		// Always one more than the stored blocks, counting the in-memory block even when it is
		// empty.
		return blocks.size() + 1;
	}

	public byte[] getBlock(int b)
	{
		if (b >= blocks.size())
		{
			// The last index, or any past it, gives this session's entries, or null when there are
			// none, so callers must skip null.
			return itemCount > 0 ? items.toByteArray() : null;
		}

		QTWriterTmpItem block = blocks.get(b);
		byte[] buf = new byte[block.getSize()];
		try
		{
			// A missing scratch file or failed read is logged and gives null.
			RandomAccessFile tmp = context.getTmpFile();
			tmp.seek(block.getOffset());
			tmp.readFully(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackTable.class).error("getBlock["+context.getOutPath()+"]: block "+b, e);
			return null;
		}
		return buf;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public int getAppendCount()
	{
		// Stored only; the append path sets and reads it.
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
