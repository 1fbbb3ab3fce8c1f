package com.belvotix.ecomes.server;

import java.io.File;
import java.io.FilenameFilter;

// A class for file's filter.
public class eComesFilenameFilter implements FilenameFilter
{
	String strSuffix;

   // Creates a FilenameFilter
	public eComesFilenameFilter(String strSuffix)
	{
		this.strSuffix = strSuffix;
	}

   // Accept files whose names end with the given suffix.
	public boolean accept(File dir, String path)
	{
		String strName = new File(path).getName();
		int iPos = strName.lastIndexOf(strSuffix);
		boolean bAccept = false;
		if (iPos > 0 && iPos == (strName.length()-strSuffix.length()))
			bAccept = true;
		return bAccept;
    }
}
