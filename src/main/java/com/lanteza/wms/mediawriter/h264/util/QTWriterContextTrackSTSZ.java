/*
 * Sample size table of 4-byte sizes that also tracks whether every size matches. The first entry
 * this session sets fixedSize, and any different size clears isAllSameSize unless setIsAllSameSize
 * sets it again. The append fields only store values for the append path.
 */
package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackTable
{
	private boolean isAllSameSize = true;
	private long fixedSize = 0;
	private boolean appendNeedToExpand = false;
	private long appendSampleSize = 0;

	public QTWriterContextTrackSTSZ(QTWriterContext context)
	{
		super(context, 4);
	}

	// fields: sample size
	@Override
	protected void addItem(long... fields)
	{
		// Example: 500 then 501 clears the flag; 200 every time, as with the example's audio,
		// keeps it with fixedSize 200.
		if (getItemCount() == 0)
			fixedSize = fields[0];
		else if (fields[0] != fixedSize)
			isAllSameSize = false;
		super.addItem(fields);
	}

	public boolean isAllSameSize()
	{
		return isAllSameSize;
	}

	public void setIsAllSameSize(boolean isAllSameSize)
	{
		this.isAllSameSize = isAllSameSize;
	}

	public long getFixedSize()
	{
		return fixedSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}
}
