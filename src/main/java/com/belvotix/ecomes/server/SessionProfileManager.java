package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class SessionProfileManager extends FileObject
{
	// Constant Definition.
	protected String strEClientHtmlPageDir = "";
	static final String SECURITYEXT = ".zse";
	static final String USERSECURITYTYPE = "User";
	static final String GROUPSECURITYTYPE = "Group";
	static final String SYSSESSIONEXT = ".zwh";
	static final String SYSATTRIBUTEEXT = ".zat";
	static final String SYSKEYBOARDEXT = ".zkb";
	static final String SESSIONSDIR = "Sessions";
	static final String KEYBOARDSDIR = "Keyboards";
	static final String ATTRIBUTESDIR = "Attributes";
	static final String GROUPSDIR = "Groups";
	static final String GROUPSINDEX = "Groups.zgx";
	static final String GROUPEXT = ".zgp";
	static final String USERSDIR = "Users";
	static final String USERSINDEX = "Users.zux";
	static final String SYSUSEREXT = ".zur";
	String strGROUPSDIR = null;
	String strUSERSDIR = null;
	
	private String strFS = System.getProperty("file.separator");

	private String strSessionName;
	private String strFileName;
	private String strUserName;
	
	/*************************************************************
	 * Constructor()
	 *************************************************************/
	public SessionProfileManager() 
	{
		strEClientHtmlPageDir = eComesServerServlet.strEClientHtmlPageDir;
		// Initialize the security directory.
		this.strGROUPSDIR = strEClientHtmlPageDir + GROUPSDIR;
		this.strUSERSDIR = strEClientHtmlPageDir + USERSDIR;
	}
	
	/*************************************************************
	 * parseRequestMessage(int nHandle, BufferedReader messageBuffer)
	 *************************************************************/
	public void parseRequestMessage(int nHandle, BufferedReader messageBuffer) throws Exception
	{
		switch (nHandle)
		{
			// Get the session profile.
			case MessageNameEnum.GETSYSSESSIONPROFILE:
				// Read the session name.
				strSessionName = messageBuffer.readLine();
				if (strSessionName == null)
					throw new Exception("No session name exists in the message!");
				// Normalize the file separators.
				strSessionName = strSessionName.replace('\\', strFS.charAt(0));
				strSessionName = strSessionName.replace('/', strFS.charAt(0));
				// Now get the full target file path.
				this.strFileName = getFilePathfromSessionParm(strSessionName);
				if (!isInsideDirectory(strEClientHtmlPageDir, this.strFileName))
					throw new Exception("Invalid session name in the message!");
				this.strUserName = getUserNamefromSessionParm(strSessionName);
				break;
			// Update the session profile.
			case MessageNameEnum.POSTSYSSESSIONPROFILE:
				// Read the session name.
				strSessionName = messageBuffer.readLine();
				if (strSessionName == null)
					throw new Exception("No session name exists in the message!");
				// Normalize the file separators.
				strSessionName = strSessionName.replace('\\', strFS.charAt(0));
				strSessionName = strSessionName.replace('/', strFS.charAt(0));
				// Now get the full target file path.
				this.strFileName = getFilePathfromSessionParm(strSessionName);
				if (!isInsideDirectory(strEClientHtmlPageDir, this.strFileName))
					throw new Exception("Invalid session name in the message!");
				writeSessionProfile(strFileName, messageBuffer);
				break;
			default:
				break;
		}
	}
	
	/*************************************************************
	 * getResponseMessage(int nHandle, PrintWriter printWriter)
	 *************************************************************/
	public void getResponseMessage(int nHandle, PrintWriter printWriter) throws Exception
	{
		switch (nHandle)
		{
			// Get the session profile.
			case MessageNameEnum.GETSYSSESSIONPROFILE:
			{
				Vector vecSessionLines = new Vector();
				// Get the user's security type.
				if (this.strUserName != null && this.strUserName.length() > 0)
				{
					String strSecurityType = getSecurityType(this.strUserName);
					if (strSecurityType.equalsIgnoreCase(USERSECURITYTYPE))
						readUserSecurityFile(this.strUserName, vecSessionLines);
					else if (strSecurityType.equalsIgnoreCase(GROUPSECURITYTYPE))
						readGroupSecurityFiles(this.strUserName, vecSessionLines);
				}
				readSessionProfile(strFileName, vecSessionLines, printWriter);
				break;
			}
			// Update the session profile.
			case MessageNameEnum.POSTSYSSESSIONPROFILE:
				printWriter.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
				break;
			default:
				break;
		}
	}
	
	/*************************************************************
	 * <PH>
	 * Function:	 readSessionProfile(String strFileName, Vector vecSessionLines, PrintWriter printWriter)
	 * Input:
	 *			strFileName:	session file.
	 * Output:
	 *			vecSessionLines:	profile data.
	 * Description:
	 *				Read the correct data from the target file.
	 *</PH>
	 *************************************************************/
	public void readSessionProfile(String strFileName, Vector vecSessionLines, PrintWriter printWriter) throws Exception
	{
		try {
			// Try to open the sessionfile.
			File fileSession = new File(strFileName);
			if (!fileSession.exists())
				throw new Exception();
			// Saved File directory.
			String strSessionsDIR = fileSession.getParent();
			File fileSessionsDIR = new File(strSessionsDIR);
			String strEClientDIR = fileSessionsDIR.getParent();
			
			String[] aeComesFileNames = new String[2];
			// Read session context.
			readSessionData(fileSession, aeComesFileNames, vecSessionLines);
			// Read the keyboards setting.
			if (!aeComesFileNames[0].equalsIgnoreCase("Default"))
			{
				StringBuffer path = new StringBuffer(String.valueOf(strEClientDIR)).append(strFS).append(KEYBOARDSDIR);
				String strKeyboardsDIR = path.toString();
				path.append(strFS).append(aeComesFileNames[0]).append(SYSKEYBOARDEXT);
				if (!isInsideDirectory(strKeyboardsDIR, path.toString()))
					throw new Exception("Invalid keyboard name: " + aeComesFileNames[0]);
				readFileDataToVector(path.toString(), vecSessionLines);
			}
			// Read the attributes setting.
			if (!aeComesFileNames[1].equalsIgnoreCase("Default"))
			{
				StringBuffer path = new StringBuffer(String.valueOf(strEClientDIR)).append(strFS).append(ATTRIBUTESDIR);
				String strAttributesDIR = path.toString();
				path.append(strFS).append(aeComesFileNames[1]).append(SYSATTRIBUTEEXT);
				if (!isInsideDirectory(strAttributesDIR, path.toString()))
					throw new Exception("Invalid attributes name: " + aeComesFileNames[1]);
				readFileDataToVector(path.toString(), vecSessionLines);
			}
			
			// Write all the information to the client.
			printWriter.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
			for (int i=0;i<vecSessionLines.size();i++)
				printWriter.println(vecSessionLines.elementAt(i));
		} catch (Exception e) {
			String strMessage = new StringBuffer("Error to read the session file :").append(strFileName).toString();
			strMessage = new StringBuffer(strMessage).append("\r\n").append(e.getMessage()).toString();
			throw new Exception(strMessage);
		}
	}

	/*************************************************************
	 * <PH>
	 * Function:	 readUserSecurityFile(String strUserName, Vector vecSessionData)
	 * Input:
	 *			strUserName:	user name.
	 * Output:
	 *			vecSessionData:	profile data.
	 * Description:
	 *				Read the security data pertinent to this user.
	 *</PH>
	 *************************************************************/
	public void readUserSecurityFile(String strUserName, Vector vecSessionData) throws Exception
	{
		// Setup the target file.
		String strFileName = new StringBuffer(this.strUSERSDIR).append(strFS).append(strUserName).append(SECURITYEXT).toString();
		if (!isInsideDirectory(this.strUSERSDIR, strFileName))
			throw new Exception("Invalid user name: " + strUserName);
		// Get the existing flag.
		File fileSecurity = new File(strFileName);
		// If it doesn't exist, add a default security section to it.
		if (!fileSecurity.exists())
		{
			vecSessionData.addElement("[SECURITY]");
			vecSessionData.addElement("NumberOfSecurity=1");
			vecSessionData.addElement("[SECURITY1]");
		}
		// Or else, read it.
		else
		{
			// Read the security file into the vector.
			super.readFileDataToVector(strFileName, vecSessionData);
			// Traversal this vector, find the Security Section.
			
			for (int i=0;i<vecSessionData.size();i++)
			{
				String strLineBuffer = (String)vecSessionData.elementAt(i);
				if (strLineBuffer.equalsIgnoreCase("[SECURITY]"))
				{
					vecSessionData.insertElementAt("NumberOfSecurity=1", i+1);
					vecSessionData.insertElementAt("", i+2);
					vecSessionData.insertElementAt("[SECURITY1]", i+3);		
					break;
				}
			}
		}
		// Write another blank line.
		vecSessionData.addElement("");
	}

	/*************************************************************
	 * <PH>
	 * Function:	 readGroupSecurityFiles(String strUserName, Vector vecSessionData)
	 * Input:
	 *			strUserName:	user name.
	 * Output:
	 *			vecSessionData:	profile data.
	 * Description:
	 *				Read the security data of the groups this user belongs to.
	 *</PH>
	 *************************************************************/
	public void readGroupSecurityFiles(String strUserName, Vector vecSessionData) throws Exception
	{
		FileReader fileReader = null;
		try {
			// Get all the groups's files.
			String strGROUPEXT1 = GROUPEXT.substring(1);
			eComesFilenameFilter efFilter = new eComesFilenameFilter(strGROUPEXT1);
			String[] aFILES = new File(strGROUPSDIR).list(efFilter);
			// Walk through each file, get the target group info.
			Vector vecGroups = new Vector();
			for (int i=0;i<aFILES.length;i++)
			{
				String strFILENAME = aFILES[i];
				fileReader = new FileReader(new File(strGROUPSDIR, strFILENAME));
				BufferedReader  buffReader = new BufferedReader(fileReader);
				String strLineBuffer = null;
				// Get the users' prefix.
				while ((strLineBuffer = buffReader.readLine()) != null)
				{
					strLineBuffer = strLineBuffer.trim();
					if (strLineBuffer.equalsIgnoreCase("[USERS]"))
						break;
				}
				// Skip the file when no users section exists.
				if (strLineBuffer == null) {
					buffReader.close();
					continue;
				}
				// Get the maximum users number.
				strLineBuffer = buffReader.readLine();
				int iEqIndex = strLineBuffer.indexOf("=");
				String strKey = strLineBuffer.substring(0, iEqIndex);
				if (strKey.equalsIgnoreCase("NumberOfUsers"))
				{
					int iMaxUserNumber = Integer.parseInt(strLineBuffer.substring(iEqIndex+1));
					// Compare the usernames, the user name will follow "=", exactly.
					for (int iCounter=0;iCounter<iMaxUserNumber;iCounter++)
					{
						strLineBuffer = buffReader.readLine();
						strKey = strLineBuffer.substring(strLineBuffer.indexOf("=")+1);
						if (strKey.equalsIgnoreCase(strUserName))
						{
							// It belongs to this group.
							String strGroupName = aFILES[i];
							vecGroups.addElement(strGroupName.substring(0, strGroupName.length()-GROUPEXT.length()));
							break;
						}
					}
				}
				// Close it.
				buffReader.close();
			}
			// Now, I got the vector contains all the oK group.
			// Read the security files of each group, insert a blankline after each file.
			for (int i=0;i<vecGroups.size();i++)
			{
				String strFileName = new StringBuffer(strGROUPSDIR).append(strFS).append((String)vecGroups.elementAt(i)).append(SECURITYEXT).toString();
				// Get the existing flag.
				File fileSecurity = new File(strFileName);
				// Read it only when it exists.
				if (fileSecurity.exists())
				{
					super.readFileDataToVector(strFileName, vecSessionData);
					vecSessionData.addElement("");
				}
			}
			// Now I got the combined Security Info, but not pretty format.
			// Traversal this vector, find the Security Section.
			int iIndex = 0;
			for (int i=0;i<vecSessionData.size();i++)
			{
				String strLineBuffer = (String)vecSessionData.elementAt(i);
				if (strLineBuffer.equalsIgnoreCase("[SECURITY]"))
				{
					iIndex++;
					String strIndex = new StringBuffer("[SECURITY").append(iIndex).append("]").toString();
					vecSessionData.setElementAt(strIndex, i);
				}
			}
			vecSessionData.insertElementAt("[SECURITY]", 0);
			String strIndex = new StringBuffer("NumberOfSecurity=").append(vecGroups.size()).toString();
			vecSessionData.insertElementAt(strIndex, 1);
			vecSessionData.insertElementAt("", 2);
			// Add the left security headers.
			for (int i=0;i<(vecGroups.size()-iIndex);i++)
			{
				strIndex = new StringBuffer("[SECURITY").append(iIndex+1+i).append("]").toString();
				vecSessionData.addElement(strIndex);
				vecSessionData.addElement("");
			}
		} catch (Exception e) {
			if (fileReader != null)
				fileReader.close();
			throw new Exception("Error to read the group files :" + strGROUPSDIR + "\r\n" + e.getMessage());
		}
	}
	
	/*************************************************************
	 * <PH>
	 * Function:	 getSecurityType(String strUserName)
	 * Description:
	 *			Exactly search the file for the target string.
	 *</PH>
	 *************************************************************/
	public String getSecurityType(String strUserName) throws Exception
	{
		String strSecurityType = new String();
		BufferedReader  buffReader = null;
		String strLineBuffer = null;
	
		// Setup the target file.
		String strFileName = new StringBuffer(this.strUSERSDIR).append(strFS).append(strUserName).append(SYSUSEREXT).toString();
		if (!isInsideDirectory(this.strUSERSDIR, strFileName))
			return strSecurityType;
		// Get the existing flag.
		File fileUSERS = new File(strFileName);
		if (!fileUSERS.exists())
			return strSecurityType;
		
		FileReader fileReader	= new FileReader(fileUSERS);

		// Open user file.
		if (fileReader != null)
			buffReader = new BufferedReader(fileReader);

		// Try to readout the data and find the target string.
		while (buffReader != null && (strLineBuffer = buffReader.readLine()) != null)
		{
			// Look for the security type in the user section.
			if (strLineBuffer.equalsIgnoreCase("[User]"))
			{
				while (buffReader != null && (strLineBuffer = buffReader.readLine()) != null)
				{
					int iEqIndex = strLineBuffer.indexOf("=");
					if (iEqIndex > 0)
					{
						String strKey = strLineBuffer.substring(0, iEqIndex);
						if (strKey.equalsIgnoreCase("SecurityType"))
						{
							strSecurityType = strLineBuffer.substring(iEqIndex+1);
							break;
						}
					}
				}
				break;
			}
		}
		buffReader.close();
		return strSecurityType;
	}

	/*************************************************************
	 * <PH>
	 * Function:	 getUserNamefromSessionParm(String strSessionParm)
	 * Description:
	 *			Get the user name from the session string parameter.
	 *
	 *</PH>
	 *************************************************************/
	public String getUserNamefromSessionParm(String strSessionParm)
	{
		String strUserName = new String();
		// Get the user name.
		String strKey = "username=";
		int iIndex = strSessionParm.lastIndexOf(strKey);
		if (iIndex > 0)
		{
			String strParm = strSessionParm.substring(iIndex+strKey.length());
			int iPlusIndex = strParm.lastIndexOf("+");
			if (iPlusIndex > 0)
				strUserName = strParm.substring(0, iPlusIndex);
			else
				strUserName = strParm;
		}
		return strUserName;
	}

	/*************************************************************
	 * <PH>
	 * Function:	 getFilePathfromSessionParm(String strSessionParm)
	 * Description:
	 *			Get the filepath from the session string parameter.
	 *
	 *</PH>
	 *************************************************************/
	public String getFilePathfromSessionParm(String strSessionParm)
	{
		String strFileName = new String();
		// Get the target file name.
		String strKey = "sessionprofile=";
		int iIndex = strSessionParm.lastIndexOf(strKey);
		if (iIndex > 0)
		{
			String strParm = strSessionParm.substring(iIndex+strKey.length());
			int iPlusIndex = strParm.lastIndexOf("+");
			if (iPlusIndex > 0)
				strParm = strParm.substring(0, iPlusIndex);
			strFileName = new StringBuffer(strParm).append(SYSSESSIONEXT).toString();
		}
		strFileName = strEClientHtmlPageDir + strFileName;
		return strFileName;
	}
	/*************************************************************
	 * <PH>
	 * Function:	 readSessionData(File fileSession, String[] aeComesFileNames, Vector vecSessionLines)
	 * Input:
	 *			fileSession:	session file.
	 * Output:
	 *			aeComesFileNames:	new files profile data.
	 * Description:
	 *				Get all the original session file data.
	 *</PH>
	 *************************************************************/
	public void readSessionData(File fileSession, String[] aeComesFileNames, Vector vecSessionLines) throws Exception
	{
		// Lines before the first section header are skipped.
		int iType = 9;
		// Clear the filename before call readFileDataToVector.
		aeComesFileNames[0] = "Default";
		aeComesFileNames[1] = "Default";
		
		BufferedReader  buffReader = null;
		String strLineBuffer = null;
		FileReader fileReader	= new FileReader(fileSession);
	    
		// Open helper file.
		if (fileReader != null)
			buffReader = new BufferedReader(fileReader);

		// Try to readout the data and find the target string.
		while (buffReader != null && (strLineBuffer = buffReader.readLine()) != null)
		{
			if (strLineBuffer.length() > 2 && strLineBuffer.charAt(0) == '[' && strLineBuffer.charAt(strLineBuffer.length()-1) == ']')
			{
				if (strLineBuffer.equalsIgnoreCase("[Keyboard]") || strLineBuffer.equalsIgnoreCase("[Attributes]"))
					iType = 2; 
				else if (strLineBuffer.equalsIgnoreCase("[Session Profile]"))
					iType = 1;
				else
					iType = 0;
			}
			// Parse the service session item.
			if (iType == 1)
			{
				int iEqIndex = strLineBuffer.indexOf("=");
				// Get the keyboard and attributes names.
				if (iEqIndex > 0)
				{
					String strKey = strLineBuffer.substring(0, iEqIndex);
					String strValue = strLineBuffer.substring(iEqIndex+1);
	
					if (strValue == null || strKey == null)
						continue;

					if (strKey.equalsIgnoreCase("Keyboard"))
					{
						if (strValue.length() > 0)
							aeComesFileNames[0] = strValue;
					}
					else if (strKey.equalsIgnoreCase("Attributes"))
					{
						if (strValue.length() > 0)
							aeComesFileNames[1] = strValue;
					}
				}
			}
			// Now insert into the vector.
			if (iType < 2)
				vecSessionLines.addElement(strLineBuffer);
		}
		// End of the function.
		if (buffReader != null)
			buffReader.close();
	}
	
	/*************************************************************
	 * <PH>
	 * Function:	 writeSessionProfile(String strFileName, BufferedReader messageBuffer)
	 * Input:
	 *			strFileName:	session file.
	 *			messageBuffer:	original data.
	 * Description:
	 *				Get new session file data.
	 *</PH>
	 *************************************************************/
	public void writeSessionProfile(String strFileName, BufferedReader messageBuffer) throws Exception
	{
		int iType = 0;
		String[] aeComesFileNames = {"Default", "Default"};
		String strLineBuffer = null;
		Vector vecKeyBoardLines = new Vector();
		Vector vecAttributesLines = new Vector();
		Vector vecSessionLines = new Vector();
	    
		// Try to readout the data and find the target string.
		while (messageBuffer != null && (strLineBuffer = messageBuffer.readLine()) != null)
		{
			if (strLineBuffer.length() > 2 && strLineBuffer.charAt(0) == '[' && strLineBuffer.charAt(strLineBuffer.length()-1) == ']')
			{
				if (strLineBuffer.equalsIgnoreCase("[Keyboard]"))
					iType = 2; 
				else if (strLineBuffer.equalsIgnoreCase("[Attributes]"))
					iType = 3; 
				else if (strLineBuffer.equalsIgnoreCase("[Session Profile]"))
					iType = 1;
				else
					iType = 0;
			}
			// Parse the first setting item.
			if (iType == 1)
			{
				int iEqIndex = strLineBuffer.indexOf("=");
				// Get the keyboard and attributes names.
				if (iEqIndex > 0)
				{
					String strKey = strLineBuffer.substring(0, iEqIndex);
					String strValue = strLineBuffer.substring(iEqIndex+1);
	
					if (strValue == null || strKey == null)
						continue;

					if (strKey.equalsIgnoreCase("Keyboard"))
					{
						if (strValue.length() > 0)
							aeComesFileNames[0] = strValue;
					}
					else if (strKey.equalsIgnoreCase("Attributes"))
					{
						if (strValue.length() > 0)
							aeComesFileNames[1] = strValue;
					}
				}
			}
			// Now insert into the vector.
			if (iType < 2)
				vecSessionLines.addElement(strLineBuffer);
			else if (iType == 2)
				vecKeyBoardLines.addElement(strLineBuffer);
			else if (iType == 3)
				vecAttributesLines.addElement(strLineBuffer);
		}

		// Write the lines.
		try {
			super.writeVectorDataIntoFile(strFileName, vecSessionLines);
			// directories.
			String strSessionsDIR = new File(strFileName).getParent();
			File fileSessionsDIR = new File(strSessionsDIR);
			String strEClientDIR = fileSessionsDIR.getParent();
			// Write to the defined file name.
			if (!aeComesFileNames[0].equalsIgnoreCase("Default"))
			{
				StringBuffer path = new StringBuffer(String.valueOf(strEClientDIR)).append(strFS).append(KEYBOARDSDIR);
				String strKeyboardsDIR = path.toString();
				path.append(strFS).append(aeComesFileNames[0]).append(SYSKEYBOARDEXT);
				if (!isInsideDirectory(strKeyboardsDIR, path.toString()))
					throw new Exception("Invalid keyboard name: " + aeComesFileNames[0]);
				super.writeVectorDataIntoFile(path.toString(), vecKeyBoardLines);
			}
			if (!aeComesFileNames[1].equalsIgnoreCase("Default"))
			{
				StringBuffer path = new StringBuffer(String.valueOf(strEClientDIR)).append(strFS).append(ATTRIBUTESDIR);
				String strAttributesDIR = path.toString();
				path.append(strFS).append(aeComesFileNames[1]).append(SYSATTRIBUTEEXT);
				if (!isInsideDirectory(strAttributesDIR, path.toString()))
					throw new Exception("Invalid attributes name: " + aeComesFileNames[1]);
				super.writeVectorDataIntoFile(path.toString(), vecAttributesLines);
			}
		} catch (Exception e) {
			String strMessage = new StringBuffer("Error to open the session file :").append(strFileName).toString();
			throw new Exception(strMessage);
		}
	}

	/*************************************************************
	 * isInsideDirectory(String strBaseDir, String strPath)
	 *************************************************************/
	private boolean isInsideDirectory(String strBaseDir, String strPath) throws IOException
	{
		String strBase = new File(strBaseDir).getCanonicalPath();
		if (!strBase.endsWith(strFS))
			strBase = strBase + strFS;
		return new File(strPath).getCanonicalPath().startsWith(strBase);
	}
}
