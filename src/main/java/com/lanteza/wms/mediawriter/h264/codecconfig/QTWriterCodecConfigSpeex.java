/*
 * parse copies the 20 audio fields after the data reference index and nothing more.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfig
{
	public int parse(byte[] buf)
	{
		return parse(buf, 20);
	}
}
