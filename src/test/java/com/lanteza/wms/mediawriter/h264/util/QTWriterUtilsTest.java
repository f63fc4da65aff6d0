/*
 * Tests QTWriterUtils by writing or appending a real movie file and parsing the bytes back with
 * small atom walkers: atoms steps through siblings by their size fields, kids descends past a
 * header and any fixed fields, and mdia, stbl and table pick boxes and entry lists by position.
 * The new-file test drives a context through header, sample adds, chunk flushes, a final flush and
 * the movie atom, in that order. The append test builds a whole old file with the same atom
 * builders, reloads it and adds samples. The codec tests check what each extract call sets on a
 * bare track.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QTWriterUtilsTest
{
	/**
	 * AVC goes in as the video record and is expected back unchanged inside the written
	 * description; ASC goes in as the audio record, and the new-file test expects a 44100
	 * timescale from it.
	 */
	static final byte[] AVC = {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 2, 0x67, 0x42};
	static final byte[] ASC = {0x12, 0x10};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both getters ignore the timecode and return the given arrays, null included, which is how
	 * the tests feed a missing record.
	 */
	static IMediaStream stream(byte[] audio, byte[] video)
	{
		return new IMediaStream()
		{
			public byte[] getAudioCodecConfig(long timecode)
			{
				return audio;
			}

			public byte[] getVideoCodecConfig(long timecode)
			{
				return video;
			}
		};
	}

	/**
	 * Only the low byte of value is stored, so each sample's bytes name the sample; the values
	 * used here stay below 256.
	 */
	static byte[] fill(int value, int size)
	{
		byte[] data = new byte[size];
		Arrays.fill(data, (byte)value);
		return data;
	}

	/**
	 * Narrows to int, which holds for every size and table entry in these files.
	 */
	static int u32(byte[] d, int offset)
	{
		return (int)BufferUtils.byteArrayToLong(d, offset, 4);
	}

	// the atoms in [start, end), each {offset, size}
	static List<int[]> atoms(byte[] d, int start, int end)
	{
		List<int[]> atoms = new ArrayList<int[]>();
		// Each atom's first four bytes are its full size, header included, so adding it to pos
		// lands on the next sibling; the walk stops once pos reaches end.
		for (int pos = start; pos < end; pos += u32(d, pos))
			atoms.add(new int[] {pos, u32(d, pos)});
		return atoms;
	}

	static List<int[]> kids(byte[] d, int[] atom, int skip)
	{
		// Children start after the parent's 8 size and type bytes plus skip bytes of its own
		// fields, e.g. 8 for stsd's version, flags and count, or 8 + 70 for a video description,
		// and end where the parent ends.
		return atoms(d, atom[0] + 8 + skip, atom[0] + atom[1]);
	}

	// mdhd, hdlr, minf of a trak
	static List<int[]> mdia(byte[] d, int[] trak)
	{
		// Assumes trak child 0 is tkhd and child 1 the media atom, whose children are returned.
		return kids(d, kids(d, trak, 0).get(1), 0);
	}

	// stsd, stts, [ctts], stsc, stsz, co64, [stss] of a trak
	static List<int[]> stbl(byte[] d, int[] trak)
	{
		// Takes the sample table as minf's third child, so this fits traks as the writer lays them
		// out, not the single-child minf that trak() builds.
		int[] minf = mdia(d, trak).get(2);
		return kids(d, kids(d, minf, 0).get(2), 0);
	}

	static long[] table(byte[] d, int[] atom, int countAt, int fieldSize, int fields)
	{
		// countAt is where the entry count sits in the atom: 12 after header and version/flags, 16
		// for stsz, whose fixed sample size comes first. Example: an stts with count 6 and fields
		// 2 gives 12 values, each fieldSize bytes from countAt + 4 on.
		long[] values = new long[u32(d, atom[0] + countAt) * fields];
		for (int i = 0; i < values.length; i++)
			values[i] = BufferUtils.byteArrayToLong(d, atom[0] + countAt + 4 + i * fieldSize, fieldSize);
		return values;
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	static byte[] atom(String type, byte[]... parts)
	{
		byte[] body = concat(parts);
		// The size word counts the 8 header bytes too; type must yield four bytes for the body to
		// line up.
		return concat(BufferUtils.intToByteArray(8 + body.length), type.getBytes(), body);
	}

	static byte[] u32s(long... values)
	{
		byte[] buf = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.longToByteArray(values[i], buf, i * 4, 4);
		return buf;
	}

	@Test
	public void writeNewFileWritesSamplesInChunksAndTheirTables() throws Exception
	{
		File file = folder.newFile();
		// A null second argument means no temp file; the final QTWriterUtils.flush is handed null
		// for it as well.
		QTWriterContext context = new QTWriterContext(file.getPath(), null);
		QTWriterContextTrack audio = new QTWriterContextTrack(context, 1);
		QTWriterContextTrack video = new QTWriterContextTrack(context, 0);
		video.setWidth(320);
		video.setHeight(240);
		context.addTrack(audio);
		context.addTrack(video);
		// This type-2 track never gets samples, and moov is expected to hold only three children,
		// with video at index 1 and audio at 2, although audio was added first.
		context.addTrack(new QTWriterContextTrack(context, 2));
		QTWriterUtils.extractH264CodecInfoFromStream(stream(ASC, AVC), video, 0);
		QTWriterUtils.extractAACCodecInfoFromStream(stream(ASC, AVC), audio, 0);

		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			QTWriterUtils.writeNewFileHeader(out, context);
			// Video sample i is i + 1 repeated 10 + i times, sync on rounds 0 and 3, composition
			// offset 80 on round 2. The flushes after rounds 2 and 4 and after the loop cut both
			// tracks into chunks of 3, 2 and 1.
			for (int i = 0; i < 6; i++)
			{
				video.addSample(fill(i + 1, 10 + i), 40, i == 2 ? 80 : 0, i % 3 == 0);
				audio.addSample(fill(101 + i, 5), 1024, 0, true);
				if (i == 2 || i == 4)
					context.flush(out);
			}
			context.flush(out);
			// The final flush comes after the context flush and before writeMOOVAtom, the order
			// both writing tests keep.
			QTWriterUtils.flush(out, null, context);
			QTWriterUtils.writeMOOVAtom(out, context);
		}

		byte[] d = Files.readAllBytes(file.toPath());
		List<int[]> top = atoms(d, 0, d.length);
		assertEquals(4, top.size());
		// mdat holds exactly the samples: video sizes 10 to 15 sum to 75, six 5-byte audio samples
		// make 30.
		assertEquals(8 + 75 + 30, top.get(2)[1]);
		List<int[]> moov = kids(d, top.get(3), 0);
		assertEquals(3, moov.size());

		// video first: tkhd dimensions, mdhd timescale and duration, the record in its description
		int[] tkhd = kids(d, moov.get(1), 0).get(0);
		// Width and height are 16.16 fixed point, 76 and 80 bytes into tkhd's body.
		assertEquals(320 << 16, u32(d, tkhd[0] + 8 + 76));
		assertEquals(240 << 16, u32(d, tkhd[0] + 8 + 80));
		int[] mdhd = mdia(d, moov.get(1)).get(0);
		// Timescale sits 20 bytes in, after header, version/flags and two time fields; duration
		// 240 is six samples of 40.
		assertEquals(1000, u32(d, mdhd[0] + 20));
		assertEquals(240, u32(d, mdhd[0] + 24));
		List<int[]> stbl = stbl(d, moov.get(1));
		assertEquals(7, stbl.size());
		int[] avcC = kids(d, kids(d, stbl.get(0), 8).get(0), 8 + 70).get(0);
		assertArrayEquals(AVC, Arrays.copyOfRange(d, avcC[0] + 8, avcC[0] + avcC[1]));
		// Every added sample gets its own entry of count 1, not one merged run.
		assertArrayEquals(new long[] {1, 40, 1, 40, 1, 40, 1, 40, 1, 40, 1, 40}, table(d, stbl.get(1), 12, 4, 2));
		assertArrayEquals(new long[] {1, 0, 1, 0, 1, 80, 1, 0, 1, 0, 1, 0}, table(d, stbl.get(2), 12, 4, 2));
		// Entries are (first chunk, samples per chunk, description index): chunk 1 holds 3, chunk
		// 2 holds 2, chunk 3 holds 1.
		assertArrayEquals(new long[] {1, 3, 1, 2, 2, 1, 3, 1, 1}, table(d, stbl.get(3), 12, 4, 3));
		assertArrayEquals(new long[] {10, 11, 12, 13, 14, 15}, table(d, stbl.get(4), 16, 4, 1));
		// Sync samples are numbered from 1, so rounds 0 and 3 give 1 and 4.
		assertArrayEquals(new long[] {1, 4}, table(d, stbl.get(6), 12, 4, 1));
		assertSamples(d, stbl.get(5), new long[] {3, 2, 1}, 1, 10, 1);

		// audio: its timescale from the AudioSpecificConfig, no ctts with all offsets zero, one size for all six samples
		mdhd = mdia(d, moov.get(2)).get(0);
		assertEquals(44100, u32(d, mdhd[0] + 20));
		stbl = stbl(d, moov.get(2));
		// Five atoms, stsd, stts, stsc, stsz and co64, so the all-sync audio gets no stss either.
		assertEquals(5, stbl.size());
		// With all sizes equal, stsz holds version/flags 0, fixed size 5 and count 6, and no
		// per-sample table.
		assertArrayEquals(u32s(0, 5, 6), Arrays.copyOfRange(d, stbl.get(3)[0] + 8, stbl.get(3)[0] + stbl.get(3)[1]));
		assertSamples(d, stbl.get(4), new long[] {3, 2, 1}, 101, 5, 0);
	}

	// each chunk's offset points at its samples, filled with first, first+1, ...
	static void assertSamples(byte[] d, int[] co64, long[] samplesPerChunk, int first, int size, int sizeStep)
	{
		// Samples sit back to back inside a chunk; sample k, counted across chunks, has size + k *
		// sizeStep bytes, all equal to first + k.
		long[] offsets = table(d, co64, 12, 8, 1);
		assertEquals(samplesPerChunk.length, offsets.length);
		int sample = 0;
		for (int c = 0; c < offsets.length; c++)
		{
			int pos = (int)offsets[c];
			for (int s = 0; s < samplesPerChunk[c]; s++, sample++)
			{
				int sampleSize = size + sample * sizeStep;
				assertArrayEquals(fill(first + sample, sampleSize), Arrays.copyOfRange(d, pos, pos + sampleSize));
				pos += sampleSize;
			}
		}
	}

	@Test
	public void codecSetupGivesTheTrackItsDescriptionSampleTypeAndTimescale()
	{
		QTWriterContext context = new QTWriterContext("codecs", null);
		QTWriterContextTrack aac = new QTWriterContextTrack(context, 1);
		QTWriterUtils.extractAACCodecInfoFromStream(stream(new byte[] {0x11, (byte)0x88}, null), aac, 0);
		assertEquals(1, aac.getSampleType());
		assertEquals(48000, aac.getTimescale());
		QTWriterCodecConfigAAC aacConfig = (QTWriterCodecConfigAAC)aac.getCodecConfigs().get(0);
		// Two zero words, channel count 1 in the high half and sample size 16 in the low half, a
		// zero word, then the rate 48000 as 16.16 fixed point.
		assertArrayEquals(u32s(0, 0, (1 << 16) | 16, 0, 48000L << 16), aacConfig.getBytes());
		byte[] esds = aacConfig.getESDSData(2);
		// The argument 2 appears as the two bytes at 6 and 7; the tail ends with the record 0x11
		// 0x88 after a length byte of 2.
		assertArrayEquals(new byte[] {0, 2, 0, 4, 17, 0x40}, Arrays.copyOfRange(esds, 6, 12));
		assertArrayEquals(new byte[] {5, 2, 0x11, (byte)0x88, 6, 1, 2}, Arrays.copyOfRange(esds, esds.length - 7, esds.length));

		QTWriterContextTrack h264 = new QTWriterContextTrack(context, 0);
		QTWriterContextTrack h265 = new QTWriterContextTrack(context, 0);
		QTWriterUtils.extractH264CodecInfoFromStream(stream(null, AVC), h264, 0);
		// The same record feeds both calls; only the sample type, 0 against 6, tells them apart,
		// and the H.265 config gives the record back unchanged.
		QTWriterUtils.extractH265CodecInfoFromStream(stream(null, AVC), h265, 0);
		assertEquals(0, h264.getSampleType());
		assertEquals(6, h265.getSampleType());
		assertArrayEquals(AVC, ((QTWriterCodecConfigH264)h265.getCodecConfigs().get(0)).getH265CodecConfig());
		assertEquals(1000, h265.getTimescale());

		// MPEG-1 44.1 kHz joint stereo, MPEG-2 24 kHz mono
		int[][] frames = {{0xFF, 0xFB, 0x90, 0x64, 44100, 2}, {0xFF, 0xF3, 0x94, 0xC4, 24000, 1}};
		for (int[] frame : frames)
		{
			QTWriterContextTrack mp3 = new QTWriterContextTrack(context, 1);
			// Only a four-byte frame header is passed; the timescale becomes the sample rate and
			// the channel count lands in the third word.
			QTWriterUtils.extractMP3CodecInfoFromPacket(new byte[] {(byte)frame[0], (byte)frame[1], (byte)frame[2], (byte)frame[3]}, mp3);
			assertEquals(2, mp3.getSampleType());
			assertEquals(frame[4], mp3.getTimescale());
			assertArrayEquals(u32s(0, 0, (frame[5] << 16) | 16, 0, (long)frame[4] << 16), mp3.getCodecConfigs().get(0).getBytes());
		}
	}

	@Test
	public void codecSetupAddsNothingWithoutARecordOrFrameSync()
	{
		QTWriterContext context = new QTWriterContext("codecs", null);
		QTWriterContextTrack track = new QTWriterContextTrack(context, 1);
		// Each call lacks its input: no audio record, no video record, and a packet whose first
		// byte is not 0xFF.
		QTWriterUtils.extractAACCodecInfoFromStream(stream(null, AVC), track, 0);
		QTWriterUtils.extractH264CodecInfoFromStream(stream(ASC, null), track, 0);
		QTWriterUtils.extractMP3CodecInfoFromPacket(new byte[] {0x49, 0x44, 0x33, 0x04}, track);
		// The track keeps its defaults, timescale 1000 included, although it is an audio track.
		assertEquals(0, track.getCodecConfigCount());
		assertEquals(-1, track.getSampleType());
		assertEquals(1000, track.getTimescale());
	}

	// a trak the append reader takes: its atom types come from the very calls its branches compare with
	static byte[] trak(int width, long timescale, long duration, String handler, byte[]... stbl)
	{
		// tkhd's body is 76 zero bytes, then width twice as 16.16 fixed point, so height always
		// equals width here.
		byte[] tkhd = atom(JSON.indexOf("", 83 + 113), new byte[76], u32s(width << 16, width << 16));
		// Timescale and duration land 20 and 24 bytes into mdhd, where the readers above look.
		byte[] mdhd = atom(JSON.indexOf("", 39 * 17), u32s(0, 0, 0, timescale, duration, 0));
		byte[] hdlr = atom(JSON.indexOf("", 81 + 78), u32s(0, 0), handler.getBytes(), u32s(0, 0, 0));
		// minf wraps a single atom that holds the given sample-table atoms directly.
		byte[] minf = atom(Base64.split(704 / 194, ""), atom(Base64.split(54 - 1, ""), stbl));
		return atom(Base64.split(15 * 39, ""), tkhd, atom(JSON.indexOf("", 350 / 79), mdhd, hdlr, minf));
	}

	static byte[] stsd(byte[]... descriptions)
	{
		return atom(Base64.split(95 - 60, ""), u32s(0, descriptions.length), concat(descriptions));
	}

	static byte[] stts(long... counts)
	{
		// counts holds (sample count, delta) pairs, so the entry count is half its length.
		return atom(Base64.split(-58 - -56, ""), u32s(0, counts.length / 2), u32s(counts));
	}

	static byte[] stsc(long samplesPerChunk)
	{
		// A single entry: from chunk 1 on, samplesPerChunk samples per chunk, description 1.
		return atom(JSON.indexOf("", 686 / 202), u32s(0, 1, 1, samplesPerChunk, 1));
	}

	static byte[] stco(long... offsets)
	{
		return atom(Base64.split(41 * 51, ""), u32s(0, offsets.length), u32s(offsets));
	}

	static byte[] stsz(long fixedSize, long... sizes)
	{
		return atom(Base64.split(29 * 41, ""), u32s(0, fixedSize, sizes.length), u32s(sizes));
	}

	static byte[] description(String type, int index, byte[]... fields)
	{
		// Six zero bytes and a two-byte data reference index come before the fields, the 8 bytes
		// that kids skips.
		return atom(type, new byte[6], BufferUtils.intToByteArray(index, 2), concat(fields));
	}

	/**
	 * The two H.264 descriptions differ only in index and filler, 1 against 2, so the append test
	 * can tell them apart in order; the audio one carries ASC in its child atom.
	 */
	static final byte[][] OLD_DESCRIPTIONS = {
		description(Base64.split(199 / 35, ""), 1, fill(1, 70), atom(JSON.indexOf("", 86 + 52), AVC)),
		description(Base64.split(199 / 35, ""), 2, fill(2, 70), atom(JSON.indexOf("", 86 + 52), AVC)),
		description(Base64.split(-18 - 14, ""), 1, u32s(0, 0, (2 << 16) | 16, 0, 44100L << 16), atom(Base64.split(17 * 55, ""),
			new byte[] {0, 0, 0, 0, 3, 25, 0, 2, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, 0x12, 0x10, 6, 1, 2})),
		description(Base64.split(53 * 3, ""), 1),
		description(Base64.split(1, ""), 1, fill(9, 10))};

	// mdat of 128 bytes, then moov: video (stss, ctts, a 32-bit stco, two H.264 descriptions), audio (AAC, one fixed sample size),
	// data, and a data track whose description is of no known kind
	static byte[] appendableFile(boolean mdat, boolean moov)
	{
		// Old chunk offsets tile the 128-byte mdat body: video at 8 and 29 (21 then 25 bytes),
		// audio at 54 and 89 (five 7-byte samples each), data at 124 (3 + 4), the last track at
		// 131 (5), ending at 136.
		byte[] video = trak(320, 1000, 1000, Base64.split(25 * 39, ""), stsd(OLD_DESCRIPTIONS[0], OLD_DESCRIPTIONS[1]), stts(4, 250),
			atom(Base64.split(-33 - 36, ""), u32s(0, 2, 2, 0, 2, 250)), stsc(2), stsz(0, 10, 11, 12, 13), stco(8, 29), atom(Base64.split(63 - 6, ""), u32s(0, 1, 1)));
		// Audio lasts 10240 ticks, ten samples of 1024, short of the one-second movie; its stsz
		// gives fixed size 7 for 10 samples with no table, and it has no ctts or stss.
		byte[] audio = trak(0, 44100, 10240, JSON.indexOf("", 61 * 55), stsd(OLD_DESCRIPTIONS[2]), stts(10, 1024), stsc(5), atom(Base64.split(29 * 41, ""), u32s(0, 7, 10)), stco(54, 89));
		byte[] data = trak(0, 1000, 1000, Base64.split(113 + 33, ""), stsd(OLD_DESCRIPTIONS[3]), stts(2, 500), stsc(2), stsz(0, 3, 4), stco(124));
		byte[] unknown = trak(0, 1000, 1000, Base64.split(113 + 33, ""), stsd(OLD_DESCRIPTIONS[4]), stts(1, 1000), stsc(1), stsz(0, 5), stco(131));
		// Timescale 1000 and duration 1000 sit 20 and 24 bytes in, followed by 80 zero bytes.
		byte[] mvhd = atom(JSON.indexOf("", 40 - 38), u32s(0, 0, 0, 1000, 1000), new byte[80]);
		return concat(mdat ? atom(Base64.split(63 * 61, ""), new byte[128]) : new byte[0],
			moov ? atom(JSON.indexOf("", -24 - -13), mvhd, video, audio, data, unknown) : new byte[0]);
	}

	@Test
	public void appendWritesOldAndNewSamplesInOneMovieAtom() throws Exception
	{
		File file = folder.newFile();
		Files.write(file.toPath(), appendableFile(true, true));
		try (RandomAccessFile in = new RandomAccessFile(file, "rw"); RandomAccessFile tmp = new RandomAccessFile(folder.newFile(), "rw"))
		{
			QTWriterContext context = new QTWriterContext(file.getPath(), tmp);
			assertTrue(QTWriterUtils.loadForAppend(in, tmp, context));
			// Loading keeps mdat and cuts the file to its 136 bytes, dropping the old moov.
			assertEquals(136, in.length());
			List<QTWriterContextTrack> tracks = context.getTracks();
			// Per track: track type, sample type, timescale, old sample count, config count; the
			// description of no known kind still counts as a config but leaves sample type -1.
			long[][] expected = {{0, 0, 1000, 4, 2}, {1, 1, 44100, 10, 1}, {2, 3, 1000, 2, 1}, {2, -1, 1000, 1, 1}};
			long[] durations = {40, 1024, 100, 100};
			for (int t = 0; t < 4; t++)
			{
				QTWriterContextTrack track = tracks.get(t);
				assertArrayEquals(expected[t], new long[] {track.getTrackType(), track.getSampleType(), track.getTimescale(), track.getAppendSampleCount(), track.getCodecConfigCount()});
				for (int i = 0; i < 2; i++)
					track.addSample(fill(50 + 10 * t + i, t == 1 ? 7 : 20 + i), durations[t], t < 2 ? i * 40 : 0, i == 0);
			}
			assertEquals(320, tracks.get(0).getWidth());
			QTWriterUtils.flush(in, tmp, context);
			QTWriterUtils.writeMOOVAtom(in, context);
		}

		byte[] d = Files.readAllBytes(file.toPath());
		List<int[]> top = atoms(d, 0, d.length);
		assertEquals(2, top.size());
		// 273 = 136 plus 41 new bytes each for video, data and the last track and 14 for audio.
		assertEquals(273, top.get(0)[1]);
		assertArrayEquals(fill(50, 20), Arrays.copyOfRange(d, 136, 156));
		List<int[]> moov = kids(d, top.get(1), 0);
		// 1200 is the longest track: the data tracks' 1000 plus two samples of 100.
		assertEquals(1200, u32(d, moov.get(0)[0] + 24));
		int[] stts = {12, 4, 2}, stsc = {12, 4, 3}, stsz = {16, 4, 1}, co64 = {12, 8, 1}, stss = {12, 4, 1};
		int[][][] layouts = {{stts, stts, stsc, stsz, co64, stss}, {stts, stts, stsc, stsz, co64}, {stts, stsc, stsz, co64}, {stts, stsc, stsz, co64}};
		// Old entries stay and new ones follow with count 1. Audio's last old delta grows by 33860
		// so its ten old samples span 44100, one second like the movie; it gains ten zero ctts
		// entries and twelve per-sample sizes of 7. New chunks follow each other: 136, then 177
		// after 41 video bytes, 191, 232.
		long[][][] tables = {
			{{4, 250, 1, 40, 1, 40}, {2, 0, 2, 250, 1, 0, 1, 40}, {1, 2, 1, 3, 2, 1}, {10, 11, 12, 13, 20, 21}, {8, 29, 136}, {1, 5}},
			{{9, 1024, 1, 1024 + 33860, 1, 1024, 1, 1024}, {10, 0, 1, 0, 1, 40}, {1, 5, 1, 3, 2, 1}, {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, {54, 89, 177}},
			{{2, 500, 1, 100, 1, 100}, {1, 2, 1, 2, 2, 1}, {3, 4, 20, 21}, {124, 191}},
			{{1, 1000, 1, 100, 1, 100}, {1, 1, 1, 2, 2, 1}, {5, 20, 21}, {131, 232}}};
		int description = 0;
		for (int t = 0; t < 4; t++)
		{
			List<int[]> stbl = stbl(d, moov.get(t + 1));
			// The extra atom is stsd at index 0, hence the tables start at index 1.
			assertEquals(tables[t].length + 1, stbl.size());
			for (int a = 0; a < tables[t].length; a++)
			{
				int[] layout = layouts[t][a];
				assertArrayEquals("track " + t + " table " + a, tables[t][a], table(d, stbl.get(a + 1), layout[0], layout[1], layout[2]));
			}
			// every old description comes back: typed ones rebuilt, the unknown one as it was
			for (int[] sd : kids(d, stbl.get(0), 8))
			{
				byte[] old = OLD_DESCRIPTIONS[description++];
				byte[] now = Arrays.copyOfRange(d, sd[0], sd[0] + sd[1]);
				// Typed descriptions are compared from byte 8 on, past size and type; the last
				// track's must match whole.
				assertArrayEquals(t == 3 ? old : Arrays.copyOfRange(old, 8, old.length), t == 3 ? now : Arrays.copyOfRange(now, 8, now.length));
			}
		}
		assertEquals(5, description);
		int[] mdhd = mdia(d, moov.get(2)).get(0);
		// 44100 for the stretched old samples plus two new ones of 1024.
		assertEquals(44100 + 2048, u32(d, mdhd[0] + 24));
	}

	@Test
	public void loadForAppendRefusesAFileWithoutMediaDataThenMovieAtom() throws Exception
	{
		byte[] mdat = appendableFile(true, false);
		byte[] moov = appendableFile(false, true);
		// Empty, mdat only, moov only, and moov before mdat each give false and leave the file
		// bytes as they were.
		for (byte[] content : new byte[][] {new byte[0], mdat, moov, concat(moov, mdat)})
		{
			File file = folder.newFile();
			Files.write(file.toPath(), content);
			try (RandomAccessFile in = new RandomAccessFile(file, "rw"); RandomAccessFile tmp = new RandomAccessFile(folder.newFile(), "rw"))
			{
				assertFalse(QTWriterUtils.loadForAppend(in, tmp, new QTWriterContext(file.getPath(), tmp)));
			}
			assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		}
	}
}
