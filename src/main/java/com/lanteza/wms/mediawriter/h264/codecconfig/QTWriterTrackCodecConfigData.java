/*
 * A sample description holding data type strings. For sample types 3 and 4, getCodecConfigCount
 * counts one description per entry, so an empty list counts none.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public List<String> getDataTypes()
	{
		// The live list, not a copy.
		return dataTypes;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}
}
