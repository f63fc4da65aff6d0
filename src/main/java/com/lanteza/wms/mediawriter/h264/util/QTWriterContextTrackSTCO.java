/*
 * Chunk offset table whose entries are 8 bytes wide, so any long file position fits. append64Bit
 * only stores a flag for the appended file.
 */
package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackTable
{
	private boolean append64Bit = false;

	public QTWriterContextTrackSTCO(QTWriterContext context)
	{
		super(context, 8);
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
}
