package com.belvotix.ecomes.server;

import java.io.File;
import java.io.FilenameFilter;

// A class for file's filter.
public class eComesFilenameFilter implements FilenameFilter
{
	String afn;

   // Creates a FilenameFilter
	public eComesFilenameFilter(String afn)
	{
		this.afn = afn;
	}

   // Accept files whose names end with the given suffix.
	public boolean accept(File dir, String path)
	{
		String strFILE = new File(path).getName();
		int ioK = strFILE.lastIndexOf(afn);
		boolean oK = false;
		if (ioK > 0 && ioK == (strFILE.length()-afn.length()))
			oK = true;
		return oK;
    }
}
