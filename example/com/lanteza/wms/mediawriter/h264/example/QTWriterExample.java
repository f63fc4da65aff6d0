/*
 * Command-line driver that builds an MP4 file from synthetic samples, or appends synthetic samples
 * to an existing one. main checks the arguments and dispatches. writeNewFile builds a context with
 * two tracks and takes codec settings from a stub IMediaStream. It then writes the file header,
 * adds samples while flushing a chunk per track every five frames, and finally writes the
 * remaining chunks and the movie atom. appendToFile has QTWriterUtils.loadForAppend rebuild the
 * context from the existing file, using a scratch file beside it, then adds samples to every track
 * and ends the same way.
 */
package com.lanteza.wms.mediawriter.h264.example;

import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

// new FILE N: writes FILE with N video samples (H.264) and the AAC audio samples of the same length
// append FILE N: appends N samples to each track of FILE
public class QTWriterExample
{
	// H.264 decoder configuration record (baseline, one SPS, one PPS) and AAC LC AudioSpecificConfig (44.1 kHz, stereo)
	private static final byte[] AVC_CONFIG = {0x01, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0x00, 0x04, 0x67, 0x42, (byte)0xC0, 0x1E, 0x01, 0x00, 0x02, 0x68, (byte)0xCE};
	private static final byte[] AAC_CONFIG = {0x12, 0x10};

	public static void main(String[] args) throws Exception
	{
		if (args.length != 3 || !(args[0].equals("new") || args[0].equals("append")))
		{
			System.out.println("usage: new FILE N | append FILE N");
			return;
		}

		// A non-numeric N throws NumberFormatException out of main; zero or a negative N writes or
		// appends no samples.
		int count = Integer.parseInt(args[2]);
		if (args[0].equals("new"))
			writeNewFile(args[1], count);
		else
			appendToFile(args[1], count);
	}

	public static void writeNewFile(String path, int count) throws Exception
	{
		try (RandomAccessFile out = new RandomAccessFile(path, "rw"))
		{
			// Mode rw does not truncate, so this empties any existing file before writing starts
			// at byte 0.
			out.setLength(0);
			// Null scratch file; only the append path passes one for its appended table blocks.
			QTWriterContext context = new QTWriterContext(path, null);
			QTWriterContextTrack video = new QTWriterContextTrack(context, 0);
			// Width and height must be set before the H.264 extraction below, which copies them
			// into the sample description at that moment.
			video.setWidth(640);
			video.setHeight(360);
			QTWriterContextTrack audio = new QTWriterContextTrack(context, 1);
			// List order is the order in which flush writes each track's chunk, so every
			// interleave step puts video before audio.
			context.addTrack(video);
			context.addTrack(audio);

			// the server's part: the codec records in force
			IMediaStream stream = new IMediaStream()
			{
				public byte[] getAudioCodecConfig(long timecode)
				{
					return AAC_CONFIG;
				}

				public byte[] getVideoCodecConfig(long timecode)
				{
					return AVC_CONFIG;
				}
			};
			QTWriterUtils.extractH264CodecInfoFromStream(stream, video, 0);
			// The audio loop below reads audio.getTimescale(), so the codec extraction must come
			// first.
			QTWriterUtils.extractAACCodecInfoFromStream(stream, audio, 0);

			// context.flush writes at out's current position, so the header must already be in
			// place.
			QTWriterUtils.writeNewFileHeader(out, context);
			long audioTime = 0;
			for (int i = 0; i < count; i++)
			{
				// 25 frames a second, a key frame every 10
				video.addSample(sample(i, 500 + i), 40, (i % 3) * 40, i % 10 == 0);
				// AAC frames of 1024 samples up to the video's time
				while (audioTime * 1000 < (i + 1) * 40L * audio.getTimescale())
				{
					// Runs while the audio's end, in seconds, is before the end of video frame i.
					// With timescale 44100, frame 0 ends at 40 * 44100 / 1000 = 1764 ticks, so
					// frames at 0 and 1024 are added and audioTime stops at 2048.
					audio.addSample(sample(i, 200), 1024, 0, true);
					audioTime += 1024;
				}
				// At i = 4, 9, ... each track's pending samples become one chunk, so about 200 ms
				// of video and then the matching audio are interleaved.
				if (i % 5 == 4)
					context.flush(out);
			}
			// Writes whatever is still pending after the last full group of five, then the movie
			// atom, which needs the final tables.
			QTWriterUtils.flush(out, null, context);
			QTWriterUtils.writeMOOVAtom(out, context);
			print(context, out.length());
		}
	}

	public static void appendToFile(String path, int count) throws Exception
	{
		// Checked before opening, because RandomAccessFile in rw mode would otherwise create an
		// empty file.
		if (!new File(path).isFile())
		{
			System.out.println("no such file: " + path);
			return;
		}

		// The finally below deletes the scratch file whether the append succeeds, is refused or
		// throws.
		File tmpFile = new File(path + ".tmp");
		try (RandomAccessFile file = new RandomAccessFile(path, "rw"); RandomAccessFile tmp = new RandomAccessFile(tmpFile, "rw"))
		{
			// Clears what an earlier run may have left, since rw mode does not truncate.
			tmp.setLength(0);
			QTWriterContext context = new QTWriterContext(path, tmp);
			// Loads the existing file into the context and its tracks; on false the method returns
			// and the finally still removes the scratch file.
			if (!QTWriterUtils.loadForAppend(file, tmp, context))
			{
				System.out.println("refused: " + path + " has no media data and movie atoms this reader takes");
				return;
			}

			for (QTWriterContextTrack track : context.getTracks())
			{
				for (int i = 0; i < count; i++)
				{
					// Each sample lasts timescale / 25 ticks, 1/25 s (for example 1764 at 44100).
					// Every tenth sample is marked a sync sample in every track, audio included.
					track.addSample(sample(i, 100 + i), track.getTimescale() / 25, 0, i % 10 == 0);
				}
			}
			QTWriterUtils.flush(file, tmp, context);
			QTWriterUtils.writeMOOVAtom(file, context);
			print(context, file.length());
		}
		finally
		{
			tmpFile.delete();
		}
	}

	/**
	 * Fills size bytes with the low byte of index, so a sample's content shows which index made
	 * it.
	 */
	private static byte[] sample(int index, int size)
	{
		byte[] data = new byte[size];
		Arrays.fill(data, (byte)index);
		return data;
	}

	private static void print(QTWriterContext context, long fileSize)
	{
		for (QTWriterContextTrack track : context.getTracks())
		{
			System.out.println("track type " + track.getTrackType() + ", sample type " + track.getSampleType() + ", timescale " + track.getTimescale() + ": " + track.getTotalSampleCount() + " samples");
		}
		System.out.println("file size: " + fileSize + " bytes");
	}
}
