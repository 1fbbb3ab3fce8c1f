/*
 * Serves admin requests on action log files kept in a Logs directory beside the HTML page
 * directory. parseRequestMessage runs first and stores the requested log name or ini path in
 * fields that getResponseMessage then reads, so both must be called in that order on one instance.
 * Each log is a pair of files, name.log and the rollover _name.log, which reset deletes or renames
 * together and getActionLog reads back as one HTML table. Saving the ini file re-initialises the
 * shared Logger.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

public class LogManager extends FileObject
{

	//====================================================
	// Static Constants
	//====================================================
	static final String LOGDIR="Logs";
	static final String LOGINIFILE = "Actionlog.ini";
	static final String _LOGFILE="_Default.log";
	static final String LOGFILE="Default.log";
	static final String LOGEXT=".log";
	static final String INIEXT=".ini"; 

	//====================================================
	// Private property
	//====================================================
	protected String strEClientHtmlPageDir="";
	
	private String strFS=System.getProperty("file.separator");

	// Instance variables for messageObject: 
	private String	strParmName;
	private String	strFileName;
	String 	strLOGDIR=null;

	//====================================================
	// Constructor
	//====================================================
	public LogManager()
	{
		strEClientHtmlPageDir= eComesServerServlet.strEClientHtmlPageDir;
		// Starting the search two characters from the end skips a trailing separator: for
		// /srv/web/eclient/ iPos is 8, giving /srv/web/Logs.
		int iPos=strEClientHtmlPageDir.lastIndexOf(strFS,strEClientHtmlPageDir.length()-2);
		strLOGDIR=strEClientHtmlPageDir.substring(0,iPos+1);
		strLOGDIR = strLOGDIR + LOGDIR;
               	File f = new File( strLOGDIR );
               	if (!f.exists()){
               		f.mkdir();
		}
	}

	//====================================================
	// Methods Implementation
	//====================================================

	//====================================================
	// Parse Request Message
	//====================================================
	public void parseRequestMessage( int iRequestCode, BufferedReader in ) throws Exception
	{
		switch( iRequestCode )
		{
			case MessageNameEnum.RESETACTIONLOG:
				// Reset does all its work while parsing; its response is only the accept line.
				resetLogParse(iRequestCode, in);
				break;
			case MessageNameEnum.GETACTIONLOG:
				strParmName = in.readLine();
				break;
			case MessageNameEnum.GETACTIONLOGINFO:
				strFileName = strLOGDIR+strFS+LOGINIFILE;
				break;
			case MessageNameEnum.SAVEACTIONLOGINFO:
				strFileName = strLOGDIR+strFS+LOGINIFILE;
				writeFile( strFileName, in);
				// Reloads the shared Logger so the saved ActionLogEnable and ActionLogFileSize
				// values take effect at once.
				eComesServerServlet.logger.init();
				break;
			default:
				break;
               	}
	}

 	//====================================================
	// Get Response Message
	//====================================================
	public void getResponseMessage( int iResponseCode, PrintWriter out ) throws Exception
	{
           	switch( iResponseCode)
           	{
                	case MessageNameEnum.RESETACTIONLOG:
                	case MessageNameEnum.SAVEACTIONLOGINFO:
				out.println( messageStatusCode[ACCEPT] );
                        	break;
	
                	case MessageNameEnum.GETACTIONLOG:
				getActionLog( strParmName, out );
               			break;
                	// The index needs no request data, so it has no case in parseRequestMessage.
                	case MessageNameEnum.GETACTIONLOGINDEX:
				createActionLogIndex( out);
				break;
                	case MessageNameEnum.GETACTIONLOGINFO:
                        	 readFile( strFileName, out );
                        	break;
                	default:
                        	break;
           	}

        }

	//====================================================
	public void resetLogParse(int iRequestCode, BufferedReader in) throws Exception
	{
		// Reads up to two lines. With no name it resets the default log, a name alone deletes that
		// log's pair, and a name followed by a second name renames the pair to the new name.
		strParmName=in.readLine();
		String strActionLogFileName,_strActionLogFileName;
		if (strParmName==null){
			strActionLogFileName = strLOGDIR+strFS+LOGFILE;
			_strActionLogFileName=strLOGDIR+strFS+_LOGFILE;
			File _file = new File(_strActionLogFileName);
			// Both files of the pair are removed, the rollover first; a missing one is skipped.
			if(_file.exists())
				_file.delete();
			File file = new File(strActionLogFileName);
			if(file.exists())
				file.delete();
		}else{
			// logPath throws before any file is touched if either name resolves outside the log
			// directory.
			strActionLogFileName = logPath(strParmName+LOGEXT);
			_strActionLogFileName = logPath("_"+strParmName+LOGEXT);
			File file = new File(strActionLogFileName);
			File _file = new File(_strActionLogFileName);
			strParmName=in.readLine();
			if(strParmName==null){
				if(_file.exists())
					_file.delete();
				if(file.exists())
					file.delete();
			}else{
	                        strActionLogFileName = logPath(strParmName+LOGEXT);
                        	_strActionLogFileName = logPath("_"+strParmName+LOGEXT);
                        	File nfile = new File(strActionLogFileName);
                        	File n_file = new File(_strActionLogFileName);
				if(_file.exists())
					_file.renameTo(n_file);
				if(file.exists())
					file.renameTo(nfile);
			}
		}
	}

	//====================================================
	public void getActionLog(String strParmName, PrintWriter out) throws Exception
	{
		String strActionLogFileName,_strActionLogFileName;
		strActionLogFileName = strLOGDIR+strFS+LOGFILE;
		_strActionLogFileName=strLOGDIR+strFS+_LOGFILE;
		// A null name, as when the request sent no line, selects the default log pair.
		if (strParmName!=null){
			strActionLogFileName = logPath(strParmName+LOGEXT);
			_strActionLogFileName = logPath("_"+strParmName+LOGEXT);
		}

		Vector strInfo = new Vector();
		// The rollover file is read first so its older rows come before the current file's rows;
		// missing files add nothing.
		super.readFileDataToVector(_strActionLogFileName, strInfo);
		super.readFileDataToVector( strActionLogFileName, strInfo);

		out.println( messageStatusCode[ACCEPT] );
		out.println("<html> ");
		out.println("<head>");
		out.println("<title>PASSPORT Web-to-Host Admin Log</title>");
		out.println("</head>");
		out.println("<body BGCOLOR=#ffffff>");
		out.println("<h1>PASSPORT Web-to-Host Admin Log</h1>");
		out.println("<table border=\"1\" cellpadding=\"2\" width=\"100%\">");
		out.println("<tr>");
		out.println("<td width=\"22%\">Time</td>");
		out.println("<td width=\"15%\">Message</td>");
		out.println("<td width=\"53%\">Detail</td>");
		out.println("<td width=\"10%\">Total Users</td>");
		out.println("</tr>");

		// Each stored line is already a complete table row written by Logger.log, so it is printed
		// as is.
		for (int i=0;i<strInfo.size();i++)
			out.println(strInfo.elementAt(i));

		out.println("</table>");
		out.println("</body>");
		out.println("</html> ");

	}

	//====================================================
	// Build the path of a file inside the log directory
	//====================================================
	private String logPath(String strName) throws Exception
	{
		// Both paths are canonicalised so that . and .. segments and symbolic links are resolved
		// before the prefix check; a name like ../x.log ends outside the base and is rejected.
		String strBase = new File(strLOGDIR).getCanonicalPath();
		String strPath = new File(strLOGDIR+strFS+strName).getCanonicalPath();
		if (!strPath.startsWith(strBase + File.separator))
			throw new Exception("Invalid log name: " + strName);
		// Returns the joined path without canonicalising it, built the same way as the other log
		// paths here.
		return strLOGDIR+strFS+strName;
	}

	//====================================================
	// Get Action Log Index
	//====================================================
	void createActionLogIndex( PrintWriter out) throws Exception
	{	
		File f = new File(strLOGDIR);
		int j = LOGEXT.length();
		String shortext=LOGEXT.substring(1);
		// The filter gets the extension without its dot, log.
		String[] list = f.list(new eComesFilenameFilter(shortext));


		Vector tmp=new Vector();
		for( int i = 0; i < list.length; i++){
			int k=list[i].indexOf("_");
			// Names beginning with _ are rollover files and are left out of the index; an
			// underscore elsewhere in the name is kept.
			if(k!=0)
				tmp.addElement(list[i]);
		}

		out.println( messageStatusCode[ACCEPT] );
		out.println( "[LOGFILES]" );
		out.println( "NumberOfLogFiles=" + tmp.size());

		for (int i = 0; i < tmp.size(); i++) {
			String tmpFileName = (String) tmp.elementAt(i);
			// Strips the extension by its length, 4, so Default.log is listed as Default.
			String tmpLogFileName = tmpFileName.substring(0, tmpFileName.length()-j);
			out.println( "LogFile" + (i+1) + "=" + tmpLogFileName);
		}
		// Closes out, so nothing more can be written to this response.
		out.close();
	}

}
