/*
 * Serves user and group security tasks by mapping a name from the request to a .zse file in a
 * Users or Groups directory under the client HTML page directory. Parsing stores that path for the
 * response step. GET tasks send Accept and then each line of the file. POST tasks write the rest
 * of the request into the file while parsing and answer only Accept.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Inside this package the name SecurityManager refers to this class, not
 * java.lang.SecurityManager.
 */
public class SecurityManager extends FileObject  {

	protected String strEClientHtmlPageDir=  "";

	static final String GROUPSDIR = "Groups";
	static final String USERSDIR = "Users";
	static final String SECURITYEXT = ".zse";

	private String strFS = System.getProperty("file.separator");

	//***************************************************************
    //the user or group name read from the message, does not contain path
	//***************************************************************
	private String strParmName;
	
	//***************************************************************
    //the name of the file to be stored on server, contains path
	//***************************************************************
	private String strFileName;
	
	//***************************************************************
    //the old and new names of the file to be renamed to, does not contain path
	//***************************************************************
	private String strOldName;
	private String strNewName;

	String strGROUPSDIR = null;
	String strUSERSDIR = null;

    /**
     * The directory setting is joined with no separator, so it must end with one; for example
     * /web/ gives /web/Groups and /web/Users.
     */
    public SecurityManager() {
		strEClientHtmlPageDir= eComesServerServlet.strEClientHtmlPageDir;
		strGROUPSDIR = strEClientHtmlPageDir + GROUPSDIR;
		strUSERSDIR = strEClientHtmlPageDir + USERSDIR;
	}

	public void parseRequestMessage(int taskID,
			BufferedReader theBufferedReader) throws Exception {
		switch(taskID) {
			case MessageNameEnum.GETUSERSECURITY:
				strParmName = theBufferedReader.readLine();
				if ( strParmName == null) {
					throw new Exception("No name exists in the message!");
				}
				strFileName = resolveFileName(strUSERSDIR, strParmName);
				break;
			case MessageNameEnum.GETGROUPSECURITY:
				strParmName = theBufferedReader.readLine();
				if ( strParmName == null) {
					throw new Exception("No name exists in the message!");
				}
				strFileName = resolveFileName(strGROUPSDIR, strParmName);
				break;
			case MessageNameEnum.POSTGROUPSECURITY:
			case MessageNameEnum.POSTUSERSECURITY:
				postUserGroupSecurityParse(taskID, theBufferedReader);
				break;
		}

	}

	/**
	 * Canonical paths resolve the .. steps and links. With base /web/Users, alice gives
	 * /web/Users/alice.zse and passes, while ../Groups/x gives /web/Groups/x.zse and throws. The
	 * trailing separator on the prefix keeps a sibling such as /web/Users2 from matching. The
	 * returned path is built from the inputs, not taken from the canonical form.
	 */
	private String resolveFileName(String strDir, String strName) throws Exception {
		File baseDir = new File(strDir);
		String strBase = baseDir.getCanonicalPath();
		String strPath = new File(baseDir, strName + SECURITYEXT).getCanonicalPath();
		String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
		if (!strPath.startsWith(strPrefix)) {
			throw new Exception("Invalid name in the message!");
		}
		return strDir + strFS + strName + SECURITYEXT;
	}
	

	public void getResponseMessage(int taskID, PrintWriter theWriter)
			throws Exception {

		switch(taskID) {
		case MessageNameEnum.GETUSERSECURITY:
			Vector groupsVector= new Vector();
			readFileDataToVector(strFileName, groupsVector);
			// Accept is written only after the file has been read, so a read that throws leaves
			// the router's Reject as the only status sent.
			theWriter.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
			for(int   i=0; i < groupsVector.size(); i++ ) {
				theWriter.println(groupsVector.elementAt(i));
			}
			break;
		case MessageNameEnum.GETGROUPSECURITY:
			Vector usersVector= new Vector();
			readFileDataToVector(strFileName, usersVector);
			theWriter.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
			for(int   i=0; i < usersVector.size(); i++ ) {
				theWriter.println(usersVector.elementAt(i));
			}
			break;
		case MessageNameEnum.POSTGROUPSECURITY:
		case MessageNameEnum.POSTUSERSECURITY:
			theWriter.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
			break;
		}

	}


	/**
	 * Expects the name line, then one line that is only logged, then the file contents, which
	 * writeFile reads to the end of the reader.
	 */
	public void postUserGroupSecurityParse(int taskID, BufferedReader theBufferedReader) throws Exception {
		String strLog = "";
		strParmName = theBufferedReader.readLine();
		if ( strParmName == null) {
			throw new Exception("No name exists in the message!");
		}
		strLog += strParmName + " ";
		if (taskID == MessageNameEnum.POSTGROUPSECURITY ) { 
		    strFileName = resolveFileName(strGROUPSDIR, strParmName);
		} 
		if (taskID == MessageNameEnum.POSTUSERSECURITY ) { 
			strFileName = resolveFileName(strUSERSDIR, strParmName);
		}

		// Overwrites the name. At end of stream this is null, and the log text then contains the
		// word null.
		strParmName = theBufferedReader.readLine();
		strLog += strParmName + " ";
	    //log the event to file
		eComesServerServlet.logger.log(MessageName.messageNames[taskID].toString(), strLog);

		writeFile(strFileName, theBufferedReader);
		
	}


}
