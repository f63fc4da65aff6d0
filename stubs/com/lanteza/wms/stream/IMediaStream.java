// Stand-in: the media server's live stream, handed in by the server (the caller of this library).
// Only the two calls the codec setup makes: the codec records in force at a timecode.
package com.lanteza.wms.stream;

public interface IMediaStream
{
	byte[] getAudioCodecConfig(long timecode);

	byte[] getVideoCodecConfig(long timecode);
}
