/*
 * Appends action log rows as HTML table lines to Default.log in the Logs directory and renames the
 * file to _Default.log when it grows past a size limit. All settings and paths are static, so
 * every instance shares them. The first constructor call loads them through init, and LogManager
 * calls init again after saving the ini file. The log methods do nothing while logging is
 * disabled, and write failures are swallowed.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;

public class Logger
{

	//====================================================
	// Static Variables
	//====================================================
	static boolean m_bInitialized = false;
	static boolean m_bActionLogEnable = true;
	/**
	 * The limit is in thousands of bytes; log compares the file length with this value times 1000,
	 * so 128 means 128000 bytes.
	 */
	static long m_lActionLogFileSize = 128;
	static String strEClientHtmlPageDir="";
	static String strLOGDIR=null;
	static String strDefault = null;
	static String str_Default = null;

	//====================================================
	// Static Constants
	//====================================================
	static final String LOGDIR="Logs";
	static final String LOGINIFILE = "Actionlog.ini";
	static final String LOGEXT=".log";
	static final String INIEXT=".ini"; 
	static String _LOGFILE="_Default.log";
	static String LOGFILE="Default.log";

	//====================================================
	// Protected property
	//====================================================
	protected String strFS=System.getProperty("file.separator");

	//====================================================
	// Constructor
	//====================================================
	public Logger()
	{
		if (!m_bInitialized) {
			init();
		}
	}

	//====================================================
	public void init()
	{
		// Set before any work, so a failing init is not retried by later constructors.
		m_bInitialized = true;
               	try {
			String strTmp;
               		strEClientHtmlPageDir=eComesServerServlet.strEClientHtmlPageDir;
	               	// Same Logs directory rule as LogManager: the parent of the HTML page
	               	// directory plus Logs.
	               	int iPos=strEClientHtmlPageDir.lastIndexOf(strFS,strEClientHtmlPageDir.length()-2);
	               	strLOGDIR=strEClientHtmlPageDir.substring(0,iPos+1);
               		strLOGDIR=strLOGDIR+LOGDIR;
               		strDefault = strLOGDIR+strFS+LOGFILE;
               		str_Default = strLOGDIR+strFS+_LOGFILE;
	
			File f = new File( strLOGDIR );
        	        if (!f.exists()){
                        	f.mkdir();
			}
               
               		BufferedReader fin = null;
               		String strInFile = strLOGDIR+strFS + LOGINIFILE;
               		f = new File(strInFile);
               		// Without an ini file the previous settings stay, which are the defaults on
               		// the first run.
               		if (!f.exists())
               			return;

               		FileReader rFile = new FileReader(f);
               		fin = new BufferedReader(rFile);
               
               
               		String sTmp = null, strParmName= null;
			iPos = -1;

               		try {
	               		while ((sTmp=fin.readLine())!=null)
	               		{
	                       		iPos=sTmp.indexOf("=");
	
	                       		// Lines without = or starting with = are skipped; the text after
	                       		// the first = is the value, so ActionLogFileSize=256 sets a
	                       		// 256000-byte limit.
	                       		if(iPos > 0)
	                       		{
	                               		strParmName=sTmp.substring(0,iPos);
	                               		strTmp = sTmp.substring(iPos+1);
						if(strParmName==null || strParmName.length() <=0)
							continue;
	                               		if(strTmp==null || strTmp.length() <=0)
							continue;
	
	                               		if (strParmName.equalsIgnoreCase("ActionLogEnable")){
	                                       		// Any nonzero integer enables logging. A non-numeric
	                                       		// value throws and ends the read, and the settings
	                                       		// parsed so far are kept because the outer catch
	                                       		// ignores the error.
	                                       		m_bActionLogEnable = (Integer.parseInt(strTmp) != 0);
						} else if (strParmName.equalsIgnoreCase("ActionLogFileSize")){
							m_lActionLogFileSize = Integer.parseInt(strTmp);
						}
	        	       		}
	                	}
               		} finally {
	               		fin.close();
               		}
		} catch (Exception e) {
		}
	}


	//====================================================
	// Log Exception
	//====================================================
	public void log(Exception e)
	{
		if (!m_bActionLogEnable)
			return;

		log("Exception", e.getMessage());
	}

	//====================================================
	// Log Messages
	//====================================================
	public synchronized void log(String strMessage, String strDetail)
	{
		// Calls are serialised only per instance, though all instances write the same files;
		// disabled logging returns before any file is touched.
		if (!m_bActionLogEnable)
			return;

		FileWriter bw_out = null;
		String strFileName = strDefault;

		File f = new File(strFileName);
                // The oversized file is renamed to the rollover name before this row is appended,
                // so the row starts a fresh Default.log.
                if (f.exists() && f.length() > m_lActionLogFileSize * 1000L) {
                        f.renameTo(new File(str_Default));
                }

		try {
			bw_out = new FileWriter(strFileName, true);

			Date todaysdate = Calendar.getInstance().getTime();
			String strTimeStamp = todaysdate.toLocaleString();
			String strLine = "<tr>";

			strLine += "<td width=\"22%\">" + strTimeStamp + "</td>";

			// An empty message or detail becomes &nbsp; so the cell still renders; a null one
			// throws inside the try and the row is silently dropped.
			if (strMessage.length() > 0)
				strLine += "<td width=\"15%\">" + strMessage + "</td>";
			else
				strLine += "<td width=\"15%\">&nbsp;</td>";

			if (strDetail.length() >0)
				strLine += "<td width=\"53%\">" + strDetail + "</td>";
			else
				strLine += "<td width=\"53%\">&nbsp;</td>";

			// Fills the Total Users column of the table header printed by LogManager.getActionLog.
			strLine += "<td width=\"10%\">" + MeteringManager.lSessionCount + "</td>";
			strLine += "</tr>\r\n";

			bw_out.write(strLine);
		} catch (Exception e) {
		} finally {
			try {
				if (bw_out!=null)
					bw_out.close();
			} catch (Exception e) {
			}
		}
	}

	//====================================================
	// Set Action Log State
	//====================================================
	public void setActionLogState(boolean flag)
	{
		m_bActionLogEnable = flag;
	}

	//====================================================
	// Set Action Log Size
	//====================================================
	public void setActionLogSize(long lSize)
	{
		m_lActionLogFileSize = lSize;
	}
}
