/*
 * Handles the AAC sample description in three ways. extractAACCodecInfoFromStream builds one from
 * an AudioSpecificConfig record, setting the track's sample type and timescale and adding it as
 * current. parse reads the same fields back from an existing description. getESDSData writes the
 * esds payload and needs audioSpecificConfig from one of those two.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfig
{
	// AudioSpecificConfig sample rates by index
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * Set by extraction or parse; getESDSData reads it and cannot run while it is null.
	 */
	private byte[] audioSpecificConfig = null;

	public int parse(byte[] buf)
	{
		try
		{
			// A 16-byte header plus 20 audio fields, so the esds child atom starts at byte 36.
			int bytesRead = parse(buf, 20);
			byte[] esds = bytesRead > 0 ? readChildAtom(buf, bytesRead) : null;
			if (esds == null)
				return 0;

			// after u8 version and u24 flags: ES descriptor (3) holding the decoder config descriptor (4) holding the AudioSpecificConfig (5)
			int pos = 4;
			// Descriptor 3 is not skipped whole: after its fixed fields the loop reads its nested
			// descriptors, and does the same for 4 after its 13 bytes. Any other tag is skipped by
			// its length.
			while (pos < esds.length)
			{
				int tag = esds[pos++] & 0xFF;
				int len = 0;
				int b = 0;
				do
				{
					b = esds[pos++] & 0xFF;
					// Expandable length, 7 bits a byte while the top bit is set: 0x80 0x80 0x80
					// 0x22 gives 34.
					len = (len << 7) | (b & 0x7F);
				} while ((b & 0x80) != 0);

				if (tag == 3)
				{
					// u16 ES id, u8 flags: dependency id, URL, OCR id
					int flags = esds[pos + 2] & 0xFF;
					// The flags byte sits after the 16-bit ES id and is read before moving past
					// these three fixed bytes.
					pos += 3;
					if ((flags & 0x80) != 0)
						pos += 2;
					if ((flags & 0x40) != 0)
						pos += 1 + (esds[pos] & 0xFF);
					if ((flags & 0x20) != 0)
						pos += 2;
				}
				else if (tag == 4)
				{
					// u8 object type, u8 stream type, u24 buffer size, u32 max bitrate, u32 average bitrate
					pos += 13;
				}
				else if (tag == 5)
				{
					// A length running past the payload returns 0; other overruns throw out of
					// bounds and reach the catch, which also ends in 0.
					if (pos + len > esds.length)
						return 0;
					audioSpecificConfig = Arrays.copyOfRange(esds, pos, pos + len);
					// The whole description consumed: 36 plus the 8-byte esds header plus its
					// payload.
					return bytesRead + 8 + esds.length;
				}
				else
				{
					pos += len;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).warn("parse: no AudioSpecificConfig: "+e);
		}
		// A payload with no descriptor 5 also ends here with 0.
		return 0;
	}

	// esds payload: u8 version, u24 flags, then the ES descriptor carrying the AudioSpecificConfig
	public byte[] getESDSData(int trackId)
	{
		// 4 version and flags bytes, 2+3 for tag 3, 2+13 for tag 4, 2+ascLen for tag 5 and 3 for
		// tag 6 add up to 29 + ascLen. Each length is one byte with the top bit clear, so ascLen
		// can be at most 104.
		int ascLen = audioSpecificConfig.length;
		byte[] buf = new byte[29 + ascLen];
		int pos = 4;
		buf[pos++] = 3;
		buf[pos++] = (byte)(23 + ascLen);
		buf[pos++] = (byte)(trackId >> 8);
		buf[pos++] = (byte)trackId;
		// The ES flags byte stays 0, so no optional fields follow it.
		pos++;
		buf[pos++] = 4;
		buf[pos++] = (byte)(15 + ascLen);
		// MPEG-4 audio, audio stream; buffer size and bitrates left 0
		buf[pos++] = 0x40;
		buf[pos++] = 0x15;
		// 11 = 3 + 4 + 4 bytes.
		pos += 11;
		buf[pos++] = 5;
		buf[pos++] = (byte)ascLen;
		System.arraycopy(audioSpecificConfig, 0, buf, pos, ascLen);
		pos += ascLen;
		// SL config: predefined 2
		buf[pos++] = 6;
		buf[pos++] = 1;
		buf[pos++] = 2;
		return buf;
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long codecSetupTime, byte[] codecRecord)
	{
		try
		{
			// A record passed in wins; the stream is asked only when none is given.
			if (codecRecord == null)
				codecRecord = stream.getAudioCodecConfig(codecSetupTime);

			if (codecRecord == null || codecRecord.length < 2)
			{
				WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).warn("extractAACCodecInfoFromStream["+track.getContext().getOutPath()+"]: no AudioSpecificConfig at "+codecSetupTime);
				return;
			}

			// 5 bits object type, 4 bits sample rate index, 4 bits channel configuration
			int rateIndex = ((codecRecord[0] & 0x07) << 1) | ((codecRecord[1] & 0x80) >> 7);
			int channels = (codecRecord[1] >> 3) & 0x0F;
			// Indices 13 to 15 are outside the table and leave the track untouched.
			if (rateIndex >= SAMPLE_RATES.length)
			{
				WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).warn("extractAACCodecInfoFromStream["+track.getContext().getOutPath()+"]: sample rate index not known: "+rateIndex);
				return;
			}

			QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
			// The record is kept as given, not copied.
			codecConfig.audioSpecificConfig = codecRecord;
			codecConfig.bytes = audioFields(channels, SAMPLE_RATES[rateIndex]);

			track.setSampleType(1);
			// One tick per audio sample, so a 1024-sample frame lasts 1024 ticks.
			track.setTimescale(SAMPLE_RATES[rateIndex]);
			track.addCodecConfig(codecConfig, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).error("extractAACCodecInfoFromStream["+track.getContext().getOutPath()+"]: ", e);
		}
	}
}
