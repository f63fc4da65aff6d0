/*
 * Collects one track's samples and sample tables while a file is written. addSample records each
 * sample in the stts, stsz, ctts and stss tables and buffers its bytes. writeChunk, called through
 * QTWriterContext.flush, writes the buffer as one chunk and records its offset and an stsc entry.
 * Counts from the appended file offset the sample numbers, chunk numbers and durations, so new
 * entries continue the existing tables.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	private QTWriterContext context = null;
	/**
	 * -1 until set; isVideo treats 0 as video.
	 */
	private int trackType = -1;
	private int sampleType = -1;
	/**
	 * Ticks per second for this track's durations and offsets; the AAC and MP3 extraction replace
	 * it with the sample rate.
	 */
	private long timescale = 1000;
	private int width = 0;
	private int height = 0;

	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	/**
	 * 1-based index of the sample description new chunks refer to.
	 */
	private int sampleDescriptionIndex = 1;

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackCTTS ctts = null;

	/**
	 * Sum of the durations added this session.
	 */
	private long sampleDuration = 0;
	/**
	 * Sample bytes since the last chunk, held in memory until writeChunk.
	 */
	private ByteArrayOutputStream pendingData = new ByteArrayOutputStream();
	private int pendingCount = 0;

	/**
	 * Appended file's sample, duration and chunk counts, set by the append path; 0 for a new file.
	 */
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;
	private QTWriterTmpItem trakAtomTmpItem = null;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		this.stts = new QTWriterContextTrackSTTS(context);
		this.stsc = new QTWriterContextTrackSTSC(context);
		this.stsz = new QTWriterContextTrackSTSZ(context);
		this.stco = new QTWriterContextTrackSTCO(context);
		this.stss = new QTWriterContextTrackSTSS(context);
		this.ctts = new QTWriterContextTrackCTTS(context);
	}

	public void addSample(byte[] data, long duration, int compositionOffset, boolean keyFrame)
	{
		// One stts and one ctts entry per sample, each with count 1; runs are not merged here.
		stts.addItem(1, duration);
		stsz.addItem(data.length);
		ctts.addItem(1, compositionOffset);
		// stsz already holds this sample, so the count includes it and stss gets its 1-based
		// number: the first sample of a new file is 1.
		if (keyFrame)
			stss.addItem(getTotalSampleCount());
		sampleDuration += duration;
		pendingData.writeBytes(data);
		pendingCount++;
	}

	// writes the pending samples at out's position as one chunk
	void writeChunk(RandomAccessFile out) throws Exception
	{
		// Nothing pending means no chunk, so no empty stco or stsc entry is made.
		if (pendingCount == 0)
			return;

		// The chunk's first byte, taken before the write.
		stco.addItem(out.getFilePointer());
		// Each chunk adds exactly one stsc entry, so with 12 appended chunks and 2 already written
		// here this chunk is number 15.
		stsc.addItem(appendChunkCount + stsc.getItemCount() + 1, pendingCount, sampleDescriptionIndex);
		out.write(pendingData.toByteArray());
		pendingData.reset();
		pendingCount = 0;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		// Replaces the list itself; sampleDescriptionIndex is not recomputed.
		this.codecConfigs = codecConfigs;
	}

	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean current)
	{
		codecConfigs.add(codecConfig);
		// The index is the count including the new description, for example 2 after adding a
		// second one.
		if (current)
			sampleDescriptionIndex = getCodecConfigCount();
	}

	// the number of sample descriptions writeAtomSTSD writes
	public int getCodecConfigCount()
	{
		int count = 0;
		for (QTWriterTrackCodecConfig codecConfig : codecConfigs)
		{
			// Null entries are skipped and take no index.
			if (codecConfig == null)
				continue;
			// With sample type 3 or 4, a config that is not preformatted must be a
			// QTWriterTrackCodecConfigData, or the cast throws.
			if (!codecConfig.isPreFormatted() && (sampleType == 3 || sampleType == 4))
				count += ((QTWriterTrackCodecConfigData)codecConfig).getDataTypes().size();
			else
				count++;
		}
		return count;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public long getTotalSampleCount()
	{
		// Appended samples plus those recorded this session.
		return appendSampleCount + stsz.getItemCount();
	}

	// what the written stts sums to: the appended samples (their last one stretched to the appended movie's length) and the new ones
	public long getDuration()
	{
		long duration = appendDuration;
		if (context.isAppend() && appendSampleCount > 0 && stts.getAppendBlockCount() > 0)
			duration = Math.max(duration, context.getAppendDuration() * timescale / context.getTimescale());
		return duration + sampleDuration;
	}

	public long getDuration(long toTimescale)
	{
		// Truncates: 1023 ticks at 44100 give 23 at 1000.
		return getDuration() * toTimescale / timescale;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
}
