/*
 * Builds an MP3 audio sample description from the 4-byte header of a frame, setting the track's
 * sample type to 2 and its timescale to the sample rate. parse only reads the 20 audio fields back
 * from an existing description.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfig
{
	// MPEG-1 sample rates by index; MPEG-2 halves them, MPEG-2.5 quarters them
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

	public int parse(byte[] buf)
	{
		return parse(buf, 20);
	}

	public static void extractMP3CodecInfoFromPacket(byte[] packet, QTWriterContextTrack track)
	{
		try
		{
			// 11 bits frame sync, 2 bits version, 2 bits layer, 1 bit protection, 4 bits bitrate, 2 bits sample rate, 1 bit padding, 1 bit private, 2 bits channel mode
			if (packet == null || packet.length < 4 || (packet[0] & 0xFF) != 0xFF || (packet[1] & 0xE0) != 0xE0)
			{
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).warn("extractMP3CodecInfoFromPacket["+track.getContext().getOutPath()+"]: no frame sync");
				return;
			}

			// Version values 3, 2 and 0 select shifts 0, 1 and 2 below; version 1 and rate index 3
			// are refused.
			int version = (packet[1] >> 3) & 0x03;
			int rateIndex = (packet[2] >> 2) & 0x03;
			if (version == 1 || rateIndex == 3)
			{
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).warn("extractMP3CodecInfoFromPacket["+track.getContext().getOutPath()+"]: reserved version or sample rate");
				return;
			}

			// Example: version 2 with rate index 1 gives 48000 >> 1 = 24000.
			int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : (version == 2 ? 1 : 2));
			// Channel mode 3 counts as one channel, every other mode as two.
			int channels = ((packet[3] >> 6) & 0x03) == 3 ? 1 : 2;

			QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
			codecConfig.bytes = audioFields(channels, sampleRate);

			track.setSampleType(2);
			track.setTimescale(sampleRate);
			track.addCodecConfig(codecConfig, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error("extractMP3CodecInfoFromPacket["+track.getContext().getOutPath()+"]: ", e);
		}
	}
}
