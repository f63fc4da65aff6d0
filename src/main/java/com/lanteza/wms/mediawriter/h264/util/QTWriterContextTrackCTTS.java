/*
 * Composition offset table of count and offset pairs, 4 bytes each. isAllZero stays true until an
 * entry has a nonzero offset and never turns back.
 */
package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackTable
{
	private boolean isAllZero = true;

	public QTWriterContextTrackCTTS(QTWriterContext context)
	{
		super(context, 4);
	}

	// fields: sample count, composition offset
	@Override
	protected void addItem(long... fields)
	{
		if (fields[1] != 0)
			isAllZero = false;
		super.addItem(fields);
	}

	public boolean isAllZero()
	{
		return isAllZero;
	}
}
