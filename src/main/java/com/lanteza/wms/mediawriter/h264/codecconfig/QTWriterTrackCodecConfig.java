/*
 * Base for a track's sample descriptions, with helpers the codec subclasses share. parse copies
 * the fields after the 16-byte header, readChildAtom takes out the payload of the atom that
 * follows, and audioFields builds the common audio fields. Subclasses set bytes directly; setBytes
 * instead marks a whole description as preformatted.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

// A sample description of a track: typed ones keep the fields after the data reference index,
// one that setBytes took is a whole sample description written as it is
public class QTWriterTrackCodecConfig
{
	protected byte[] bytes = null;
	/**
	 * Once set by setBytes it stays true; getCodecConfigCount counts a preformatted config as a
	 * single description.
	 */
	private boolean isPreFormatted = false;

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		this.isPreFormatted = true;
	}

	public boolean isPreFormatted()
	{
		return isPreFormatted;
	}

	// buf is a whole sample description, header first; returns the bytes read, 0 when it can't
	public int parse(byte[] buf)
	{
		// With no fields, bytes becomes empty and 16 is returned.
		return parse(buf, 0);
	}

	protected int parse(byte[] buf, int fieldsSize)
	{
		// header, u8[6] reserved, u16 data reference index, then the fields
		if (buf == null || buf.length < 16 + fieldsSize)
			return 0;
		// Skips the 8-byte atom header, 6 reserved bytes and the 2-byte index.
		bytes = Arrays.copyOfRange(buf, 16, 16 + fieldsSize);
		return 16 + fieldsSize;
	}

	// the payload of the atom at offset, null when there is no whole atom
	protected static byte[] readChildAtom(byte[] buf, int offset)
	{
		if (buf.length < offset + 8)
			return null;
		long size = BufferUtils.byteArrayToLong(buf, offset, 4);
		// Example: at offset 36, a size of 0x21 yields the 25 payload bytes from 44 up to 69. A
		// size below 8 or one reaching past the array gives null, and the int cast stays in range
		// because size never exceeds buf.length.
		if (size < 8 || offset + size > buf.length)
			return null;
		return Arrays.copyOfRange(buf, offset + 8, offset + (int)size);
	}

	// the audio sample description's fields after the data reference index
	protected static byte[] audioFields(int channels, long sampleRate)
	{
		byte[] fields = new byte[20];
		// u32[2] reserved, u16 channel count, u16 sample size, u16 pre-defined, u16 reserved, u32 sample rate (16.16)
		BufferUtils.intToByteArray(channels, fields, 8, 2);
		BufferUtils.intToByteArray(16, fields, 10, 2);
		// 44100 << 16 fills the 4 bytes as 0xAC44 followed by 0x0000.
		BufferUtils.longToByteArray(sampleRate << 16, fields, 16, 4);
		return fields;
	}
}
