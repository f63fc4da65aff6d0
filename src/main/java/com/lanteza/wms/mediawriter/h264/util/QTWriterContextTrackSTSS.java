/*
 * Sync sample table of 4-byte, 1-based sample numbers, one per key frame given to addSample.
 */
package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackTable
{
	public QTWriterContextTrackSTSS(QTWriterContext context)
	{
		super(context, 4);
	}
}
