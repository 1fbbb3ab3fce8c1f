package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Calendar;

/**********************************************************
 * class com.belvotix.ecomes.server.UsageLogger
 *
 * Writes the session usage log.
 *
 * Actionlog.ini			Log settings, read at initialization.
 * SessionUsage.htm		The usage log written by the server.
 *********************************************************/
public class UsageLogger extends Logger
{
	// Set once the settings have been read.
	static boolean m_bInitialized = false;
	// These parameters have default settings.
	static boolean m_bActionLogEnable = true;
	static long m_lActionLogFileSize = 128;

	// Initialize the directory parameters.
	static String strEClientHtmlPageDir = "";
	static String strLOGDIR = null;
	static String strDefault = null;
	static String str_Default = null;

	// Define the directories.
	final static String LOGDIR = "Logs";
	final static String LOGINIFILE = "Actionlog.ini";
	final static String LOGEXT = ".log";
	final static String INIEXT = ".ini";
	static String _LOGFILE = "_SessionUsage.htm";
	static String LOGFILE = "SessionUsage.htm";

	protected String strFS = System.getProperty("file.separator");

	// Constructor.
	public UsageLogger()
	{
		if (!m_bInitialized)
			init();
	}

	//==========================================================================================
	// Sets up the log directory and reads the action log settings.
	//==========================================================================================
	public void init()
	{
		m_bInitialized = true;
		// Read the ini file contents.
		try {
			strEClientHtmlPageDir = eComesServerServlet.strEClientHtmlPageDir;
			// The log directory sits beside the html page directory.
			int iIndex = strEClientHtmlPageDir.lastIndexOf(strFS, strEClientHtmlPageDir.length()-2);
			strLOGDIR = strEClientHtmlPageDir.substring(0, iIndex+1);
			strLOGDIR = new StringBuffer(strLOGDIR).append(LOGDIR).toString();
			strDefault = new StringBuffer(strLOGDIR).append(strFS).append(LOGFILE).toString();
			str_Default = new StringBuffer(strLOGDIR).append(strFS).append(_LOGFILE).toString();
			// Create a directory to store the session information.
			File fileLOGDIR = new File(strLOGDIR);
			if (!fileLOGDIR.exists())
				fileLOGDIR.mkdir();
			BufferedReader  buffReader = null;
			String strLineBuffer = null;
			// Construct the filename.
			String strFileName = new StringBuffer(strLOGDIR).append(strFS).append(LOGINIFILE).toString();
			File fileSettings = new File(strFileName);
			if (!fileSettings.exists())
				return;
			FileReader fileReader = new FileReader(fileSettings);
			buffReader = new BufferedReader(fileReader);
			// Read each line of the file, then put the useful information into the memory.
			try {
				while ((strLineBuffer = buffReader.readLine()) != null)
				{
					iIndex = strLineBuffer.indexOf("=");
					if (iIndex > 0)
					{
						String strKey = strLineBuffer.substring(0, iIndex);
						String strValue = strLineBuffer.substring(iIndex+1);
						if (strKey == null || strKey.length() <= 0 || strValue == null || strValue.length() <= 0)
						 continue;
						if (strKey.equalsIgnoreCase("ActionLogEnable"))
						{
							iIndex = Integer.parseInt(strValue);
							m_bActionLogEnable = (iIndex==0) ? false : true;
						}
						else if (strKey.equalsIgnoreCase("ActionLogFileSize"))
						{
							m_lActionLogFileSize = Integer.parseInt(strValue);
						}
					}
				}
				// End of reading procedure.
			} finally {
				buffReader.close();
			}
		} catch (Exception e) {
		}
	}
	public void log(Exception ex)
	{
		// Only log when the action flag is set.
		if (!m_bActionLogEnable)
			return;
		log("Exception", ex.getMessage());
	}

	public synchronized void log(String action, String detail)
	{
		// Only log when the action flag is set.
		if (!m_bActionLogEnable)
			return;

		File file = null;
		String strLOGFILE = strDefault;
		file = new File(strLOGFILE);
		// Move the full log to the backup file.
		if (file.exists() && file.length() > m_lActionLogFileSize*1000)
			file.renameTo(new File(str_Default));
			
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(strLOGFILE, true);
	
			Calendar currentTime = Calendar.getInstance();
			currentTime.add(Calendar.HOUR_OF_DAY, -1);
			Integer iYEAR = new Integer(currentTime.get(Calendar.YEAR));
			Integer iMONTH = new Integer(currentTime.get(Calendar.MONTH)+1);
			Integer iDATE = new Integer(currentTime.get(Calendar.DATE));
			Integer iHOUR = new Integer(currentTime.get(Calendar.HOUR_OF_DAY));
			Integer iNEXTHOUR = new Integer(iHOUR.intValue()+1);

			StringBuffer buffer = new StringBuffer(iMONTH.toString()).append("/").append(iDATE.toString()).append("/").append(iYEAR.toString()).append(" ").append(iHOUR.toString()).append(":00 - ").append(iNEXTHOUR.toString()).append(":00");
			// Construct one record.
			String strLINE = "<tr>";
			strLINE = new StringBuffer(strLINE).append("<td width=\"22%\">").append(buffer.toString()).append("</td>").toString();
			strLINE = new StringBuffer(strLINE).append("<td width=\"20%\">").append(action).append("</td>").toString();
			strLINE = new StringBuffer(strLINE).append("<td width=\"58%\">").append(detail).append("</td>").toString();
			strLINE = new StringBuffer(strLINE).append("</tr>\r\n").toString();

			fileWriter.write(strLINE);
			// Close this file.
			if (fileWriter != null)
				fileWriter.close();
		} catch (Exception e) {
		}
	}
	//================================================================================
	// Set the log state
	//================================================================================
	public void setActionLogState(boolean bLogEnable)
	{
		if (m_bActionLogEnable != bLogEnable)
		   m_bActionLogEnable = bLogEnable;
	}
	//================================================================================
	// Set Action log file size.
	//================================================================================
	public void setActionLogSize(long lLogSize)
	{
		m_lActionLogFileSize = lLogSize;
	}
}
