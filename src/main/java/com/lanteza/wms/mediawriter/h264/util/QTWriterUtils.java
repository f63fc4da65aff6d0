/*
 * Writes a QuickTime-style atom tree into a RandomAccessFile. It can also reload an existing
 * file's movie metadata so that new samples can be appended to it. startAtom reserves an 8-byte
 * header and returns where the payload begins; stopAtom later seeks back and fills in the size and
 * type. Container atoms keep their start positions on a stack in QTWriterContext, so every
 * start/stop pair must close in reverse order of opening. For appending, loadForAppend copies the
 * existing movie atom to the end of a second file, truncates the input after its media data, and
 * walks the copy with the loadForAppendParse* chain in two phases (open, then close at flush). The
 * parse fills the per-track tables that writeMOOVAtom and writeTracks later emit.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; all mutable state (start-location stack, work buffer, tracks, append
 * offsets) lives in the QTWriterContext and QTWriterContextTrack objects passed in.
 */
public class QTWriterUtils
{
	/**
	 * Phase selector for the loadForAppendParse* methods: the open pass reads headers, handlers,
	 * sample descriptions, the STTS table and the STSC table; the close pass reads the STSS, STSZ,
	 * CTTS and chunk-offset tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Used by flushForAppend, which re-parses each track's copied trak atom after the new samples
	 * are flushed.
	 */
	public static final int PARSETEMP_CLOSE = 1;

	/**
	 * Piece size (48 KiB) for copying the existing movie atom in loadForAppend; a 100,000-byte
	 * atom is copied as 49152 + 49152 + 1696 bytes.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;

	/**
	 * Precondition: writeLoc is the value startAtom returned for this atom, and the file pointer
	 * sits at the end of its payload. On return the pointer is back at that end, so the caller can
	 * keep writing. Example: payload 100 bytes with writeLoc 1000 and pointer 1100 gives dataSize
	 * 100. It seeks to 992, writes size 108 and the type, then seeks to 1100.
	 */
	public static void stopAtom(RandomAccessFile out, QTWriterContext context, String type, long writeLoc)
	{
		try
		{
			// Payload length only; the 8 reserved header bytes lie before writeLoc and are not
			// counted here.
			long dataSize = out.getFilePointer() - writeLoc;
			// Shared scratch buffer from the context; it is filled with 8 or 16 header bytes per
			// call, so it must hold at least 16.
			byte[] buf = context.getWorkBuffer();

			// 32-bit
			if (dataSize+8 <= 4294967295L)
			{
				// seek back to the start of this atom
				out.seek(out.getFilePointer() - dataSize - 8);

				// The stored size counts the 8-byte header plus the payload.
				BufferUtils.intToByteArray((int)(dataSize+8), buf, 0, 4);
				// The type must encode to at least 4 bytes with the platform charset, or arraycopy
				// throws and the outer catch only logs it.
				System.arraycopy(type.getBytes(), 0, buf, 4, 4);

				// Overwrites the 8 zero bytes written by startAtom.
				out.write(buf, 0, 8);
				// Skips forward over the payload so later writes append after this atom instead of
				// overwriting it.
				out.seek(out.getFilePointer() + dataSize);
			}
			// 64-bit
			else
			{
				// seek back to the type of the preceding atom
				out.seek(out.getFilePointer() - dataSize - 16 + 4);
				
				// check if the preceding atom can be overwritten by a 64-bit header
				byte[] testtypebuf = new byte[4]; 
				// The pointer was set to writeLoc - 12, the type field of an 8-byte atom assumed
				// to sit just before this atom's reserved header; after this read it is at
				// writeLoc - 8.
				out.read(testtypebuf, 0, 4);
				// Fallback value kept if the charset conversion below throws, so the comparison
				// still runs.
				String testtype = Base64.split(564 / 138, "");
				try
				{
					// Decodes the 4 bytes with a charset name taken from the same string lookup;
					// any failure is swallowed and the fallback stays.
					testtype = new String(testtypebuf, JSON.indexOf("", 45 * 57));
				}
				catch(Exception e)
				{
				}

				// seek back to the start of the preceding atom
				out.seek(out.getFilePointer() - 8);
				
				// A 16-byte header needs 8 more bytes than startAtom reserved. The extended header
				// is therefore only written when the preceding atom's type matches one of two
				// accepted strings, because that atom's 8 bytes are consumed. writeNewFileHeader
				// places the empty atom from writeAtomWIDE there for this reason.
				if (!testtype.equals(JSON.indexOf("", -28 - -37)) && !testtype.equals(JSON.indexOf("", -61 - -63)))
				{
					// log error
					out.seek(out.getFilePointer() + dataSize + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.split(21 * 29, "")+context.getOutPath()+Base64.split(5 * 41, "")+testtype);
				}
				else
				{
					// A size field of 1 marks that a 64-bit size follows the type, as the
					// QuickTime format defines.
					BufferUtils.intToByteArray(1, buf, 0, 4);
					System.arraycopy(type.getBytes(), 0, buf, 4, 4);
					// Example: a 5,000,000,000-byte payload is recorded as 5,000,000,016, because
					// the header now starts 16 bytes before writeLoc.
					BufferUtils.longToByteArray(dataSize+16, buf, 8, 8);
	
					out.write(buf, 0, 16);
					// The 16-byte write ended at writeLoc, so skipping dataSize lands at the
					// payload's end again.
					out.seek(out.getFilePointer() + dataSize);
				}
			}
		}
		catch (Exception e)
		{
			// I/O failures are only logged; the atom keeps whatever header bytes were already
			// written.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(59 - -37, "")+context.getOutPath()+JSON.indexOf("", 1 + 77), e);
		}
	}

	/**
	 * Writes 8 zero bytes as a placeholder header and returns the position just after them, where
	 * the payload begins. If the write throws, 0 is returned, and a later stopAtom would measure
	 * from there.
	 */
	public static long startAtom(RandomAccessFile out, QTWriterContext context)
	{ 
		long writeLoc = 0;

		try
		{
			// write empty 64bit atom header
			out.writeLong(0);
			writeLoc = out.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 63 * 7)+context.getOutPath()+JSON.indexOf("", -63 - 27), e);
		}

		return writeLoc;
	}

	/**
	 * Payload is the major brand bytes, a 4-byte brand version, then each compatible brand's bytes
	 * in array order; brand strings are written as given, without padding or length checks.
	 */
	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			out.write(context.getMajorBrand().getBytes());
			out.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));

			String[] compatBrands = context.getCompatibleBrands();
			for (int i = 0; i < compatBrands.length; i++)
			{
				out.write(compatBrands[i].getBytes());
			}

			// Closes the atom against the location captured above; the type string is supplied by
			// the lookup.
			stopAtom(out, context, JSON.indexOf("", 74 + 70), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(41 + 34, "")+context.getOutPath()+JSON.indexOf("", 21 - -57), e);
		}

	}

	/**
	 * Emits an atom with an empty payload (8 bytes total). writeNewFileHeader writes it
	 * immediately before the media-data reservation, so stopAtom's 64-bit path has 8 bytes to take
	 * over when that atom grows past 4 GiB.
	 */
	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			stopAtom(out, context, JSON.indexOf("", -65 - 35), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 590 / 187)+context.getOutPath()+JSON.indexOf("", 68 + 76), e);
		}
	}

	/**
	 * Opens the media-data atom and leaves it open: the start location is pushed onto the context
	 * stack and popped later by writeStopMDAT. Sample data written in between becomes its payload.
	 */
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long writeLoc = startAtom(out, context);
			context.pushStartLoc(writeLoc);
			// Records the payload start (equal to writeLoc, since nothing has been written since
			// startAtom) so the context knows where sample data begins.
			context.setMdatLocation(out.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(63 * 29, "")+context.getOutPath()+Base64.split(38 + 80, ""), e);
		}
	}

	/**
	 * Append-mode counterpart of writeStopMDAT. loadForAppend truncated the file right after the
	 * existing media-data atom, so newly flushed samples extend it. This method rewrites its size
	 * to cover everything from the atom's offset to the current pointer, then restores the
	 * pointer. It does nothing but the final seek when the context has no append atom.
	 */
	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			byte[] buf;

			// remember current position
			long writeLoc = out.getFilePointer();

			QTAtom mdatAtom = context.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				// Measured from the atom's own start, so this is the whole atom size, header
				// included. Example: offset 40, pointer 1,040 gives 1,000.
				long dataSize = writeLoc - mdatAtom.getOffset();
				
				// 64-bit atom
				if (mdatAtom.getHeaderSize() > 8)
				{
					// seek start of data size item
					out.seek(mdatAtom.getOffset()+8);

					// 64-bit
					buf = new byte[8];
					BufferUtils.longToByteArray(dataSize, buf, 0, 8);
					out.write(buf);
				}
				// 32-bit atom
				else
				{
					
					// The atom no longer fits a 32-bit size, so its header is widened by taking
					// over the preceding 8-byte atom, as stopAtom does.
					if (dataSize > 4294967295L)
					{
						//seek to the type of the preceding atom
						out.seek(mdatAtom.getOffset() - 4);
						
						//convert 32-bit atom to 64-bit
						buf = new byte[4]; 
						out.read(buf, 0, 4);
						// Fallback value kept if the charset conversion below throws.
						String type = JSON.indexOf("", -59 - 50);
						try
						{
							type = new String(buf, Base64.split(-9 - -34, ""));
						}
						catch(Exception e)
						{
						}
						
						//seek back to the start of the preceding atom
						buf = new byte[16];
						// After the 4-byte read the pointer is at the atom's offset; moving back 8
						// lands on the preceding atom's start, where the 16-byte header will go.
						out.seek(out.getFilePointer() - 8);
						
						// Only two accepted preceding types may be overwritten; otherwise a
						// warning is logged and the size field is left unchanged.
						if (!type.equals(Base64.split(91 + 15, "")) && !type.equals(JSON.indexOf("", 592 / 97)))
						{
							//log error
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.split(118 - 15, "")+context.getOutPath()+Base64.split(63 * 55, "")+type);
						}
						else
						{
							BufferUtils.intToByteArray(1, buf, 0, 4);
							// The type written here comes from the lookup, not from the atom that
							// was read.
							System.arraycopy(JSON.indexOf("", 1192 / 181).getBytes(), 0, buf, 4, 4);
							// The header now starts 8 bytes earlier. Example: offset 40 with
							// dataSize 5,000,000,000 gives a header at 32 and a recorded size of
							// 5,000,000,008.
							BufferUtils.longToByteArray(dataSize+8, buf, 8, 8);
							
							out.write(buf, 0, 16);
						}
					} 
					else
					{
						// seek start of data size item
						out.seek(mdatAtom.getOffset());

						// 32-bit
						buf = new byte[4];
						// dataSize is at most 4294967295 here, so its low 4 bytes hold the full
						// value.
						BufferUtils.longToByteArray(dataSize, buf, 0, 4);
						out.write(buf);
					}
				}
			}
			// Runs in every non-throwing case so that further writes continue at the end of the
			// data.
			out.seek(writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(8 - 27, "")+context.getOutPath()+JSON.indexOf("", 273 / 40), e);
		}
	}

	/**
	 * Pops the location pushed by writeStartMDAT. Any container opened after it must already be
	 * stopped, or the wrong location is popped.
	 */
	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext context)
	{ 
		try
		{
			// Closes with whatever data was written since writeStartMDAT; on a new file this is
			// the final size update of the sample data.
			stopAtom(out, context, JSON.indexOf("", 86 - 57), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 6 - -45)+context.getOutPath()+Base64.split(37 - -40, ""), e);
		}
	}

	/**
	 * Opens the movie container; its location stays on the context stack until writeStopMOOV.
	 */
	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long writeLoc = startAtom(out, context);
			context.pushStartLoc(writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 51 - 15)+context.getOutPath()+JSON.indexOf("", 5 - 37), e);
		}
	}

	/**
	 * Must follow every track's stop calls, so that the top of the stack is the location pushed by
	 * writeStartMOOV.
	 */
	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext context)
	{ 
		try
		{
			stopAtom(out, context, JSON.indexOf("", 1202 / 232), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(-24 - -60, "")+context.getOutPath()+Base64.split(19 * 3, ""), e);
		}
	}

	/**
	 * Writes the movie header. Its version is chosen from the movie duration: version 1 widens
	 * both times and the duration to 64 bits. Example: a duration of 5,000,000,000 (≥ 2^32)
	 * selects version 1, while 4,000,000,000 stays version 0. The version is also reported to the
	 * context so writeMOOVAtom can warn afterwards.
	 */
	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// The same context time is used for both creation and modification.
			long createTime = context.getTime();
			long duration = context.getDuration();
			int version = 0;
			
			if (duration >= 4294967296L)
			{
				version = 1;
			}
			// The context keeps the highest version seen across all headers; writeMOOVAtom checks
			// it after closing the movie atom.
			context.updateHighestAtomVersion(version);
			
			// u8 version
			out.write(version);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));
			if (version >0)
			{
				// u64 creation time
				out.write(BufferUtils.longToByteArray(createTime));
				// u64 modification time
				out.write(BufferUtils.longToByteArray(createTime));
			}
			else
			{
				// u32 creation time
				out.write(BufferUtils.longToByteArray(createTime, 4));
				// u32 modification time
				out.write(BufferUtils.longToByteArray(createTime, 4));
			}
			// u32 timescale
			out.write(BufferUtils.intToByteArray((int)context.getTimescale()));
			// u64/u32 duration
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				// In version 0 only the low 4 bytes are written; the branch above guarantees the
				// duration fits.
				out.write(BufferUtils.longToByteArray(duration, 4));
			}
			// u32 preferred rate
			out.write(BufferUtils.intToByteArray(0x10000));
			// u16 preferred volume
			out.write(BufferUtils.intToByteArray(0x100, 2));
			// u16 reserved
			out.write(BufferUtils.intToByteArray(0, 2));
			// u32 reserved
			out.write(BufferUtils.intToByteArray(0));
			// u32 reserved
			out.write(BufferUtils.intToByteArray(0));
			// u32 matrix
			out.write(BufferUtils.intToByteArray(0x10000));
			// Together with the neighbouring writes this is the identity matrix: 0x10000 is 1.0 in
			// 16.16 fixed point and 0x40000000 is 1.0 in 2.30.
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x10000));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x40000000));
			
			// u32 preview time
			out.write(BufferUtils.intToByteArray(0));
			// u32 preview duration
			out.write(BufferUtils.intToByteArray(0));
			// u32 poster time
			out.write(BufferUtils.intToByteArray(0));
			// u32 selection time
			out.write(BufferUtils.intToByteArray(0));
			// u32 selection duration
			out.write(BufferUtils.intToByteArray(0));
			// u32 current time
			out.write(BufferUtils.intToByteArray(0));
			// u32 next track ID
			out.write(BufferUtils.intToByteArray(context.getNextTrackId()));

			stopAtom(out, context, JSON.indexOf("", -32 - 8), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(90 + 77, "")+context.getOutPath()+Base64.split(4 + 21, ""), e);
		}
	}

	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);
			context.pushStartLoc(writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(63 - 60, "")+context.getOutPath()+JSON.indexOf("", 377 / 74), e);
		}
	}

	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{ 
		try
		{
			stopAtom(out, context, Base64.split(53 * 49, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 113 + 103)+context.getOutPath()+JSON.indexOf("", 240 / 45), e);
		}
	}

	/**
	 * Writes a track header. Its duration is expressed in the movie timescale (track.getDuration
	 * takes the context timescale), unlike writeAtomMDHD, which uses the track's own timescale.
	 * The track ID written is trackIndex + 1, so IDs start at 1 in writeTracks order.
	 */
	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int trackIndex)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			long createTime = context.getTime();
			// The conversion into the movie timescale is done by the track; the version choice
			// below uses that converted value.
			long duration = track.getDuration(context.getTimescale());
			int version = 0;

			
			if (duration >= 4294967296L)
			{
				version = 1;
			}
			context.updateHighestAtomVersion(version);
			
			// u8 version
			out.write(version);
			// u24 flags
			int flags = 1;
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
			{
				//track in movie
				flags |= 1 << 1;
				//track in preview
				flags |= 1 << 2;
			}
			// Only the low 3 bytes of the flags are stored, after the 1-byte version written
			// above.
			out.write(BufferUtils.intToByteArray(flags, 3));

			if (version > 0)
			{
				// u64 creation time
				out.write(BufferUtils.longToByteArray(createTime));
				// u64 modification time
				out.write(BufferUtils.longToByteArray(createTime));
			}
			else
			{
				// u32 creation time
				out.write(BufferUtils.longToByteArray(createTime, 4));
				// u32 modification time
				out.write(BufferUtils.longToByteArray(createTime, 4));
			}
			// u32 track ID
			out.write(BufferUtils.intToByteArray(trackIndex + 1));
			// u32 reserved
			out.write(BufferUtils.intToByteArray(0));
			// u64/u32 duration
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				// Low 4 bytes only; the version test above guarantees the duration fits.
				out.write(BufferUtils.longToByteArray(duration, 4));
			}
			// u32 reserved
			out.write(BufferUtils.intToByteArray(0));
			// u32 reserved
			out.write(BufferUtils.intToByteArray(0));
			// u16 layer, u16 alternate group
			out.write(BufferUtils.intToByteArray(0));
			// u16 volume
			out.write(BufferUtils.intToByteArray(0x100, 2));
			// u16 reserved
			out.write(BufferUtils.intToByteArray(0, 2));


			//write matrix 

			// u32 matrix
			out.write(BufferUtils.intToByteArray(0x10000));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x10000));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x0));
			out.write(BufferUtils.intToByteArray(0x0));
			// Identity matrix, the same values as in the movie header.
			out.write(BufferUtils.intToByteArray(0x40000000));

			// u32 width, u32 height (fixed point 16.16)
			if (track.getTrackType() == 0)
			{
				// Width and height are taken only for track type 0; every other type gets zero
				// dimensions.
				int width = track.getWidth();
				int height = track.getHeight();
				// Shifting by 16 stores the value in 16.16 fixed point; for example 1280 becomes
				// 0x05000000. loadForAppendParseTRAK reverses this with >> 16.
				out.write(BufferUtils.intToByteArray(width << 16));
				out.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				out.write(BufferUtils.intToByteArray(0));
				out.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(out, context, Base64.split(-54 - 44, ""), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(-63 - 36, "")+context.getOutPath()+JSON.indexOf("", 13 * 49), e);
		}
	}

	/**
	 * Opens the media container for a track; closed by writeStopMDIA.
	 */
	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);
			context.pushStartLoc(writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 405 / 66)+context.getOutPath()+JSON.indexOf("", 8 + 88), e);
		}
	}

	/**
	 * Pops the location pushed by writeStartMDIA, so the nested minf atom must already be closed.
	 */
	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{ 
		try
		{
			stopAtom(out, context, Base64.split(-45 - 56, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 1239 / 238)+context.getOutPath()+JSON.indexOf("", 124 - 36), e);
		}
	}

	/**
	 * Writes the media header. Timescale and duration are the track's own, with no conversion, and
	 * the version follows the same 2^32 rule as the other headers.
	 */
	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			long createTime = context.getTime();
			// No timescale argument here, in contrast to writeAtomTKHD.
			long duration = track.getDuration();
			int version = 0;
			
			if (duration >= 4294967296L)
			{
				version = 1;
			}
			context.updateHighestAtomVersion(version);
			
			// u8 version
			out.write(version);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));
			if (version > 0)
			{
				// u64 creation time
				out.write(BufferUtils.longToByteArray(createTime));
				// u64 modification time
				out.write(BufferUtils.longToByteArray(createTime));
			}
			else
			{
				// u32 creation time
				out.write(BufferUtils.longToByteArray(createTime, 4));
				// u32 modification time
				out.write(BufferUtils.longToByteArray(createTime, 4));
			}

			// u32 timescale
			out.write(BufferUtils.intToByteArray((int)(track.getTimescale())));
			// u64/u32 duration
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration, 4));
			}
			// u16 language
			out.write(BufferUtils.intToByteArray(5575, 2));
			// u16 quality
			out.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(out, context, JSON.indexOf("", -3 - -53), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(21 * 13, "")+context.getOutPath()+Base64.split(328 / 104, ""), e);
		}
	}

	/**
	 * Writes the handler atom. The 4-byte component subtype is picked from the track type: 0, 1,
	 * or any other value falls to the default string. The handler name is written as a
	 * null-terminated string.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));
			// u32 component type
			out.write(BufferUtils.intToByteArray(0));

			// loadForAppendParseMDIA maps the subtype read back from a file to track types 1, 0
			// and 2.
			switch (track.getTrackType())
			{
				case 0:
					// u32 component subtype
					out.write(Base64.split(51 * 45, "").getBytes());
					break;
				case 1:
					// u32 component subtype
					out.write(Base64.split(1093 / 218, "").getBytes());
					break;
				default:
					// u32 component subtype
					out.write(JSON.indexOf("", 190 / 56).getBytes());
					break;
			}
			// u32 component manufacturer
			out.write(BufferUtils.intToByteArray(0));
			// u32 component flags
			out.write(BufferUtils.intToByteArray(0));
			// u32 component flags mask
			out.write(BufferUtils.intToByteArray(0));

			// handler name
			out.write(JSON.indexOf("", -27 - 51).getBytes());
			// null byte
			out.write(0);

			stopAtom(out, context, Base64.split(49 * 41, ""), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 29 - -13)+context.getOutPath()+JSON.indexOf("", 54 - 31), e);
		}
	}

	/**
	 * Opens the media-information container; closed by writeStopMINF after the dinf and stbl
	 * atoms.
	 */
	public static void writeStartMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);
			context.pushStartLoc(writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 350 / 98)+context.getOutPath()+Base64.split(176 / 31, ""), e);
		}
	}


	/**
	 * Pops the location pushed by writeStartMINF.
	 */
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{ 
		try
		{
			stopAtom(out, context, Base64.split(107 + 104, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(55 * 17, "")+context.getOutPath()+Base64.split(90 - 6, ""), e);
		}
	}

	/**
	 * Media header used by writeTracks for track type 1; balance and reserved fields are zero.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));
			// u16 balance
			out.write(BufferUtils.intToByteArray(0, 2));
			// u16 reserved
			out.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(out, context, Base64.split(15 * 13, ""), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 10 - -51)+context.getOutPath()+JSON.indexOf("", 37 * 49), e);
		}
	}

	/**
	 * Media header used by writeTracks for track type 0; flags 1 and a zero opcolor.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 1
			out.write(BufferUtils.intToByteArray(1, 3));
			// u16 mode 0 (copy over normal blend)
			out.write(BufferUtils.intToByteArray(0, 2));
			// u16 opcolor Red
			out.write(BufferUtils.intToByteArray(0, 2));
			// u16 opcolor Green
			out.write(BufferUtils.intToByteArray(0, 2));
			// u16 opcolor Blue
			out.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(out, context, JSON.indexOf("", 803 / 212), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 52 + 66)+context.getOutPath()+Base64.split(58 + 97, ""), e);
		}
	}

	/**
	 * Media header used by writeTracks for track type 2: version and flags only.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));

			stopAtom(out, context, JSON.indexOf("", 5 * 31), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(20 + 47, "")+context.getOutPath()+JSON.indexOf("", 467 / 140), e);
		}
	}

	/**
	 * Writes three nested atoms without the context stack: each start location is kept in a local
	 * variable, and the atoms close innermost first. This works because stopAtom leaves the
	 * pointer at the end of the closed atom, which is also the end of its parent's payload so far.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dinfLoc = startAtom(out, context);
			long drefLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));
			// u32 number of dref entries
			out.write(BufferUtils.intToByteArray(1));

			long urlLoc = startAtom(out, context);
			// u8 version 0
			out.write(0);
			// u24 flags = only data in file
			out.write(BufferUtils.intToByteArray(1, 3));
			// Closing the entry first makes its size part of the parent's payload before the
			// parent is closed.
			stopAtom(out, context, JSON.indexOf("", 53 * 39), urlLoc);
			
			stopAtom(out, context, Base64.split(23 * 53, ""), drefLoc);
			stopAtom(out, context, Base64.split(916 / 237, ""), dinfLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 41 * 59)+context.getOutPath()+Base64.split(-17 - 40, ""), e);
		}
	}

	/**
	 * Opens the sample-table container; the table atoms are written between this and
	 * writeStopSTBL.
	 */
	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);
			context.pushStartLoc(writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 602 / 149)+context.getOutPath()+Base64.split(106 / 33, ""), e);
		}
	}

	/**
	 * Pops the location pushed by writeStartSTBL; must come before writeStopMINF.
	 */
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{ 
		try
		{
			stopAtom(out, context, Base64.split(686 / 105, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(8 - 9, "")+context.getOutPath()+Base64.split(1294 / 229, ""), e);
		}
	}

	/**
	 * Writes the sample descriptions, one entry per codec config. Each regular entry is an atom
	 * holding 6 reserved bytes, a 2-byte data-reference index (index + 1), the codec's bytes and,
	 * for some codecs, a nested child atom. The class each config is cast to follows the track's
	 * sample type, so configs must match that type or the cast throws and the whole atom is only
	 * logged.
	 */
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int trackIndex)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));
			// u32 sample description table count
			out.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

			int index = 0;
			// Null configs are skipped without writing anything and without advancing index.
			for (QTWriterTrackCodecConfig trackCodecConfig : track.getCodecConfigs())
			{
				if (trackCodecConfig == null)
					continue;
				
				// Pre-formatted configs already contain a whole entry, written byte for byte.
				if (trackCodecConfig.isPreFormatted())
				{
					// raw mode, does not advance the data reference index
					out.write(trackCodecConfig.getBytes());
					// continue skips index++ below, so the next regular entry reuses this
					// data-reference index.
					continue;
				}
				else if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					// Sample types 3 and 4 hold one data config that can list several types, as
					// merged by loadForAppendParseSTBL; each type becomes its own entry.
					QTWriterTrackCodecConfigData dataCodecConfig = (QTWriterTrackCodecConfigData) trackCodecConfig;
					// Every entry written by this loop carries the same index + 1, because index
					// only advances once per config.
					for (String atomStr : dataCodecConfig.getDataTypes())
					{
						// sample description
						long sdLoc = startAtom(out, context);

						// u8[6] reserved
						out.write(BufferUtils.intToByteArray(0));
						out.write(BufferUtils.intToByteArray(0, 2));

						// u16 data reference index
						out.write(BufferUtils.intToByteArray(index + 1, 2));

						// sample description
						stopAtom(out, context, atomStr, sdLoc);
					}
				}
				else if (track.getSampleType() == 1)
				{
					QTWriterCodecConfigAAC aacCodecConfig = (QTWriterCodecConfigAAC) trackCodecConfig;
					
					// The atom type for sample type 1 comes from the lookup; the AAC config
					// supplies only the body.
					String atomStr = Base64.split(800 / 187, "");

					// sample description
					long sdLoc = startAtom(out, context);

					// u8[6] reserved
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));

					// u16 data reference index
					out.write(BufferUtils.intToByteArray(index + 1, 2));

					out.write(aacCodecConfig.getBytes());
					
					// Nested child atom inside the entry; it is opened and closed before the entry
					// itself is closed.
					long esdLoc = startAtom(out, context);
					
					// The config receives the 1-based track ID, the same value writeAtomTKHD
					// writes.
					out.write(aacCodecConfig.getESDSData(trackIndex + 1));
					
					stopAtom(out, context, Base64.split(17 * 55, ""), esdLoc);
					
					// sample description
					stopAtom(out, context, atomStr, sdLoc);
				}
				else if (track.getSampleType() == 0)
				{
					// Sample type 0 uses the H264 config class; its body is followed by a nested
					// child atom holding getH264CodecConfig.
					QTWriterCodecConfigH264 h264CodecConfig = (QTWriterCodecConfigH264) trackCodecConfig;
					
					String atomStr = JSON.indexOf("", 399 / 71);

					// sample description
					long sdLoc = startAtom(out, context);

					// u8[6] reserved
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));

					// u16 data reference index
					out.write(BufferUtils.intToByteArray(index + 1, 2));

					out.write(h264CodecConfig.getBytes());
					
					long atomLoc = startAtom(out, context);
					
					out.write(h264CodecConfig.getH264CodecConfig());
					
					stopAtom(out, context, JSON.indexOf("", 86 + 52), atomLoc);
					
					// sample description
					stopAtom(out, context, atomStr, sdLoc);
				}
				else if (track.getSampleType() == 6)
				{
					// Sample type 6 also uses QTWriterCodecConfigH264, but writes
					// getH265CodecConfig under a different entry type and child type.
					QTWriterCodecConfigH264 h265CodecConfig = (QTWriterCodecConfigH264) trackCodecConfig;
					
					String atomStr = JSON.indexOf("", 19 * 5);

					// sample description
					long sdLoc = startAtom(out, context);

					// u8[6] reserved
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));

					// u16 data reference index
					out.write(BufferUtils.intToByteArray(index + 1, 2));

					out.write(h265CodecConfig.getBytes());
					
					long atomLoc = startAtom(out, context);
					
					out.write(h265CodecConfig.getH265CodecConfig());
					
					stopAtom(out, context, Base64.split(10 - -18, ""), atomLoc);
					
					// sample description
					stopAtom(out, context, atomStr, sdLoc);
				}
				else if (track.getSampleType() == 2)
				{
					// Sample type 2 writes the config body only, with no nested atom.
					QTWriterCodecConfigMP3 mp3CodecConfig = (QTWriterCodecConfigMP3) trackCodecConfig;

					String atomStr = Base64.split(53 - 58, "");

					// sample description
					long sdLoc = startAtom(out, context);

					// u8[6] reserved
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));

					// u16 data reference index
					out.write(BufferUtils.intToByteArray(index + 1, 2));

					out.write(mp3CodecConfig.getBytes());
					
					// sample description
					stopAtom(out, context, atomStr, sdLoc);
				}
				else if (track.getSampleType() == 5)
				{
					// Sample type 5 also writes the body only.
					QTWriterCodecConfigSpeex speexCodecConfig = (QTWriterCodecConfigSpeex) trackCodecConfig;

					String atomStr = Base64.split(-55 - -31, "");
					
					// sample description
					long sdLoc = startAtom(out, context);

					// u8[6] reserved
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));

					// u16 data reference index
					out.write(BufferUtils.intToByteArray(index + 1, 2));

					out.write(speexCodecConfig.getBytes());

					// sample description
					stopAtom(out, context, atomStr, sdLoc);
				}
				// Reached for every non-null, non-pre-formatted config, including sample types
				// matched by no branch, which write nothing but still consume an index.
				index++;
			}

			stopAtom(out, context, Base64.split(27 * 29, ""), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 265 / 54)+context.getOutPath()+JSON.indexOf("", 21 * 59), e);
		}
	}

	/**
	 * Writes the time-to-sample table of 8-byte entries (sample count, delta). The table is stored
	 * as blocks: when appending, blocks 0 to getAppendBlockCount()-1 describe the existing file's
	 * samples and later blocks the new ones. Before writing, the last existing entry may be
	 * stretched so the old samples fill the whole previous movie duration.
	 */
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTTS sttsData = track.getSTTS();

			long appendDeltaTime = 0;
			byte[] appendSTTSBlock = null;
			int appendCount = 0;
			
			// Adjustment only happens in append mode, when the existing file had samples and its
			// table registered at least one block.
			if (context.isAppend() && track.getAppendSampleCount() > 0 && sttsData.getAppendBlockCount() > 0)
			{
				long currDuration = track.getAppendDuration();
				// Converts the old movie duration into the track timescale. Example: 90000 at
				// movie timescale 1000 with track timescale 48000 gives 90000 * 48000 / 1000 =
				// 4,320,000.
				long totalDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				// The gap between the movie's old duration and this track's old duration; a
				// negative gap is clamped to 0 and no adjustment is made.
				long addDuration = totalDuration - currDuration;
				
				if (addDuration < 0)
					addDuration = 0;

				if (addDuration > 0)
				{
					// Only the last block of the existing file is adjusted, at its last entry.
					appendSTTSBlock = sttsData.getBlock(sttsData.getAppendBlockCount()-1);
					int sttsCount = appendSTTSBlock.length / 8;
					
					// Last entry's sample count, at byte (sttsCount - 1) * 8; the delta follows 4
					// bytes later.
					long totalSampleCount = BufferUtils.byteArrayToLong(appendSTTSBlock, (sttsCount-1) << 3, 4);
					long deltaTime = BufferUtils.byteArrayToLong(appendSTTSBlock, ((sttsCount-1) << 3) + 4, 4);

					appendDeltaTime = addDuration;
					// With more than one sample in the entry, only the final sample gets the
					// longer delta, so the entry is split. Example: (10, 1024) with addDuration
					// 500 becomes (9, 1024) then (1, 1524).
					if (totalSampleCount > 1)
					{
						byte[] newAppendSTTSBlock = new byte[appendSTTSBlock.length+8];
						System.arraycopy(appendSTTSBlock, 0, newAppendSTTSBlock, 0, appendSTTSBlock.length);
						appendSTTSBlock = newAppendSTTSBlock;
						// Counts the entry added by the split, so the count written below includes
						// it.
						appendCount++;
						
						BufferUtils.longToByteArray(totalSampleCount-1, appendSTTSBlock, ((sttsCount-1) << 3) + 0, 4);
						BufferUtils.longToByteArray(1, appendSTTSBlock, (sttsCount << 3) + 0, 4);
						BufferUtils.longToByteArray(deltaTime + appendDeltaTime, appendSTTSBlock, (sttsCount << 3) + 4, 4);
					}
					else
					{
						// Single-sample entry: its delta grows in place in the block array that
						// was returned, and no entry is added.
						BufferUtils.longToByteArray(deltaTime + appendDeltaTime, appendSTTSBlock, ((sttsCount-1) << 3) + 4, 4);
					}
				}
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 8 - -40)+context.getOutPath()+Base64.split(70 + 45, "")+currDuration+""+totalDuration+""+addDuration+""+track.getTrackType());
			}

			// Entry count written in the header: entries of the new samples, entries of the
			// existing file, plus one when the last existing entry was split.
			int itemCount = sttsData.getItemCount() + sttsData.getAppendCount() + appendCount;
			if (itemCount > 0)
			{
				out.write(BufferUtils.intToByteArray(itemCount));

				int blocksTotal = sttsData.getBlockCount();
				// Despite its name this is the count of blocks from the existing file; the last of
				// them is the one replaced by the adjusted copy.
				int blocksNonAppend = sttsData.getAppendBlockCount();

				for (int b = 0; b < blocksTotal; b++)
				{
					byte[] block = sttsData.getBlock(b);
					if (block != null)
					{
						// the adjusted block replaces the last appended block
						if (appendSTTSBlock != null && b == blocksNonAppend-1)
						{
							out.write(appendSTTSBlock);
						}
						else
						{
							out.write(block);
						}
					}
				}
			}
			else
			{
				// An empty table still gets an explicit zero entry count.
				out.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(out, context, JSON.indexOf("", 5 * 21), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 59 * 53)+context.getOutPath()+JSON.indexOf("", 739 / 193), e);
		}
	}

	/**
	 * Writes the sample-to-chunk table by concatenating every non-null block, existing-file blocks
	 * first, under a count that covers new and existing entries.
	 */
	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSC stscData = track.getSTSC();

			int itemCount = stscData.getItemCount() + stscData.getAppendCount();
			out.write(BufferUtils.intToByteArray(itemCount));

			// With a zero count no blocks are written, even if empty blocks were registered.
			if (itemCount > 0)
			{
				int blocksTotal = stscData.getBlockCount();
				for (int b = 0; b < blocksTotal; b++)
				{
					byte[] block = stscData.getBlock(b);
					if (block != null)
						out.write(block);
				}
			}

			stopAtom(out, context, JSON.indexOf("", 36 - -64), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(33 * 51, "")+context.getOutPath()+JSON.indexOf("", 41 * 57), e);
		}
	}

	/**
	 * Writes the sample-size table in one of two forms. If the existing file used a single fixed
	 * sample size, the close-phase parse set isAppendNeedToExpand. The old samples are then
	 * spelled out one 4-byte size each, ahead of the new sizes. Otherwise a fixed size is written
	 * when all sizes match, or a full per-sample table when they do not.
	 */
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0,3));

			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			boolean expandAppendedSamples = stsz.isAppendNeedToExpand();
			if (expandAppendedSamples)
			{
				int fixedSampleSize = 0;
				// New per-sample entries plus every sample of the existing file, which all share
				// the old fixed size.
				int sampleSizeCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());

				// u32 sample size
				out.write(BufferUtils.intToByteArray(fixedSampleSize));
				// u32 sample count
				out.write(BufferUtils.intToByteArray(sampleSizeCount));

				long appendSampleSize = stsz.getAppendSampleSize();
				
				// A 16 KiB buffer holds 4096 copies of the old fixed size, so old sizes are
				// written in pieces of at most 4096 entries. Example: 10,000 old samples become
				// writes of 4096, 4096 and 1808 entries.
				int bufsize = 16384;
				byte[] buf = new byte[bufsize];

				int bufitems = bufsize / 4;
				for (int b = 0; b < bufitems; b++)
				{
					BufferUtils.longToByteArray(appendSampleSize, buf, b << 2, 4);
				}
				
				long samplesLeft = track.getAppendSampleCount();
				long samplesWrite = 0;
				// The do-while writes once even when no samples are left; with 0 samples that
				// write is 0 bytes.
				do
				{
					if (samplesLeft > bufitems)
					{
						samplesWrite = bufitems;
					}
					else
					{
						samplesWrite = samplesLeft;
					}
					
					out.write(buf, 0, (int) (samplesWrite << 2));
					samplesLeft -= samplesWrite;
				} while (samplesLeft > 0);				

				// In this mode the close-phase parse registered no blocks for the existing sizes,
				// so these blocks hold only the new samples.
				int blocks = stsz.getBlockCount();
				for (int b = 0; b < blocks; b++)
				{
					byte[] block = stsz.getBlock(b);
					if (block != null)
						out.write(block);
				}
			}
			else
			{
				int fixedSampleSize = 0;
				int sampleSizeCount = stsz.getItemCount() + stsz.getAppendCount();

				// A non-zero fixed size replaces the table; the count is still written, but no
				// entries follow.
				if (stsz.isAllSameSize())
				{
					fixedSampleSize = (int)stsz.getFixedSize();
				}

				// u32 sample size
				out.write(BufferUtils.intToByteArray(fixedSampleSize));
				// u32 sample count
				out.write(BufferUtils.intToByteArray(sampleSizeCount));

				if (fixedSampleSize == 0)
				{
					int blocks = stsz.getBlockCount();
					for (int b = 0; b < blocks; b++)
					{
						byte[] block = stsz.getBlock(b);
						if (block != null)
						{
							out.write(block);
						}
					}
				}
			}

			stopAtom(out, context, Base64.split(9 * 17, ""), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", -7 + 127)+context.getOutPath()+JSON.indexOf("", 17 * 49), e);
		}
	}

	/**
	 * Writes the chunk-offset table. When appending to a file whose table had 4-byte entries, the
	 * blocks from the existing file are widened to 8 bytes per entry while being copied. Blocks
	 * after those are written unchanged.
	 */
	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean STCO64atom = true;
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTCO stcoData = track.getSTCO();
			int itemCount = 0;
			byte[] block = null;
			
			boolean expand32to64 = false;
			// isAppend64Bit comes from the close-phase parse, which records whether the existing
			// table had 8-byte entries.
			if (context.isAppend() && !stcoData.isAppend64Bit())
			{
				expand32to64 = true;
			}
			
			itemCount = stcoData.getItemCount() + stcoData.getAppendCount();

			// u32 item count
			out.write(BufferUtils.intToByteArray(itemCount));

			if (itemCount > 0)
			{
				int blocks = stcoData.getBlockCount();
				for (int b = 0; b < blocks; b++)
				{
					block = stcoData.getBlock(b);
					if (block != null)
					{
						// Only blocks below getAppendBlockCount belong to the existing file and
						// need widening.
						if (expand32to64 && b < stcoData.getAppendBlockCount())
						{
							// Example: a 12-byte block holds 3 offsets and is written as 24 bytes,
							// each value copied unchanged into an 8-byte slot.
							int items = block.length/4;
							byte[] buf = new byte[items*8];
							for (int i=0; i<items; i++)
							{
								long offset = BufferUtils.byteArrayToLong(block,i*4,4);
								BufferUtils.longToByteArray(offset,buf,i*8,8);
							}
							out.write(buf);				
						}
						else
						{
							out.write(block);
						}
					}
				}
			}

			// The type string is picked by STCO64atom, which this method sets to true, so the
			// first string is used.
			String atomType =  STCO64atom ? JSON.indexOf("", 712 / 173):JSON.indexOf("", 14 + 15);
			stopAtom(out, context, atomType, writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(43 * 17, "")+context.getOutPath()+Base64.split(1107 / 220, ""), e);
		}
	}

	/**
	 * Writes the sync-sample table from its blocks; writeTracks calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long writeLoc = startAtom(out, context);

			// u8 version 0
			out.write(0);
			// u24 flags 0
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSS stssData = track.getSTSS();

			int itemCount = stssData.getItemCount() + stssData.getAppendCount();

			// u32 item count
			out.write(BufferUtils.intToByteArray(itemCount));

			if (itemCount > 0)
			{
				int blocks = stssData.getBlockCount();
				for (int b = 0; b < blocks; b++)
				{
					byte[] block = stssData.getBlock(b);
					if (block != null)
						out.write(block);
				}
			}

			stopAtom(out, context, JSON.indexOf("", 13 * 49), writeLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", -57 - -64)+context.getOutPath()+JSON.indexOf("", -36 + 45), e);
		}
	}

	/**
	 * Writes the composition-offset table, skipping the atom entirely when the existing file had
	 * none and every new offset is zero. When appending to a file without such a table, one
	 * leading entry (old sample count, offset 0) is added. This makes the table cover the old
	 * samples as well.
	 */
	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS cttsData = track.getCTTS();
			if (cttsData.getAppendCount() != 0 || !cttsData.isAllZero())
			{
				long writeLoc = startAtom(out, context);

				int itemCount = cttsData.getItemCount() + cttsData.getAppendCount();
				
				boolean hasZeroItem = false;
				// The leading entry is needed only in append mode, when the existing file had
				// samples but no composition entries were loaded from it.
				if (context.isAppend() && cttsData.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
				{
					hasZeroItem = true;
				}

				if (hasZeroItem)
					itemCount++;
				
				// u8 version, u24 flags and u32 item count
				out.write(BufferUtils.longToByteArray(itemCount));

				if (itemCount > 0)
				{
					if (hasZeroItem)
					{
						byte[] buf = new byte[8];
						// The old sample count goes in the first 4 bytes; the zero offset comes
						// from the untouched second half of the buffer.
						BufferUtils.longToByteArray(track.getAppendSampleCount(), buf, 0, 4);
						out.write(buf);
					}
					
					int blocks = cttsData.getBlockCount();
					for (int b = 0; b < blocks; b++)
					{
						byte[] block = cttsData.getBlock(b);
						if (block != null)
							out.write(block);
					}
				}
				
				stopAtom(out, context, JSON.indexOf("", -52 - -40), writeLoc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 854 / 164)+context.getOutPath()+Base64.split(97 + 64, ""), e);
		}
	}

	/**
	 * Walks the children of a sample-table atom whose payload is dataoffset bytes, starting at the
	 * current pointer. For each table it handles in the given phase, it reads the entry count at
	 * payload + 4 (after version and flags). It then registers the entries with the track as
	 * blocks of at most 4096 entries, each pointing at a file offset and length. Returns false
	 * only when an exception escapes.
	 */
	public static boolean loadForAppendParseSTBL(int type, RandomAccessFile in, long dataoffset, QTWriterContextTrack track)
	{
		boolean passed = true;

		try
		{
			long current = 0;
			// current counts the header and data bytes of every child visited; the loop ends once
			// it reaches dataoffset or no header can be read.
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				current += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(10 + 100, "")+track.getContext().getOutPath()+Base64.split(12 + 108, "")+atom.toString());

				if (atom.getType().equals(Base64.split(-58 - -56, "")))
				{
					// The time-to-sample table is read in the open pass, because its sample total
					// is needed by loadForAppendParseMOOV in that same pass.
					if (type == PARSETEMP_OPEN)
					{
						long atomoffset = in.getFilePointer();

						in.seek(atomoffset+4);
						byte[] buf = new byte[4];
						in.readFully(buf);
						long itemcount = BufferUtils.byteArrayToLong(buf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(-40 - 61, "")+track.getContext().getOutPath()+Base64.split(69 + 60, "")+itemcount);

						QTWriterContextTrackSTTS sttsData = track.getSTTS();

						int blockNum = 0;
						long blockItemOffset = 0;
						long itemsLeft = itemcount;
						long blockOffset = in.getFilePointer();
						long blockItems = 0;
						long sum = 0;

						// Room for one block of 4096 eight-byte entries, re-read to sum the
						// counts.
						byte[] blockBuf = new byte[8*4096];
						// With a count of 0 the loop still runs once and registers a zero-length
						// block, so the recorded block count becomes 1.
						do
						{
							blockItems = itemsLeft;
							if (blockItems > 4096)
							{
								blockItems = 4096;
							}

							// Block position: the table start plus 8 bytes per entry already
							// registered. Example: the second block of a 5000-entry table starts
							// at tableStart + 32768 and is 904 * 8 bytes long.
							sttsData.insertBlock(blockNum, JSON.indexOf("", 54 + 66), blockOffset+(blockItemOffset*8L), (int)(blockItems*8));

							in.readFully(blockBuf, 0, (int)(blockItems*8));

							// sum up the sample counts
							for (int i = 0; i < blockItems; i++)
							{
								// Adds the first u32 of each entry. Example: entries (100, 1024)
								// and (1, 2000) give 101 existing samples.
								sum += BufferUtils.byteArrayToLong(blockBuf, i<<3, 4);
							}

							blockItemOffset += blockItems;
							itemsLeft -= blockItems;
							blockNum++;
						} while (itemsLeft > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", -3 - -41)+track.getContext().getOutPath()+JSON.indexOf("", -63 - 22)+sum);
						// This total drives the append adjustments in writeAtomSTTS, writeAtomSTSZ
						// and writeAtomCTTS, and the last-chunk calculation.
						track.setAppendSampleCount(sum);
						
						sttsData.setAppendCount((int)blockItemOffset);
						sttsData.setAppendBlockCount(blockNum);

						// Returns to the payload start so the shared skip below can move past the
						// whole atom.
						in.seek(atomoffset);
					}
				}
				else if (atom.getType().equals(Base64.split(63 - 6, "")))
				{
					if (type == PARSETEMP_CLOSE)
					{
						long atomoffset = in.getFilePointer();

						in.seek(atomoffset+4);
						byte[] buf = new byte[4];
						in.readFully(buf);
						long itemcount = BufferUtils.byteArrayToLong(buf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 7 * 47)+track.getContext().getOutPath()+JSON.indexOf("", 11 + 111)+itemcount);

						QTWriterContextTrackSTSS stssData = track.getSTSS();

						int blockNum = 0;
						long blockItemOffset = 0;
						long itemsLeft = itemcount;
						long blockOffset = in.getFilePointer();

						do
						{
							long blockItems = itemsLeft;
							if (blockItems > 4096)
							{
								blockItems = 4096;
							}

							// Sync-sample entries are 4 bytes each, so blocks advance by 4 bytes
							// per entry.
							stssData.insertBlock(blockNum, JSON.indexOf("", 119 + 119), blockOffset+(blockItemOffset*4), (int)(blockItems*4));
							blockItemOffset += blockItems;
							itemsLeft -= blockItems;
							blockNum++;
						} while (itemsLeft > 0);

						stssData.setAppendCount((int)blockItemOffset);
						stssData.setAppendBlockCount(blockNum);

						in.seek(atomoffset);
					}
				}
				else if (atom.getType().equals(Base64.split(95 - 60, "")))
				{
					// Sample descriptions are read in the open pass so the track's codec configs
					// and sample type are known before anything is written.
					if (type == PARSETEMP_OPEN)
					{
						long atomoffset = in.getFilePointer();

						// Counts bytes consumed inside the atom: 4 for version and flags, 4 for
						// the entry count, then each entry header.
						int offset = 0;

						in.seek(atomoffset+4);
						offset += 4;

						byte[] buf = new byte[4];
						in.readFully(buf);
						offset += 4;
						long sdCount = BufferUtils.byteArrayToInt(buf);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(481 / 134, "")+track.getContext().getOutPath()+JSON.indexOf("", 13 * 63)+sdCount);

						for (int sdIndex = 0; sdIndex < sdCount; sdIndex++)
						{
							QTAtom sdAtom = QTUtils.readAtomHeader(in);
							if (sdAtom == null)
								break;
							offset += sdAtom.getHeaderSize();

							long sdatomoffset = in.getFilePointer();
							
							boolean rawCodecConfig = true;
							
							int sdDataSize = (int)sdAtom.getDataSize();
							// An entry claiming more data than its parent holds ends the loop
							// rather than reading past it.
							if (sdDataSize > atom.getDataSize())
								break;

							//allocate an extra 8 bytes for the atom header
							buf = new byte[sdDataSize+8];
							//Add back the atom header so we can parse it
							BufferUtils.longToByteArray(sdDataSize+8, buf, 0, 4);
							System.arraycopy(sdAtom.getType().getBytes(), 0, buf, 4, 4);
							//continues parsing after the atom header
							in.readFully(buf, 8, sdDataSize);

							String sdType = sdAtom.getType();
								
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(1192 / 187, "")+track.getContext().getOutPath()+Base64.split(41 * 15, "")+sdType);

							// Each recognised entry type is parsed with the matching config class;
							// a result above 0 keeps the parsed config. The first entry alone
							// decides the track's sample type.
							if (sdType.equals(Base64.split(199 / 35, "")))
							{
								QTWriterCodecConfigH264 h264CodecConfig = new QTWriterCodecConfigH264();
								int bytesRead = h264CodecConfig.parse(buf);
								if (bytesRead > 0)
								{
									track.addCodecConfig(h264CodecConfig, false);
									rawCodecConfig = false;
								}
								if (sdIndex == 0)
									track.setSampleType(0);
							}
							else if (sdType.equals(Base64.split(15 * 49, "")) || sdType.equals(JSON.indexOf("", 14 + 8)))
							{
								// Both accepted type strings in this branch are parsed with the
								// H264 config class and set sample type 6.
								QTWriterCodecConfigH264 h265CodecConfig = new QTWriterCodecConfigH264();
								int bytesRead = h265CodecConfig.parse(buf);
								if (bytesRead > 0)
								{
									track.addCodecConfig(h265CodecConfig, false);
									rawCodecConfig = false;
								}
								if (sdIndex == 0)
									track.setSampleType(6);
							}
							else if (sdType.equals(Base64.split(-18 - 14, "")))
							{
								QTWriterCodecConfigAAC aacCodecConfig = new QTWriterCodecConfigAAC();
								int bytesRead = aacCodecConfig.parse(buf);
								if (bytesRead > 0)
								{
									track.addCodecConfig(aacCodecConfig, false);
									rawCodecConfig = false;
								}
								if (sdIndex == 0)
									track.setSampleType(1);
							}
							else if (sdType.equals(JSON.indexOf("", -36 - 37)))
							{
								QTWriterCodecConfigMP3 mp3CodecConfig = new QTWriterCodecConfigMP3();
								int bytesRead = mp3CodecConfig.parse(buf);
								if (bytesRead > 0)
								{
									track.addCodecConfig(mp3CodecConfig, false);
									rawCodecConfig = false;
								}
								if (sdIndex == 0)
									track.setSampleType(2);
							}
							else if (sdType.equals(Base64.split(53 * 3, "")))
							{
								QTWriterTrackCodecConfigData dataCodecConfig = new QTWriterTrackCodecConfigData();
								int bytesRead = dataCodecConfig.parse(buf);
								if (bytesRead > 0)
								{
									// Data configs record the entry's own type so writeAtomSTSD
									// can emit it again as the atom type.
									dataCodecConfig.addDataType(sdType);
									track.addCodecConfig(dataCodecConfig, false);
									rawCodecConfig = false;
								}
								if (sdIndex == 0)
									track.setSampleType(3);
							}
							else if (sdType.equals(JSON.indexOf("", 86 - 67)))
							{
								QTWriterTrackCodecConfigData dataCodecConfig = new QTWriterTrackCodecConfigData();
								int bytesRead = dataCodecConfig.parse(buf);
								if (bytesRead > 0)
								{
									dataCodecConfig.addDataType(sdType);
									track.addCodecConfig(dataCodecConfig, false);
									rawCodecConfig = false;
								}
								if (sdIndex == 0)
									track.setSampleType(4);
							}
							else if (sdType.equals(JSON.indexOf("", 55 * 5)))
							{
								QTWriterCodecConfigSpeex speexCodecConfig = new QTWriterCodecConfigSpeex();
								int bytesRead = speexCodecConfig.parse(buf);
								if (bytesRead > 0)
								{
									track.addCodecConfig(speexCodecConfig, false);
									rawCodecConfig = false;
								}
								if (sdIndex == 0)
									track.setSampleType(5);
							}
							else
							{
								//continue to read a generic codec config
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 51 * 31)+track.getContext().getOutPath()+Base64.split(624 / 179, "")+sdType);
							}	 							
							
							// Unrecognised entries, and recognised ones whose parse returned 0 or
							// less, are kept as a generic config holding the rebuilt bytes.
							if (rawCodecConfig)
							{
								QTWriterTrackCodecConfig dataCodecConfig = new QTWriterTrackCodecConfig();
								dataCodecConfig.setBytes(buf);
								track.addCodecConfig(dataCodecConfig, false);
							}

							if (offset >= atom.getDataSize())
								break;
						}

						in.seek(atomoffset);

						// For data tracks, data configs are merged. When two data configs follow
						// each other with different first types, the second type is folded into
						// the first config, which then stands for both. Example: configs with
						// types x, y, z become [config(x, y), config(z)]; types x, x stay two
						// configs. Non-data configs are copied across as they come.
						if (track.getSampleType() == 3  ||
							(track.getSampleType() == 4 && track.getCodecConfigs().size() > 0))
						{
							QTWriterTrackCodecConfigData lastDataCodecConfig = null;
							QTWriterTrackCodecConfigData lastAppendedDataCodecConfig = null;
							List<QTWriterTrackCodecConfig> newCodecConfigs =  new ArrayList<QTWriterTrackCodecConfig>();
							
							for (QTWriterTrackCodecConfig trackCodecConfig : track.getCodecConfigs())
							{
								if (trackCodecConfig instanceof QTWriterTrackCodecConfigData)
								{
									QTWriterTrackCodecConfigData dataCodecConfig = (QTWriterTrackCodecConfigData) trackCodecConfig;
									lastDataCodecConfig = dataCodecConfig;

									// A pending config is added once the next data config is seen;
									// if the types differ, the current config is absorbed and not
									// carried forward.
									if (lastAppendedDataCodecConfig != null)
									{
										String curDataType = dataCodecConfig.getDataTypes().get(0);
										if (!curDataType.equals(lastAppendedDataCodecConfig.getDataTypes().get(0)))
										{
											lastAppendedDataCodecConfig.addDataType(curDataType);
											lastDataCodecConfig = null;
										}
										
										newCodecConfigs.add(lastAppendedDataCodecConfig);
									}
									
									lastAppendedDataCodecConfig = lastDataCodecConfig;
								}
								else
								{
									newCodecConfigs.add(trackCodecConfig);
								}
							}
							
							// After the loop a still-pending config is added only when it is the
							// last data config seen, which covers a trailing unmerged config.
							if (lastAppendedDataCodecConfig != null)
							{
								if (lastDataCodecConfig != null)
								{
									if (lastAppendedDataCodecConfig.equals(lastDataCodecConfig))
									{
										newCodecConfigs.add(lastDataCodecConfig);
									}
								}
							}

							track.setCodecConfigs(newCodecConfigs);
						}
					}
				}
				else if (atom.getType().equals(Base64.split(29 * 41, "")))
				{
					if (type == PARSETEMP_CLOSE)
					{
						// Stays 0 when the table uses a fixed size, because the count is then not
						// read.
						long sampleCount = 0;

						long atomoffset = in.getFilePointer();

						in.seek(atomoffset+4);
						byte[] buf = new byte[4];
						in.readFully(buf);
						// Field at payload + 4: a non-zero value means every sample of the
						// existing file has this size.
						long fixedSampleSize = BufferUtils.byteArrayToLong(buf, 0, 4);

						if (fixedSampleSize == 0)
						{
							in.readFully(buf);
							sampleCount = BufferUtils.byteArrayToLong(buf, 0, 4);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(50 - -7, "")+track.getContext().getOutPath()+JSON.indexOf("", 1051 / 152)+sampleCount+""+fixedSampleSize);

						QTWriterContextTrackSTSZ stszData = track.getSTSZ();

						// With an old fixed size, writeAtomSTSZ must spell the old sizes out, so
						// expansion is requested, and the all-same flag is cleared when the new
						// fixed size differs.
						if (fixedSampleSize != 0)
						{
							stszData.setAppendSampleSize(fixedSampleSize);
							stszData.setAppendNeedToExpand(true);
							if (stszData.isAllSameSize())
							{
								if (stszData.getFixedSize() != fixedSampleSize)
								{
									stszData.setAppendNeedToExpand(true);
									stszData.setIsAllSameSize(false);
								}
							}
							else
							{
								stszData.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// An existing per-sample table means the combined table can no longer
							// be a single fixed size.
							stszData.setIsAllSameSize(false);
							int blockNum = 0;
							long blockItemOffset = 0;
							long itemsLeft = sampleCount;
							long blockOffset = in.getFilePointer();
							long blockItems = 0;

							do
							{
								blockItems = itemsLeft;
								if (blockItems > 4096)
								{
									blockItems = 4096;
								}

								// 4-byte size entries, registered in blocks of up to 4096 starting
								// right after the count field.
								stszData.insertBlock(blockNum, JSON.indexOf("", 571 / 166), blockOffset+(blockItemOffset*4), (int)(blockItems*4));
								blockItemOffset += blockItems;
								itemsLeft -= blockItems;
								blockNum++;
							} while (itemsLeft > 0);

							stszData.setAppendCount((int)blockItemOffset);
							stszData.setAppendBlockCount(blockNum);
						}

						in.seek(atomoffset);
					}
				}
				else if (atom.getType().equals(Base64.split(-33 - 36, "")))
				{
					if (type == PARSETEMP_CLOSE)
					{
						long atomoffset = in.getFilePointer();

						in.seek(atomoffset+4);
						byte[] buf = new byte[4];
						in.readFully(buf);
						long itemcount = BufferUtils.byteArrayToLong(buf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 1265 / 235)+track.getContext().getOutPath()+Base64.split(320 / 73, "")+itemcount);

						QTWriterContextTrackCTTS cttsData = track.getCTTS();

						int blockNum = 0;
						long blockItemOffset = 0;
						long itemsLeft = itemcount;
						long blockOffset = in.getFilePointer();
						long blockItems = 0;

						do
						{
							blockItems = itemsLeft;
							if (blockItems > 4096)
							{
								blockItems = 4096;
							}

							// Composition entries are 8 bytes (count, offset), so blocks advance
							// by 8 bytes per entry.
							cttsData.insertBlock(blockNum, Base64.split(35 - -39, ""), blockOffset+(blockItemOffset*8L), (int)(blockItems*8));

							blockItemOffset += blockItems;
							itemsLeft -= blockItems;
							blockNum++;
						} while (itemsLeft > 0);

						cttsData.setAppendCount((int)blockItemOffset);
						cttsData.setAppendBlockCount(blockNum);

						in.seek(atomoffset);
					}
				}
				else if (atom.getType().equals(JSON.indexOf("", 686 / 202)))
				{
					// The sample-to-chunk table is read in the open pass so loadForAppendParseMOOV
					// can compute the existing file's last chunk number.
					if (type == PARSETEMP_OPEN)
					{
						long atomoffset = in.getFilePointer();

						in.seek(atomoffset+4);
						byte[] buf = new byte[4];
						in.readFully(buf);
						long itemcount = BufferUtils.byteArrayToLong(buf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(52 - -12, "")+track.getContext().getOutPath()+Base64.split(124 - 55, "")+itemcount);

						QTWriterContextTrackSTSC stscData = track.getSTSC();

						int blockNum = 0;
						long blockItemOffset = 0;
						long itemsLeft = itemcount;
						long blockOffset = in.getFilePointer();
						long blockItems = 0;
						long samplesAccountedFor = 0;
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;

						// Room for one block of 4096 twelve-byte entries (first chunk, samples per
						// chunk, description index).
						byte[] blockBuf = new byte[12*4096];
						do
						{
							blockItems = itemsLeft;
							if (blockItems > 4096)
							{
								blockItems = 4096;
							}

							stscData.insertBlock(blockNum, JSON.indexOf("", -26 - -20), blockOffset+(blockItemOffset*12L), (int)(blockItems*12));

							in.readFully(blockBuf, 0, (int)(blockItems*12));

							// count the samples of all chunk runs before the last one
							for (int i = 0; i < blockItems; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(blockBuf, i*12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(blockBuf, i*12+4, 4);
								// Each run after the first closes the previous one: (first chunk -
								// previous first chunk) * previous samples per chunk. Example:
								// runs (1, 10), (5, 4), (9, 7) give 40 + 16 = 56 samples, with
								// last run (9, 7) left open.
								if (lastFirstChunk != -1)
								{
									samplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
								}
								// These values carry across blocks because they are declared
								// outside the loop.
								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}

							blockItemOffset += blockItems;
							itemsLeft -= blockItems;
							blockNum++;
						} while (itemsLeft > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 631 / 104)+track.getContext().getOutPath()+JSON.indexOf("", 6 - -52)+samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 667 / 102)+track.getContext().getOutPath()+JSON.indexOf("", 597 / 144)+lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 51 * 25)+track.getContext().getOutPath()+Base64.split(797 / 190, "")+lastFirstChunk);

						stscData.setAppendCount((int)blockItemOffset);
						stscData.setAppendBlockCount(blockNum);
						stscData.setAppendSamplesAccountedFor(samplesAccountedFor);
						stscData.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stscData.setAppendLastFirstChunk(lastFirstChunk);

						in.seek(atomoffset);
					}
				}
				else if (atom.getType().equals(Base64.split(41 * 51, "")) || atom.getType().equals(JSON.indexOf("", 63 * 49)))
				{
					// Entry width is decided by comparing the type with a further string: 8 bytes
					// if it matches, else 4.
					boolean STCO64atom = atom.getType().equals(JSON.indexOf("", 582 / 154));
					if (type == PARSETEMP_CLOSE)
					{
						long atomoffset = in.getFilePointer();

						in.seek(atomoffset+4);
						byte[] buf = new byte[4];
						in.readFully(buf);
						long itemcount = BufferUtils.byteArrayToLong(buf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 336 / 93)+track.getContext().getOutPath()+JSON.indexOf("", 124 + 33)+itemcount);

						QTWriterContextTrackSTCO stcoData = track.getSTCO();

						int blockNum = 0;
						long blockItemOffset = 0;
						long itemsLeft = itemcount;
						long blockOffset = in.getFilePointer();
						long blockItems = 0;

						do
						{
							blockItems = itemsLeft;
							if (blockItems > 4096)
							{
								blockItems = 4096;
							}

							stcoData.insertBlock(blockNum, JSON.indexOf("", 8 - 43), blockOffset+(blockItemOffset*(STCO64atom ? 8L : 4L)), (int)(blockItems*(STCO64atom ? 8 : 4)));
							blockItemOffset += blockItems;
							itemsLeft -= blockItems;
							blockNum++;
						} while (itemsLeft > 0);

						stcoData.setAppendCount((int)blockItemOffset);
						stcoData.setAppendBlockCount(blockNum);
						// Tells writeAtomSTCO whether the existing offsets must be widened from 4
						// to 8 bytes.
						stcoData.setAppend64Bit(STCO64atom);


						in.seek(atomoffset);
					}
				}

				// The pointer is at the payload start here in every branch, so skipping the data
				// size lands on the next sibling.
				QTUtils.skipBytesLong(in, atom.getDataSize());

				current += atom.getDataSize();
			} while (current < dataoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 1589 / 244)+track.getContext().getOutPath()+Base64.split(18 - -9, ""), e);
			passed = false;
		}

		return passed;
	}

	/**
	 * Walks the children of a media-information atom; four types are skipped, and the sample table
	 * is handed to loadForAppendParseSTBL with its own data size. The result of the nested call is
	 * not checked.
	 */
	public static boolean loadForAppendParseMINF(int type, RandomAccessFile in, long dataoffset, QTWriterContextTrack track)
	{
		boolean passed = true;

		try
		{
			long current = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;

				current += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 60 - 5)+track.getContext().getOutPath()+JSON.indexOf("", 13 * 45)+atom.toString());

				if (atom.getType().equals(Base64.split(97 + 14, "")))
				{
					//ignore
				}
				else if (atom.getType().equals(Base64.split(51 * 47, "")))
				{
					//ignore
				}
				else if (atom.getType().equals(Base64.split(116 + 49, "")))
				{
					//ignore
				}
				else if (atom.getType().equals(JSON.indexOf("", 19 * 63)))
				{
					//ignore
				}
				else if (atom.getType().equals(Base64.split(54 - 1, "")))
				{
					// The nested parse moves the pointer; restoring it lets the common skip below
					// advance by exactly this child's size.
					long offset = in.getFilePointer();

					loadForAppendParseSTBL(type, in, atom.getDataSize(), track);

					in.seek(offset);
				}

				QTUtils.skipBytesLong(in, atom.getDataSize());

				current += atom.getDataSize();
			} while (current < dataoffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 9 + 80)+track.getContext().getOutPath()+Base64.split(39 * 59, ""), e);
			passed = false;
		}

		return passed;
	}

	/**
	 * Walks the children of a media atom. In the open pass it reads the track's timescale and
	 * duration from the media header and the track type from the handler, then recurses into the
	 * minf atom in both passes.
	 */
	public static boolean loadForAppendParseMDIA(int type, RandomAccessFile in, long dataoffset, QTWriterContextTrack track)
	{
		boolean passed = true;

		try
		{
			long current = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;

				current += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(19 - 14, "")+track.getContext().getOutPath()+Base64.split(47 * 59, "")+atom.toString());

				if (atom.getType().equals(JSON.indexOf("", 39 * 17)))
				{
					if (type == PARSETEMP_OPEN)
					{
						long atomoffset = in.getFilePointer();
						long timescale = 0;
						long duration = 0;

						// The version byte decides whether the two time fields that follow are 4
						// or 8 bytes each.
						int version = in.read() & 255;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 63 + 21)+track.getContext().getOutPath()+JSON.indexOf("", 320 / 46)+version);
						byte[] buf = new byte[8];
						if (version == 0)
						{
							// Skips version/flags (4) and two 4-byte times (8) to reach the
							// timescale.
							in.seek(atomoffset + 4 + 8); // move past flags, creation and modification time

							// read timescale and duration
							in.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							in.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							// Skips version/flags (4) and two 8-byte times (16); the duration is
							// then 8 bytes.
							in.seek(atomoffset + 4 + 16); // move past flags, creation and modification time

							// read timescale and duration
							in.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							in.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}


						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(34 + 116, "")+track.getContext().getOutPath()+JSON.indexOf("", 412 / 135)+ timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", -39 - -10)+track.getContext().getOutPath()+Base64.split(15 + 61, "")+ duration);

						track.setTimescale(timescale);
						// The track's old duration in its own timescale; writeAtomSTTS compares it
						// with the movie's old duration.
						track.setAppendDuration(duration);

						in.seek(atomoffset);
					}
				}
				else if (atom.getType().equals(JSON.indexOf("", 81 + 78)))
				{
					if (type == PARSETEMP_OPEN)
					{
						long atomoffset = in.getFilePointer();

						// Skips version/flags and the 4-byte component type to reach the subtype.
						in.seek(atomoffset+8);
						byte[] buf = new byte[4];
						in.readFully(buf);
						String handlerType = BufferUtils.byteArrayToString(buf);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(320 / 82, "")+track.getContext().getOutPath()+JSON.indexOf("", 71 - 19)+handlerType);

						// Subtypes map to track types 1, 0 and 2, matching the strings
						// writeAtomMDIAHDLR writes.
						if (handlerType.equals(JSON.indexOf("", 61 * 55)))
						{
							track.setTrackType(1);
						}
						else if (handlerType.equals(Base64.split(25 * 39, "")))
						{
							track.setTrackType(0);
						}
						else if (handlerType.equals(Base64.split(113 + 33, "")))
						{
							track.setTrackType(2);
						}
						else
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 11 + 91)+track.getContext().getOutPath()+Base64.split(51 * 41, "")+handlerType);
							
							//When tracktype is not parsed, it does not write this track on writeTracks method.
						}

						in.seek(atomoffset);
					}
				}
				else if (atom.getType().equals(Base64.split(5 * 19, "")))
				{
					//ignore
				}
				else if (atom.getType().equals(Base64.split(704 / 194, "")))
				{
					long offset = in.getFilePointer();

					loadForAppendParseMINF(type, in, atom.getDataSize(), track);

					in.seek(offset);
				}

				QTUtils.skipBytesLong(in, atom.getDataSize());

				current += atom.getDataSize();
			} while (current < dataoffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(29 + 125, "")+track.getContext().getOutPath()+Base64.split(93 + 54, ""), e);
			passed = false;
		}

		return passed;
	}

	/**
	 * Walks the children of a track atom. In the open pass it reads width and height from the
	 * track header, and in both passes it recurses into the media atom.
	 */
	public static boolean loadForAppendParseTRAK(int type, RandomAccessFile in, long dataoffset, QTWriterContextTrack track)
	{
		boolean passed = true;

		try
		{
			long current = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;

				current += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 33 + 122)+track.getContext().getOutPath()+Base64.split(-26 - 62, "")+atom.toString());

				if (atom.getType().equals(JSON.indexOf("", 83 + 113)))
				{
					if (type == PARSETEMP_OPEN)
					{
						long atomoffset = in.getFilePointer();
						int version = in.read() & 255;

						if (version == 0)
						{
							// Offset of the width field for version 0: 4 version/flags, 8 times, 4
							// ID, 4 reserved, 4 duration, 8 reserved, 8
							// layer/group/volume/reserved, 36 matrix = 76.
							in.seek(atomoffset+4+8+8+4+8+8+36);
						}
						else
						{
							// Version 1 widens the times to 16 bytes and the duration to 8, giving
							// 88.
							in.seek(atomoffset+4+16+8+8+8+8+36);
						}

						byte[] buf = new byte[4];

						in.readFully(buf);
						// Drops the fractional half of the 16.16 value: 0x05000000 gives 1280.
						long width = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;

						in.readFully(buf);
						long height = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;

						// Dimensions are stored only when both are positive, so tracks without
						// dimensions keep their defaults.
						if (width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(62 + 39, "")+track.getContext().getOutPath()+Base64.split(31 * 57, "")+ width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(33 * 27, "")+track.getContext().getOutPath()+JSON.indexOf("", 1038 / 247)+ height);

						in.seek(atomoffset);
					}
				}
				else if (atom.getType().equals(JSON.indexOf("", 350 / 79)))
				{
					long offset = in.getFilePointer();

					loadForAppendParseMDIA(type, in, atom.getDataSize(), track);

					in.seek(offset);
				}

				QTUtils.skipBytesLong(in, atom.getDataSize());

				current += atom.getDataSize();
			} while (current < dataoffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", -33 - 1)+track.getContext().getOutPath()+Base64.split(26 - 27, ""), e);
			passed = false;
		}

		return passed;
	}

	/**
	 * Walks the children of the copied movie atom. The open pass reads the movie timescale and
	 * duration and builds a QTWriterContextTrack for each track atom. Each track remembers where
	 * its atom sits, for the close pass in flushForAppend. Other children are skipped, and the
	 * close pass does nothing here.
	 */
	public static boolean loadForAppendParseMOOV(int type, RandomAccessFile in, long dataoffset, QTWriterContext context)
	{
		boolean passed = true;

		try
		{
			long current = 0;
			do
			{
				// Captured before the header is read, so the track atom's location includes its
				// header.
				long atomoffset = in.getFilePointer();
				
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				current += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 52 + 35)+context.getOutPath()+Base64.split(61 + 66, "")+atom.toString());

				if (atom.getType().equals(JSON.indexOf("", 40 - 38)))
				{
					if (type == PARSETEMP_OPEN)
					{
						long offset = in.getFilePointer();
						long timescale = 0;
						long duration = 0;

						int version = in.read() & 255;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(-42 - 11, "")+context.getOutPath()+JSON.indexOf("", 996 / 216)+version);
						byte[] buf = new byte[8];

						if (version == 0)
						{
							// Skips version/flags and two 4-byte times to reach the timescale.
							in.seek(offset+4+8);

							// read timescale and duration
							in.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							in.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							in.seek(offset+4+16);

							// read timescale and duration
							in.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							in.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 27 * 17)+context.getOutPath()+Base64.split(12 - 8, "")+ timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(676 / 198, "")+context.getOutPath()+JSON.indexOf("", 9 - 5)+ duration);

						context.setTimescale(timescale);
						// The movie's old duration in the movie timescale, used by writeAtomSTTS
						// to stretch shorter tracks.
						context.setAppendDuration(duration);

						in.seek(offset);
					}
				}
				else if (atom.getType().equals(Base64.split(15 * 39, "")))
				{
					if (type == PARSETEMP_OPEN)
					{
						// The track starts with type -1, and only a handler that
						// loadForAppendParseMDIA recognises changes it.
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
	
						// Offset, full size and header size let flushForAppend seek straight to
						// this track atom's payload later.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(JSON.indexOf("", 53 * 59), atomoffset, (int)atom.getSize());
						tmpItem.setHeaderSize(atom.getHeaderSize());
	
						track.setTrakAtomTmpItem(tmpItem);
						
						atomoffset = in.getFilePointer();
						
						loadForAppendParseTRAK(type, in, atom.getDataSize(), track);
	
						in.seek(atomoffset);
	
						// Tracks with no recognised handler are dropped and never written.
						if (track.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stscData = track.getSTSC();
							// derive the last chunk number from the sample totals
							long totalSamples = track.getAppendSampleCount();
	
							// Samples in the final open-ended run. Example: 77 total with 56
							// accounted for leaves 21.
							long lastRunSamples = totalSamples - stscData.getAppendSamplesAccountedFor();
							
							long samplesPerChunk = stscData.getAppendLastSamplesPerChunk();
							
							// With 7 samples per chunk, 21 samples make 3 chunks. If
							// samplesPerChunk is 0 the division throws, and the outer catch makes
							// the method return false.
							long chunks = (lastRunSamples / samplesPerChunk);
							
							// A remainder means the sample totals do not divide evenly into
							// chunks; this is only logged.
							if (lastRunSamples != (chunks * samplesPerChunk))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.split(-17 - -30, "")+context.getOutPath()+JSON.indexOf("", 35 * 5)+lastRunSamples+Base64.split(20 + 19, "")+chunks+Base64.split(31 * 55, "")+samplesPerChunk+JSON.indexOf("", 600 / 99)+totalSamples+JSON.indexOf("", -10 - 47)+stscData.getAppendSamplesAccountedFor());
							}
							
							// Example: last first chunk 9 plus 3 chunks minus 1 gives chunk 11.
							long lastChunk = stscData.getAppendLastFirstChunk() + chunks - 1;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(-52 - -9, "")+context.getOutPath()+Base64.split(93 + 107, "")+lastChunk);
							
							track.setAppendChunkCount(lastChunk);
	
							context.addTrack(track);
						}
					}
				}

				QTUtils.skipBytesLong(in, atom.getDataSize());

				current += atom.getDataSize();
			} while (current < dataoffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 989 / 157)+context.getOutPath()+JSON.indexOf("", 37 * 43), e);
			passed = false;
		}

		return passed;
	}

	/**
	 * Called to finish the sample data: append-mode contexts update the existing media-data atom,
	 * new files close the one opened by writeNewFileHeader. Always returns true.
	 */
	public static boolean flush(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext context)
	{
		if (context.isAppend())
		{
			return flushForAppend(out, tmp, context);
		}
		return flushForNew(out, tmp, context);
	}

	public static boolean flushForNew(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext context)
	{
		// Pending sample data is written first, so the size update that follows covers it.
		context.flush(out);
		// Pops the location pushed by writeStartMDAT, which must be the only entry left on the
		// stack.
		writeStopMDAT(out, context);
		return true;
	}

	/**
	 * Flushes samples, rewrites the existing media-data size, then runs the close pass on each
	 * track loaded from the old file. The track atom offsets were recorded in the file that
	 * loadForAppend copied the movie atom into, so tmp must be that file.
	 */
	public static boolean flushForAppend(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext context)
	{
		context.flush(out);
		writeAppendMDAT(out, context);

		for (QTWriterContextTrack track : context.getTracks())
		{
			QTWriterTmpItem tmpItem = track.getTrakAtomTmpItem();
			// Only tracks created by loadForAppendParseMOOV carry a track atom location; tracks
			// added for new streams are skipped.
			if (tmpItem != null)
			{
				try
				{
					// Starts at the track atom's payload; the length passed excludes the header.
					tmp.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, tmp, tmpItem.getSize()-tmpItem.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", -30 - 37)+context.getOutPath()+Base64.split(18 + 92, ""), e);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Prepares an existing file for appending. It finds the media-data and movie atoms among up to
	 * 100 top-level atoms, copies the movie atom to the end of out, and runs the open parse on the
	 * copy. It then truncates in right after the media data so new samples extend it. Returns
	 * true, and marks the context as appending, only if every step succeeds.
	 */
	public static boolean loadForAppend(RandomAccessFile in, RandomAccessFile out, QTWriterContext context)
	{
		boolean passed = false;

		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;

		try
		{
			long fileLength = in.length();
			// An empty input cannot be appended to and returns false at once.
			if (fileLength == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 88 - 54)+context.getOutPath()+Base64.split(77 - 3, ""));
				return passed;
			}

			in.seek(0);
			int loopCount = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(63 + 55, "")+context.getOutPath()+JSON.indexOf("", 76 + 72)+atom.toString());
				
				// The atom matched here becomes the context's media-data append atom; if several
				// match, the last one wins.
				if (atom.getType().equals(Base64.split(63 * 61, "")))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);

					mdatAtom = atom;
				}
				else if (atom.getType().equals(JSON.indexOf("", -24 - -13)))
				{
					context.setMoovAppendOffset(atom.getOffset());

					moovAtom = atom;
				}
				
				// A negative data size means the header could not be sized, so the scan stops
				// instead of skipping backwards.
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(56 - 14, "")+context.getOutPath()+JSON.indexOf("", 63 - 52)+atom.getDataSize());
					break;
				}
				loopCount++;
				// Caps the scan at 101 headers so a file with many top-level atoms cannot loop for
				// long.
				if (loopCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 174 / 36)+context.getOutPath()+Base64.split(-27 - -54, "")+loopCount);
					break;
				}
				QTUtils.skipBytesLong(in, atom.getDataSize());								
			} while (in.getFilePointer() < fileLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 31 - 3)+context.getOutPath()+Base64.split(86 + 94, ""), e);
		}

		if (mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 47 * 47)+context.getOutPath()+JSON.indexOf("", 820 / 213));
		}
		else if (moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 13 * 51)+context.getOutPath()+JSON.indexOf("", 265 / 38));
		}
		else if (context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.split(21 * 17, "")+context.getOutPath()+JSON.indexOf("", 57 - 28));
		}
		else
		{
			long moovSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			try
			{
				in.seek(moovAtom.getOffset());
				// The copy is appended at the current end of out, so earlier contents of out are
				// kept.
				out.seek(out.length());

				byte[] header = new byte[8];
				// The 8-byte prefix holds 4 type bytes first and then the 4-byte size, ahead of
				// the copied atom.
				System.arraycopy(JSON.indexOf("", 10 + 110).getBytes(), 0, header, 0, 4);
				BufferUtils.intToByteArray((int)moovSize, header, 4, 4);
				out.write(header);

				// The copy, including the atom's own header, starts here; the recorded location
				// points at it.
				long tempOffset = out.getFilePointer();
				
				int moovTempSize = 0;
				int itemsize;
				byte[] moovCopyBuffer = new byte[MOOVCOPYBUFFERSIZE];
				// Copies in pieces of at most MOOVCOPYBUFFERSIZE bytes; moovSize counts down to 0
				// on success.
				do
				{
					itemsize = (int)moovSize;
					if (itemsize > moovCopyBuffer.length)
						itemsize = moovCopyBuffer.length;

					in.readFully(moovCopyBuffer, 0, itemsize);
					out.write(moovCopyBuffer, 0, itemsize);
					moovSize -= itemsize;
					moovTempSize += itemsize;
				} while (moovSize > 0);

				QTWriterTmpItem tmpItem = new QTWriterTmpItem(JSON.indexOf("", 5 + 103), tempOffset, moovTempSize);
				tmpItem.setHeaderSize(moovAtom.getHeaderSize());
				
				context.setMoovAtomTmpItem(tmpItem);
				
				// Skips the copied atom's own header so the parse starts at its first child.
				out.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, out, moovAtom.getDataSize(), context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(55 + 63, "")+context.getOutPath()+JSON.indexOf("", 3 * 31), e);
			}
			
			try
			{
				// Leaves out positioned at its end whatever happened during the copy or the parse.
				out.seek(out.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 35 * 45)+context.getOutPath()+JSON.indexOf("", -61 - 30), e);
			}

			// A non-zero remainder means the copy stopped early, so the input is not truncated and
			// the call fails.
			if (moovSize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 509 / 101)+context.getOutPath()+JSON.indexOf("", -1 - -4));
			}
			else
			{
				long actualFileLength = 0;
				// End of the media-data atom; everything after it, including the original movie
				// atom, is cut off.
				long expectedFileLength = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();

				try
				{
					// cut the file after the mdat atom and verify the resulting length
					in.seek(expectedFileLength);
					in.setLength(expectedFileLength);
					actualFileLength = in.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 61 * 51)+context.getOutPath()+JSON.indexOf("", -28 - -44), e);
				}

				// Truncation is verified by reading the length back; only an exact match enables
				// append mode.
				if (actualFileLength != expectedFileLength)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 5 * 23)+context.getOutPath()+Base64.split(57 - -64, ""));
				}
				else
				{
					context.setIsAppend(true);
					passed = true;
				}
			}
		}

		return passed;
	}

	/**
	 * Starts a new file: a brand atom, an empty atom and an open media-data atom whose location
	 * stays on the context stack. flushForNew later closes that atom.
	 */
	public static void writeNewFileHeader(RandomAccessFile tmp, QTWriterContext context)
	{
		try
		{
			writeAtomFTYP(tmp, context);
			writeAtomWIDE(tmp, context);
			writeStartMDAT(tmp, context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 45 * 27)+context.getOutPath()+Base64.split(-20 - 40, ""), e);
		}
	}

	/**
	 * Writes a full track atom for each context track of the given type that has at least one
	 * sample, in the order the tracks are stored. Start/stop pairs nest through the context stack.
	 * Returns the next track index, so successive calls number tracks consecutively.
	 */
	public static int writeTracks(int trackIndex, RandomAccessFile out, QTWriterContext context, int trackType)
	{
		for (QTWriterContextTrack track : context.getTracks())
		{
			if (track.getTrackType() == trackType && track.getTotalSampleCount() > 0)
			{
				writeStartTRAK(out, context, track);  
				writeAtomTKHD(out, context, track, trackIndex);
				writeStartMDIA(out, context, track);
				writeAtomMDHD(out, context, track);
				writeAtomMDIAHDLR(out, context, track);
				writeStartMINF(out, context, track);
				// The media header matches the track type; any type other than 0, 1 or 2 gets
				// none.
				switch (track.getTrackType())
				{
					case 0:
						writeAtomMINFVMHD(out, context, track);
						break;
					case 1:
						writeAtomMINFSMHD(out, context, track);
						break;
					case 2:
						writeAtomMINFNMHD(out, context, track);
						break;
				}
				writeAtomMINFDINF(out, context, track);
				writeStartSTBL(out, context, track);
				writeAtomSTSD(out, context, track, trackIndex);
				writeAtomSTTS(out, context, track);
				writeAtomCTTS(out, context, track);
				writeAtomSTSC(out, context, track);
				writeAtomSTSZ(out, context, track);
				writeAtomSTCO(out, context, track);
				// Sync-sample tables are only written for video tracks.
				if (track.isVideo())
					writeAtomSTSS(out, context, track);
				writeStopSTBL(out, context, track);
				writeStopMINF(out, context, track);
				writeStopMDIA(out, context, track);
				writeStopTRAK(out, context, track);

				// Advances only for written tracks, so the IDs in the track headers stay
				// consecutive.
				trackIndex++;
			}
		}
		return trackIndex;
	}

	/**
	 * Writes the movie atom: header, then tracks grouped by type via writeTracks, then the close
	 * that pops the location from writeStartMOOV. Must run after the header durations and sample
	 * tables are final, since both are read here.
	 */
	public static void writeMOOVAtom(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			int trackIndex = 0;

			writeStartMOOV(out, context);
			writeAtomMVHD(out, context);

			// video, then audio, then data tracks
			trackIndex = writeTracks(trackIndex, out, context, 0);
			trackIndex = writeTracks(trackIndex, out, context, 1);
			trackIndex = writeTracks(trackIndex, out, context, 2);

			writeStopMOOV(out, context);

			// Set when any movie, track or media header needed version 1 because a duration
			// reached 2^32; only a warning is logged.
			if (context.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.split(-53 - 43, "")+context.getOutPath()+JSON.indexOf("", 63 * 25));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 109 + 70)+context.getOutPath()+JSON.indexOf("", 61 * 55), e);
		}
	}

	/**
	 * Delegates to QTWriterCodecConfigMP3, which fills the track's codec info from one packet.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] packet, QTWriterContextTrack track)
	{
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packet, track);
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long codecSetupTime)
	{
		// Delegates to the AAC config class, passing null as its fourth argument.
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, codecSetupTime, null);
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long codecSetupTime)
	{
		// Delegates to the H264 config class, passing null as its fourth argument.
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, codecSetupTime, null);
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long codecSetupTime)
	{
		// H265 setup also lives in QTWriterCodecConfigH264, matching the class used for sample
		// type 6 in writeAtomSTSD.
		QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, codecSetupTime, null);
	}
}
