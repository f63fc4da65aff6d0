/*
 * Sample-to-chunk table: writeChunk adds first chunk, samples in chunk and description index, 4
 * bytes each, one entry per chunk. The three append fields only store values about the appended
 * file's table for the append path; nothing here reads them.
 */
package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackTable
{
	private long appendSamplesAccountedFor = 0;
	private long appendLastSamplesPerChunk = 0;
	private long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContext context)
	{
		super(context, 4);
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
