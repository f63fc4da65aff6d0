/*
 * Time-to-sample table of 4-byte count and duration pairs, one per addSample call.
 */
package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackTable
{
	public QTWriterContextTrackSTTS(QTWriterContext context)
	{
		super(context, 4);
	}
}
