/*
 * Holds the state that one output file shares across its tracks and sample tables. This covers the
 * output path, an optional scratch file for appended table blocks, the creation time, the movie
 * timescale and the track list. It also keeps what the append path records about the existing
 * file. Tracks read its append duration and timescale to work out their own durations, and flush
 * drives each track's writeChunk in list order.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class QTWriterContext
{
	// seconds from 1904-01-01 to 1970-01-01
	private static final long SECONDS_1904_TO_1970 = 2082844800L;

	private String outPath = null;
	/**
	 * Null for a new file. Sample tables read their appended blocks from it, so it must stay open
	 * until they are no longer read.
	 */
	private RandomAccessFile tmpFile = null;
	/**
	 * getWorkBuffer returns this same array on every call.
	 */
	private byte[] workBuffer = new byte[16];
	/**
	 * Fixed at construction, in seconds since 1904.
	 */
	private long time = System.currentTimeMillis() / 1000 + SECONDS_1904_TO_1970;
	/**
	 * 1000 ticks a second unless setTimescale changes it.
	 */
	private long timescale = 1000;
	/**
	 * Only grows: updateHighestAtomVersion keeps the largest value seen.
	 */
	private int highestAtomVersion = 0;
	/**
	 * Last in, first out: popStartLoc returns the most recent pushStartLoc and throws when none is
	 * left.
	 */
	private Deque<Long> startLocs = new ArrayDeque<Long>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private long mdatLocation = 0;

	private boolean isAppend = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = 0;
	private long moovAppendOffset = 0;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public QTWriterContext(String outPath, RandomAccessFile tmpFile)
	{
		this.outPath = outPath;
		this.tmpFile = tmpFile;
	}

	// writes each track's pending samples at out's position, one chunk a track
	public void flush(RandomAccessFile out)
	{
		// A failed write is logged and stops the loop, so later tracks keep their samples pending;
		// nothing reaches the caller.
		try
		{
			for (QTWriterContextTrack track : tracks)
			{
				track.writeChunk(out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContext.class).error("flush["+outPath+"]: ", e);
		}
	}

	public String getOutPath()
	{
		return outPath;
	}

	public RandomAccessFile getTmpFile()
	{
		return tmpFile;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String getMajorBrand()
	{
		return "isom";
	}

	public int getMajorBrandVersion()
	{
		return 512;
	}

	public String[] getCompatibleBrands()
	{
		// A new array on each call.
		return new String[] {"isom", "iso2", "avc1", "mp41"};
	}

	public long getTime()
	{
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	// the longest track, in the movie timescale
	public long getDuration()
	{
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
		{
			// Each track is converted with truncation: 441344 audio ticks at 44100 become 10007 at
			// 1000, longer than 10000 of video, so the result is 10007.
			duration = Math.max(duration, track.getDuration(timescale));
		}
		return duration;
	}

	public int getNextTrackId()
	{
		// IDs count from 1 in add order; asked before addTrack, this gives the ID the next added
		// track will get.
		return tracks.size() + 1;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		highestAtomVersion = Math.max(highestAtomVersion, version);
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isMoovAboveMDat()
	{
		// True when the appended file's movie atom came before its media data; both offsets start
		// at 0, which gives false until they are set.
		return moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
