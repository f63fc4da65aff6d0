/*
 * Builds and reads the visual sample description for H.264 and H.265 tracks: the 70 fields after
 * the data reference index, plus the decoder configuration record from the child atom. Both codecs
 * share one extraction method and differ only in the sample type set, 0 or 6. The record is kept
 * as given, and both getters return that same array.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.stream.IMediaStream;

// H.264 and H.265: the visual sample description's fields and the decoder configuration record
public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfig
{
	/**
	 * Filled from the caller or stream on extraction, or from the child atom's payload on parse.
	 */
	private byte[] codecConfig = null;

	public byte[] getH264CodecConfig()
	{
		return codecConfig;
	}

	public byte[] getH265CodecConfig()
	{
		return codecConfig;
	}

	public int parse(byte[] buf)
	{
		// A 16-byte header plus 70 fields, so the child atom holding the record starts at byte 86.
		int bytesRead = parse(buf, 70);
		codecConfig = bytesRead > 0 ? readChildAtom(buf, bytesRead) : null;
		// 0 when the child atom is missing or cut short, otherwise 86 + 8 + the record length.
		return codecConfig == null ? 0 : bytesRead + 8 + codecConfig.length;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long codecSetupTime, byte[] codecRecord)
	{
		extractCodecInfoFromStream(stream, track, codecSetupTime, codecRecord, 0);
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long codecSetupTime, byte[] codecRecord)
	{
		extractCodecInfoFromStream(stream, track, codecSetupTime, codecRecord, 6);
	}

	private static void extractCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long codecSetupTime, byte[] codecRecord, int sampleType)
	{
		try
		{
			if (codecRecord == null)
				codecRecord = stream.getVideoCodecConfig(codecSetupTime);

			if (codecRecord == null || codecRecord.length == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).warn("extractCodecInfoFromStream["+track.getContext().getOutPath()+"]: no video codec record at "+codecSetupTime);
				return;
			}

			QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
			codecConfig.codecConfig = codecRecord;

			// u16 pre-defined, u16 reserved, u32[3] pre-defined, u16 width, u16 height, u32 horizontal and vertical resolution (72 dpi),
			// u32 reserved, u16 frame count, u8[32] compressor name, u16 depth, s16 pre-defined
			byte[] fields = new byte[70];
			// Copied now as 16-bit values, so later changes to the track's width or height do not
			// reach this description.
			BufferUtils.intToByteArray(track.getWidth(), fields, 16, 2);
			BufferUtils.intToByteArray(track.getHeight(), fields, 18, 2);
			// 16.16 fixed point.
			BufferUtils.intToByteArray(0x480000, fields, 20, 4);
			BufferUtils.intToByteArray(0x480000, fields, 24, 4);
			BufferUtils.intToByteArray(1, fields, 32, 2);
			// Depth 0x18 is 24; -1 written in 2 bytes gives 0xFFFF.
			BufferUtils.intToByteArray(0x18, fields, 66, 2);
			BufferUtils.intToByteArray(-1, fields, 68, 2);
			codecConfig.bytes = fields;

			// The track's timescale is left as it is here.
			track.setSampleType(sampleType);
			// true makes this the description that new chunks refer to.
			track.addCodecConfig(codecConfig, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).error("extractCodecInfoFromStream["+track.getContext().getOutPath()+"]: ", e);
		}
	}
}
