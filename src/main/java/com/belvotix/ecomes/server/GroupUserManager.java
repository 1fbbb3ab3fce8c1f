/*
 * Serves group and user administration requests by mapping message codes to files under a Groups
 * and a Users directory beneath the client HTML page directory. Each request takes two calls on
 * the same instance. First, parseRequestMessage reads the request lines and stores paths, names
 * and group lists in fields; for add and post requests it also writes the files. Then
 * getResponseMessage uses those fields to act and prints a status line and any data. The
 * Groups.zgx and Users.zux index files are caches: every changing operation deletes them, and
 * readIndexFile or getUser rebuilds them by scanning the directories and the [USERS] sections of
 * group files.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * This class handles the user and group functionalities
 */

public class GroupUserManager extends FileObject {
	/**
	 * Base directory taken from the servlet at construction; every path here is built by appending
	 * directly to it, with no separator added between it and the Groups, Users or device directory
	 * names.
	 */
	protected String strEClientHtmlPageDir = "";
	static final String GROUPSDIR = "Groups";
	static final String GROUPSINDEX = "Groups.zgx";
	static final String GROUPEXT = ".zgp";
	static final String USERSDIR = "Users";
	static final String USERSINDEX = "Users.zux";
	static final String SYSUSEREXT = ".zur";
	static final String HTMLFILEEXT = ".htm";
	/**
	 * Each group owns one macro directory per entry here, at base + device + Macros + group name;
	 * adding, copying, deleting and renaming a group walk this array to keep those directories in
	 * step with the group file.
	 */
	String[] strDevDirs = { "3270dsp", "5250dsp", "Vtdsp" };
	String strMacrosDir = "Macros";
	/**
	 * Platform separator, used both to build paths and in checkName to reject names containing it.
	 */
	private String strFS = System.getProperty("file.separator");

    /**
     * Per-request state written by the parse methods and read by getResponseMessage, so an
     * instance holds one request at a time and the two calls must come in that order on the same
     * object.
     */
    private String strParmName;
    private String strFileName;
    private String strOldName;
    private String strNewName;
    private String strOldUserName;
    private String strNewUserName;
	/**
	 * Group names listed in the last add, post or user delete/rename/copy message; for a post, the
	 * groups the user is added to.
	 */
	private Vector vecGroups;
	/**
	 * Filled only by postUserGroupParse: the groups the user is removed from.
	 */
	private Vector vecRemovedGroups;
    String strGROUPSDIR = null;
    String strUSERSDIR = null;

    /**
     * Construct the class
     */
	public GroupUserManager() {
		// Read once here, so the Groups and Users paths below stay fixed for this instance's life.
		strEClientHtmlPageDir = eComesServerServlet.strEClientHtmlPageDir;
		strGROUPSDIR = strEClientHtmlPageDir + GROUPSDIR;
		strUSERSDIR = strEClientHtmlPageDir + USERSDIR;
	}

	/**
	 * Check that a group or user name denotes a single file name
	 *@param  name            the name to check
	 *@exception  Exception   the name contains a path element
	 */
	private void checkName(String name) throws Exception {
		// Rejecting both slash kinds, the platform separator, NUL, "." and ".." keeps the name a
		// single component, so the built path stays directly inside the Groups or Users directory;
		// an empty name passes this check.
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
			|| name.indexOf(strFS) >= 0 || name.indexOf('\0') >= 0
			|| name.equals(".") || name.equals(".."))
			throw new Exception("Invalid name in the message: " + name);
	}
	
    /**
     * Parse the requests
     * 
     *@param  messageCode     the message code requested
     *@param  in              the input buffer for all input parameters. 
     *@exception  Exception   error
     */
	public void parseRequestMessage(int messageCode, BufferedReader in)
		throws Exception{

		// Codes with no case here do nothing and leave the fields from the previous request in
		// place.
		switch (messageCode) {
			case MessageNameEnum.ADDGROUP:
			case MessageNameEnum.ADDSYSUSER:
				addUserGroupParse(messageCode, in);
				break;
			case MessageNameEnum.POSTSYSUSER:
			case MessageNameEnum.POSTGROUP:
				postUserGroupParse(messageCode, in);
				break;
			// Group index request: only the path is recorded here; readIndexFile builds the file
			// if it is missing.
			case MessageNameEnum.GETGROUPS:
				strFileName = strGROUPSDIR + strFS + GROUPSINDEX;
				break;
			case MessageNameEnum.GETGROUP:
				strParmName = in.readLine();
				if (strParmName == null)
					throw new Exception(
						"No group name exists in the message!");
				checkName(strParmName);
				// e.g. the name Sales gives <base>Groups<sep>Sales.zgp.
				strFileName = strGROUPSDIR
					+ strFS
					+ strParmName
					+ GROUPEXT;
				break;
			case MessageNameEnum.GETSYSUSER:
				strParmName = in.readLine();
				if (strParmName == null)
					throw new Exception("No system user name exists in the message!");
				checkName(strParmName);
				strFileName = strUSERSDIR
					+ strFS
					+ strParmName
					+ SYSUSEREXT;
				break;
			case MessageNameEnum.GETUSERS:
				strFileName = strUSERSDIR + strFS + USERSINDEX;
				break;
			// Delete group: the name is only logged here; the deletion itself happens in
			// getResponseMessage.
			case MessageNameEnum.DELETEGROUP:
				strParmName = in.readLine();
				if (strParmName == null)
					throw new Exception(
						"No group name exists in the message!");
				checkName(strParmName);
				strFileName = strGROUPSDIR
					+ strFS
					+ strParmName
					+ GROUPEXT;
				eComesServerServlet.logger.log(
					MessageName.messageNames[messageCode].toString(),
					strParmName);
				break;
			// Both read three lines: old name, an empty line, new name; e.g. "Sales", "", "Sales2"
			// sets strOldName to ...Sales.zgp and strNewName to ...Sales2.zgp.
			case MessageNameEnum.RENAMEGROUP:
			case MessageNameEnum.COPYGROUP:
				{
					String logMessage = new String();
					strParmName = in.readLine();
					if (strParmName == null)
						throw new Exception("No old name exists in the message!");
					logMessage += strParmName + " ";
					checkName(strParmName);
					strOldName = strGROUPSDIR + strFS + strParmName + GROUPEXT;
					strParmName = in.readLine();
					//the old name must be followed by one empty line
					if ((strParmName == null) || (strParmName.length() != 0))
						throw new Exception(
							"One empty line is needed in the message");
					logMessage += strParmName + " ";
					strParmName = in.readLine();
					if (strParmName == null)
						throw new Exception(
							"No old name exists in the message!");
					logMessage += strParmName + " ";	
					checkName(strParmName);
					strNewName = strGROUPSDIR
						+ strFS
						+ strParmName
						+ GROUPEXT;

					eComesServerServlet.logger.log(
						MessageName.messageNames[messageCode].toString(),
						logMessage);

					break;
				}
			// All three user operations share one parser, which reads a new name only for 41 and
			// 43.
			case MessageNameEnum.RENAMESYSUSER:
			case MessageNameEnum.COPYSYSUSER:
				delRenCopUserParser(messageCode, in);
				break;
			case MessageNameEnum.DELETESYSUSER:
				delRenCopUserParser(messageCode, in);
				break;
			}
		return;
	}
    /**
     * Action results for the requests.
     *@param  messageCode     the message code requested
     *@param  out             the output buffer ( used to send response back ).
     *@exception  Exception   error
     */
	public void getResponseMessage(int messageCode, PrintWriter out)
		throws Exception {
		// Add and post did their file work during parsing, so only the status line is sent.
		switch (messageCode) {
			case MessageNameEnum.ADDGROUP:
			case MessageNameEnum.ADDSYSUSER:
			case MessageNameEnum.POSTGROUP:
			case MessageNameEnum.POSTSYSUSER:
				out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
				break;
			// For index and get requests the called method prints the status line itself, before
			// the data.
			case MessageNameEnum.GETGROUPS:
			case MessageNameEnum.GETUSERS:
				readIndexFile(strFileName, messageCode, out);
				break;
			case MessageNameEnum.GETGROUP:
				readFile(strFileName, out);
				break;
			case MessageNameEnum.GETSYSUSER:
				getUser(strParmName, strFileName, out);
				break;
			// For the changing group and user operations the status is printed only after the call
			// returns, so an exception skips it.
			case MessageNameEnum.DELETEGROUP:
				deleteGroup(strFileName, out);
				out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
				break;
			case MessageNameEnum.RENAMEGROUP:
				renameGroup(strOldName, strNewName, out);
				out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
				break;
			case MessageNameEnum.COPYGROUP:
				copyGroup(strOldName, strNewName, out);
				out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
				break;
			// These use the user names and group list that delRenCopUserParser stored.
			case MessageNameEnum.RENAMESYSUSER:
				renameUser(strOldUserName, strNewUserName,vecGroups, out);
				out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
				break;
			case MessageNameEnum.DELETESYSUSER:
				deleteUser(strOldUserName,vecGroups, out);
				out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
				break;
			case MessageNameEnum.COPYSYSUSER:
				copyUser(strOldUserName, strNewUserName, vecGroups,out);
				out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
				break;
		}
	}
  
	/**
	 * Copy a group file to a new name
	 * need to also create new diectories for all macro screen names
	 *@param  oldName         old group filename.
	 *@param  newName         new group filename.
	 *@param  out             the output buffer ( used to send response back ).
	 *@exception  Exception   error        
	 */
	public void copyGroup(String oldName, String newName, PrintWriter out)
		throws Exception {

		//the user index file and the group index file
		//need to be refreshed
		
		//delete existing users index file
		File oldFile=new File(strUSERSDIR+strFS+USERSINDEX);
		// Both index files are dropped first because they list groups and each user's groups; the
		// next index read regenerates them.
		if(oldFile.exists())
			oldFile.delete();
			
	//Delete existing groups index file
		oldFile=new File(strGROUPSDIR+strFS+GROUPSINDEX);
		if(oldFile.exists())
			oldFile.delete();
			
		//build up group name from full pathname	
		String name="";		
		// Strips the path and the .zgp ending to get the bare group name: .../Groups/Sales2.zgp
		// gives Sales2. If the ending is missing or at position 0, name stays empty and no
		// directories are made.
		int i=newName.lastIndexOf(GROUPEXT);
		if(i>0){
			name=newName.substring(0,i);
			if((i=name.lastIndexOf(strFS))>=0)
				name=name.substring(i+1);
		}
		//create new directories for device name and macro name
		if(name.length()>0)
			for(i=0; i<strDevDirs.length; i++){
				// e.g. <base>3270dsp<sep>Macros<sep>Sales2; mkdirs also creates any missing parent
				// directories.
				String dirName=strEClientHtmlPageDir+strDevDirs[i]+strFS+strMacrosDir+strFS+name;
				File dirFile=new File(dirName);
				dirFile.mkdirs();
			}
		// The group file itself is copied last, after the index removal and directory creation.
		copyFile(oldName, newName, out);
		return;
	}

	/**
	 * Delete an existing group
	 * need to delete the directories for all macro screen names
	 *@param  fileName        the filename of group
     *@param  out             the output buffer ( used to send response back ). 
	 *@exception  Exception   error        
	 */
	public void deleteGroup(String fileName, PrintWriter out) throws Exception {
		//the user index file and the group index file
		//need to be refreshed
		//delete existing users index file
		File oldFile=new File(strUSERSDIR+strFS+USERSINDEX);
		// As in copyGroup, the indexes are removed so they are rebuilt without this group.
		if(oldFile.exists())
			oldFile.delete();
			
	   //Deleted existing groups index file
		oldFile=new File(strGROUPSDIR+strFS+GROUPSINDEX);
		if(oldFile.exists())
			oldFile.delete();
			
		   //build up group name from full pathname	
		String name="";		
		// Same bare-name extraction as in copyGroup.
		int i=fileName.lastIndexOf(GROUPEXT);
		if(i>0){
			name=fileName.substring(0,i);
			if((i=name.lastIndexOf(strFS))>=0)
				name=name.substring(i+1);
		}
		//delete the directories for device name and macro name
		if(name.length()>0)
			for(i=0; i<strDevDirs.length; i++){
				// File.delete removes a directory only when it is empty, so macro directories that
				// still hold files stay in place.
				String dirName=strEClientHtmlPageDir+strDevDirs[i]+strFS+strMacrosDir+strFS+name;
				File dirFile=new File(dirName);
				//only removed if the directory is empty
				dirFile.delete();
			}
		// The group file itself is removed after its directories.
		deleteFile(fileName, out);
		return;
	}

	/**
	 * Rename an existing group
	 * need to rename alldirectories for all macro screen names
	 *@param  oldName         old group filename. 
	 *@param  newName         new group filename. 
     *@param  out             the output buffer ( used to send response back ). 
	 *@exception  Exception   error        
	 */
	public void renameGroup(String oldName, String newName, PrintWriter out)
		throws Exception {
		//the user index file and the group index file
		//need to be refreshed
		//Delete existing users index file
		File oldFile=new File(strUSERSDIR+strFS+USERSINDEX);
		// Indexes are removed so the next read lists the new group name.
		if(oldFile.exists())
			oldFile.delete();
			
	//Delete existing groups index file
		oldFile=new File(strGROUPSDIR+strFS+GROUPSINDEX);
		if(oldFile.exists())
			oldFile.delete();
			
		//build up group name from full pathname	
		String oldname="";
		String newname="";		
		// Both paths are reduced to bare group names the same way; e.g. .../Sales.zgp and
		// .../Ops.zgp give Sales and Ops.
		int i=oldName.lastIndexOf(GROUPEXT);
		if(i>0){
			oldname=oldName.substring(0,i);
			if((i=oldname.lastIndexOf(strFS))>=0)
				oldname=oldname.substring(i+1);
		}
		i=newName.lastIndexOf(GROUPEXT);
		if(i>0){
			newname=newName.substring(0,i);
			if((i=newname.lastIndexOf(strFS))>=0)
				newname=newname.substring(i+1);
		}
		//rename the directories for device name and macro name
		if((oldname.length()>0) && (newname.length()>0))
			for(i=0; i<strDevDirs.length; i++){
				// Each device's macro directory is moved from the old group name to the new one;
				// this runs only when both names were extracted.
				String oldDirName=strEClientHtmlPageDir+strDevDirs[i]+strFS+strMacrosDir+strFS+oldname;
				String newDirName=strEClientHtmlPageDir+strDevDirs[i]+strFS+strMacrosDir+strFS+newname;
				File oldDirFile=new File(oldDirName);
				File newDirFile=new File(newDirName);
				oldDirFile.renameTo(newDirFile);
			}
		// The group file is renamed after its directories.
		renameFile(oldName, newName, out);
		return;
	}
			
	/**
	 * Get a user and sending all his group information
     *@param  userName        user name. 
     *@param  groupfileName   user's profile filename. 
     *@param  out             the output buffer ( used to send response back ). 
     *@exception  Exception   error
	 */
	public void getUser(
		String userName,
		String groupfileName,
		PrintWriter out)
		throws Exception {
			
		BufferedReader inSub=null;
		BufferedReader in=null;
		
		String reply=null;
		String line=null;
		
		try {
			// The users index may have been deleted by a change, so it is rebuilt here before it
			// is searched.
			File usersIndexFile = new File(strUSERSDIR+ strFS + USERSINDEX);
			if(!usersIndexFile.exists())
				createUsersIndex(usersIndexFile);
				
			FileReader frdr = new FileReader(usersIndexFile);
			in = new BufferedReader(frdr);
			
			File groupFile=new File(groupfileName);
			FileReader frdrSub = new FileReader(groupFile);
			inSub = new BufferedReader(frdrSub);


			Vector response = new Vector();
			int foundFlag = 0;
			
			//check if the user exists
			while ((line = in.readLine()) != null) {
				// A match is a line starting with User and ending with =name, e.g. User2=bob for
				// bob; User3=jbob does not match because the = must come directly before the name.
				int i = line.endsWith("=" + userName) ? 1 : 0;
				if ((i != 0) && (line.indexOf("User") == 0)) {
					foundFlag = 1;
					break;
				}
			}
			
			
			if (foundFlag != 0) {
				
				//read the number of groups
				line=in.readLine();
				// The line right after the matched User line must be NumberOfGroups=N, as
				// createUsersIndex writes it.
				int index=line.indexOf("=");
				reply=line.substring(0,index);
				if(!reply.equalsIgnoreCase("NumberOfGroups"))
					throw new Exception("Error to read the user index file. ");
					
				// N bounds how many Group lines are copied; fewer are copied if the file ends
				// early.
				int googleSize=Integer.parseInt(line.substring(index+1));

				response.addElement("[GROUPS]");
				response.addElement(line);
				
				for (int i = 0; i < googleSize; i++) {
					if ((line = in.readLine()) != null)
						response.addElement(line);
				}
			} 
			
			
			// Reply layout: status line, then [GROUPS], NumberOfGroups=N and the Group lines if
			// the user was found, then an empty line, then the profile file line by line; an
			// unknown user gets no group section, only the profile.
			out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
			for (int i = 0; i < response.size(); i++)
				out.println(response.elementAt(i));
			
			out.println();
			reply = null;
			while ((line = inSub.readLine()) != null)
				out.println(line);
			
			inSub.close();
			in.close();

		} catch (Exception e) {
			
			// Both readers are closed before the error is wrapped, so the file handles are
			// released on failure too.
			if (inSub != null)
				inSub.close();
			
			if (in != null)
				in.close();	
			
			throw new Exception(
				"Error to read the file :"
				+ groupfileName
				+ "\r\n"
				+ e.getMessage());
		}
	}

	/**
	 * Delete an existing user profiles
	 *@param  fileName        the user name
	 *@param  v               the groups of the user
     *@param  out             the output buffer ( used to send response back ). 
	 *@exception  Exception   error        
	 */
	public void deleteUser(String fileName, Vector v, PrintWriter out) throws Exception {
		//the user index file needs to be refreshed
		String fullName="";
		
		//delete existing users index file
		File oldFile=new File(strUSERSDIR+strFS+USERSINDEX);
		// Users index removed so the user drops out of it on the next read.
		if(oldFile.exists())
			oldFile.delete();
			
		//delete existing users htm file
		fullName=strUSERSDIR+strFS+fileName+HTMLFILEEXT;
		// An optional per-user .htm page is removed if present.
		oldFile=new File(fullName);
		if(oldFile.exists())
			oldFile.delete();
		//need to delete the user profiles in all group files
		deladdUserInGroupFiles(strOldUserName,v,strGROUPSDIR,-1);
			
		// The group entries were removed above under strOldUserName, which delRenCopUserParser
		// sets to the same name passed here as fileName; only then is the .zur profile deleted.
		fullName=strUSERSDIR+strFS+fileName+SYSUSEREXT;
		deleteFile(fullName, out);
		
		return;
	}

	/**
	 * Rename an existing user
	 *@param  oldUserName     ols user name. 
	 *@param  newUserName     new user name. 
	 *@param  v               the groups of the user
     *@param  out             the output buffer ( used to send response back ). 
	 *@exception  Exception   error
	 */
	public void renameUser(String oldUserName, String newUserName, Vector v, PrintWriter out)
		throws Exception {
			
		String oldfileName="";
		String newfileName=""; 

		//delete existing users index file
		String indexFile=strUSERSDIR+strFS+USERSINDEX;
		// Users index removed so it is rebuilt under the new name.
		File oldFile=new File(indexFile);
		if(oldFile.exists())
			oldFile.delete();
			
		//rename existing user profile
		oldfileName=strUSERSDIR+strFS+oldUserName+SYSUSEREXT;	
		newfileName=strUSERSDIR+strFS+newUserName+SYSUSEREXT;
		// e.g. alice to bob renames <base>Users<sep>alice.zur to bob.zur.
		renameFile(oldfileName, newfileName, out);
		
		//check whether the user has pre-defined html file
		//if it has, rename the htm file
		//no need to modify the htm file content 
		oldfileName=strUSERSDIR+strFS+oldUserName+HTMLFILEEXT;
		oldFile=new File(oldfileName);
		
		// A missing .htm page is not an error; only an existing one is renamed.
		if(oldFile.exists()){
			newfileName=strUSERSDIR+strFS+newUserName+HTMLFILEEXT;
			renameFile(oldfileName, newfileName, out);
		}
	
		// Removing the old name from each listed group and then adding the new name leaves the new
		// name as the last User entry of every group in v.
		deladdUserInGroupFiles(oldUserName,v,strGROUPSDIR,-1);
		deladdUserInGroupFiles(newUserName,v,strGROUPSDIR,1);

	}
	/**
	 * Copy a user profile to a new name
	 *@param  oldUserName     ols user name. 
	 *@param  newUserName     new user name. 
	 *@param  v               the groups of the user
     *@param  out             the output buffer ( used to send response back ). 
	 *@exception  Exception   error
	 */
	public void copyUser(String oldUserName, String newUserName, Vector v, PrintWriter out)
		throws Exception {
			
		String oldfileName="";
		String newfileName=""; 

		//delete existing users index file
		String indexFile=strUSERSDIR+strFS+USERSINDEX;
		File oldFile=new File(indexFile);
		if(oldFile.exists())
			oldFile.delete();
			
		//copy existing user profile
		oldfileName=strUSERSDIR+strFS+oldUserName+SYSUSEREXT;	
		newfileName=strUSERSDIR+strFS+newUserName+SYSUSEREXT;
		// The copy gets the profile and, if present, the .htm page; the new name is then added to
		// each group in v, while the old user's entries stay.
		copyFile(oldfileName, newfileName, out);
		
		//copy the user's htm file if it exists
		oldfileName=strUSERSDIR+strFS+oldUserName+HTMLFILEEXT;
		oldFile=new File(oldfileName);
		
		if(oldFile.exists()){
			newfileName=strUSERSDIR+strFS+newUserName+HTMLFILEEXT;
			copyFile(oldfileName, newfileName, out);
		}
		
		deladdUserInGroupFiles(newUserName,v,strGROUPSDIR,1);
		return;
	}
	/**
	 * Parse the delete, rename or copy command
	 *@param  messageCode     the message code requested
     *@param  in              an incoming buffer to read. 
	 *@exception  Exception   error        
	 */
	public void delRenCopUserParser(int messageCode, BufferedReader in) throws Exception {
		// Message layout: old name, an empty line, group names one per line ended by an empty line
		// or end of input, then for 41 and 43 the new name; e.g. "alice", "", "Sales", "Ops", "",
		// "bob" for a rename.
		String logMessage = new String();
		strParmName = in.readLine();
		// Stored before the null check, so for a missing name the field becomes null just before
		// the exception.
		strOldUserName=strParmName;
		if (strParmName == null)
			throw new Exception("No old name exists in the message!");
		checkName(strParmName);
		logMessage += strParmName + " ";
		//the following group names don't need to be checked
		strParmName = in.readLine();
		//read the group names
		vecGroups=new Vector();
		if ((strParmName == null) || (strParmName.length() != 0))
			throw new Exception("One empty line is needed in the message");
		logMessage += strParmName + " ";
		// An empty line here means no groups: vecGroups stays empty and, for rename or copy, the
		// very next line is read as the new name.
		strParmName = in.readLine();
		if (strParmName == null)
			throw new Exception("One empty line is needed in the message");
		logMessage += strParmName + " ";
		if (strParmName.length() != 0) {
			vecGroups.addElement(strParmName);
			// The loop also consumes the empty line that ends the list.
			while (((strParmName = in.readLine()) != null)&& (strParmName.length() != 0)) {
				vecGroups.addElement(strParmName);
				logMessage+= strParmName + " ";
			}	
		}
		// Delete (42) stops here; the group names are checked later, one by one, in
		// deladdUserInGroupFiles.
		if ((messageCode == MessageNameEnum.RENAMESYSUSER) ||(messageCode == MessageNameEnum.COPYSYSUSER) ){
			strParmName = in.readLine();
			if (strParmName == null)
				throw new Exception(
					"No new name exists in the message!");
			logMessage += strParmName + " ";
			checkName(strParmName);
			strNewUserName=strParmName;
		}
			eComesServerServlet.logger.log(
				 MessageName.messageNames[messageCode].toString(), 
				 logMessage);
		return;
	}
		
	/**
	 * Parse the add command
	 * For a group ( 31 ) the macro directories are created,
	 * for a system user ( 38 ) the user is added to its groups
	 *@param  messageCode     group or system user
     *@param  in              an incoming buffer to read. 
	 *@exception  Exception   error
	 */
	public void addUserGroupParse(int messageCode, BufferedReader in)
		throws Exception {
		
		String logMessage = new String(); //for log in the log file
		strParmName = in.readLine();
        // Kept because strParmName is reused for every following line.
        String orgusrname=strParmName;
		if (strParmName == null)
			throw new Exception("No new name exists in the message!");
		checkName(strParmName);
		logMessage += strParmName + " ";

		// 31 targets a .zgp group file and 38 a .zur user file; e.g. 38 with bob gives
		// <base>Users<sep>bob.zur.
		if (messageCode == MessageNameEnum.ADDGROUP) //group
			strFileName = strGROUPSDIR + strFS + strParmName + GROUPEXT;
		if (messageCode == MessageNameEnum.ADDSYSUSER) //user
			strFileName = strUSERSDIR + strFS + strParmName + SYSUSEREXT;
		strParmName = in.readLine();
		vecGroups=new Vector();
		if ((strParmName == null) || (strParmName.length() != 0))
			throw new Exception("One empty line is needed in the message");
		logMessage += strParmName + " ";
		// The group list is read as in delRenCopUserParser; whatever follows its terminating empty
		// line is the body of the new file.
		strParmName = in.readLine();
		if (strParmName == null)
			throw new Exception("One empty line is needed in the message");
		logMessage += strParmName + " ";
		if (strParmName.length() != 0) {
			vecGroups.addElement(strParmName);
			while (((strParmName = in.readLine()) != null)	&& (strParmName.length() != 0)) {
				vecGroups.addElement(strParmName);
				logMessage += strParmName + " ";
			}		
		}

		//dump the debug message
		eComesServerServlet.logger.log(
			MessageName.messageNames[messageCode].toString(),
			logMessage);

		//delete existing users index file
		File oldFile=new File(strUSERSDIR+strFS+USERSINDEX);
		// The users index is removed for both kinds, since a new user or group changes it.
		if (oldFile.exists())
			oldFile.delete();

		//Add a group command
		if (messageCode == MessageNameEnum.ADDGROUP) {
			//delete existing groups index file
			oldFile=new File(strGROUPSDIR+strFS+GROUPSINDEX);
			if (oldFile.exists())
				oldFile.delete();
			
			// create new directories for device name and macro name for each group
			for (int i = 0; i < strDevDirs.length; i++) {
				String dirName =
					strEClientHtmlPageDir
						+ strDevDirs[i]
						+ strFS
						+ strMacrosDir
						+ strFS
						+ orgusrname;
				File dirFile = new File(dirName);
				dirFile.mkdirs();
			}
		}
		
		try {
			// writeFile receives the reader positioned after the group list, so the rest of the
			// message becomes the new file's content; a user with groups is then appended to each
			// listed group file.
			writeFile(strFileName, in);
			if ((vecGroups.size()>0) && (messageCode == MessageNameEnum.ADDSYSUSER)) {
				deladdUserInGroupFiles(orgusrname,vecGroups,strGROUPSDIR,1);
			}

		} catch (Exception e) {
			// On failure only the new file is removed; the deleted indexes, created directories
			// and any group files already updated stay as they are.
			File file = new File(strFileName);
			if (file.exists())
				file.delete();
			throw new Exception(
				"Error to add a new name:"
					+ orgusrname
					+ "\r\n"
					+ e.getMessage());
		}

	}

	/**
	 * Parse the post command
	 * For a system user ( 40 ) the user is added to or removed from its groups
	 *@param  messageCode     group or system user
     *@param  in              an incoming buffer to read. 
	 *@exception  Exception   error
	 */
    public void postUserGroupParse(int messageCode, BufferedReader in)
		throws Exception {

		// Message layout: name, an empty line, groups to add (vecGroups) ended by an empty line,
		// groups to remove (vecRemovedGroups) ended by an empty line, then the file body; e.g. "bob",
		// "", "Sales", "", "Ops", "", body.
		String logMessage = new String();
		strParmName = in.readLine();
		String orgusrname=strParmName;
		if (strParmName == null)
			throw new Exception("No name exists in the message!");
		checkName(strParmName);
		logMessage += strParmName + " ";

		if (messageCode == MessageNameEnum.POSTGROUP) //group
			strFileName = strGROUPSDIR + strFS + strParmName + GROUPEXT;
		if (messageCode == MessageNameEnum.POSTSYSUSER) //user
			strFileName = strUSERSDIR + strFS + strParmName + SYSUSEREXT;
		strParmName = in.readLine();
		vecGroups=new Vector();
		vecRemovedGroups = new Vector();
			
		if ((strParmName == null) || (strParmName.length() != 0))
			throw new Exception("One empty line is needed in the message");
			
		logMessage += strParmName + " ";
		strParmName = in.readLine();
		if (strParmName == null)
			throw new Exception("One empty line is needed in the message");
		logMessage += strParmName + " ";

		if (strParmName.length() != 0) {
			vecGroups.addElement(strParmName);
			while (((strParmName = in.readLine()) != null)
				&& (strParmName.length() != 0)) {
				vecGroups.addElement(strParmName);
				logMessage += strParmName + " ";
			}
		}
		// If this line is empty or null, the remove list stays empty and this line itself serves
		// as its terminator.
		strParmName = in.readLine();
		if((strParmName != null) && (strParmName.length() != 0)){
			 vecRemovedGroups.addElement(strParmName);		  	 			
			  while (((strParmName = in.readLine()) != null) && (strParmName.length() != 0)){
				 vecRemovedGroups.addElement(strParmName);
				 logMessage += strParmName + " ";
			 }
		}

		//dump the debug message
		eComesServerServlet.logger.log(
			MessageName.messageNames[messageCode].toString(),
			logMessage);

		//write the main information
		writeFile(strFileName, in);

		//refresh user index file if needed
		if(vecGroups.size()>0 || vecRemovedGroups.size() >0){
			//delete existing users index file
			File oldFile=new File(strUSERSDIR+strFS+USERSINDEX);
			// The users index is dropped only when a membership list is non-empty; a post with no
			// group changes keeps it.
			if (oldFile.exists())
				oldFile.delete();
		}
		// Membership changes apply only to system users (40); for a group post (33) the lists are
		// read and logged but not applied. Additions run before removals, so a group named in both
		// lists ends up without the user.
		if(messageCode==MessageNameEnum.POSTSYSUSER){
			if(vecGroups.size()>0) //this is a system user
				deladdUserInGroupFiles(orgusrname,vecGroups,strGROUPSDIR,1);
			if(vecRemovedGroups.size()>0) //this is a system user
				deladdUserInGroupFiles(orgusrname,vecRemovedGroups,strGROUPSDIR,-1);
		}

	}

	/**
	 * Sends the requested index file after the status line, creating it first if it does not
	 * exist.
	 */
	public void readIndexFile(
		String fileName,
		int messageCode,
		PrintWriter out)
		throws Exception {
		
		BufferedReader in=null;
		String reply=null;
				
		try{
			File file=new File(fileName);

			// Only codes 30 and 37 trigger creation; for either, a path whose file name is not the
			// expected index name is redirected to that name in the same parent directory.
			if(!file.exists()){
				if(messageCode==MessageNameEnum.GETGROUPS){
					if(!file.getName().equals(GROUPSINDEX)){
						String nameStr=file.getParent()+strFS+GROUPSINDEX;
						file=new File(nameStr);
					}
					if(!file.exists())
						createGroupsIndex(file);
				}
					
				if(messageCode==MessageNameEnum.GETUSERS){
					if(!file.getName().equals(USERSINDEX)){
						String nameStr=file.getParent()+strFS+USERSINDEX;
						file=new File(nameStr);
					}
					if(!file.exists())
						createUsersIndex(file);
				}
			}
			
			// For any other code a missing file makes this FileReader throw, which is reported
			// with the requested name.
			FileReader frdr=new FileReader(file);
			in = new BufferedReader(frdr);
		}catch(Exception e){
			throw new Exception("Error to read the file :"+fileName+"\r\n"+e.getMessage());
		}

		// The status line is printed only after the file is open, so a failure above sends no
		// status.
		out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
		while ((reply = in.readLine()) != null)
			out.println(reply);

		in.close();
	}

	/**
	 * Writes [GROUPS], NumberOfGroups=N and Group1..GroupN=name for the group files listed in the
	 * index file's own directory, in the order dir.list returns them, which File.list does not
	 * guarantee.
	 */
	void createGroupsIndex(File f) throws Exception {
		PrintWriter out=null;
		
		try {
			out = new PrintWriter(new FileOutputStream(f));
			out.println("[GROUPS]");

			File dir = new File(f.getParent());

			String str=GROUPEXT.substring(1);
			eComesFilenameFilter fnf = new eComesFilenameFilter(str);

			
			String[] list = dir.list(fnf);
			
			out.println("NumberOfGroups=" + list.length);
			
			for (int i = 0; i < list.length; i++) {
				String fName = list[i];
				// Drops as many trailing characters as .zgp has; e.g. Sales.zgp gives Sales.
				int index = fName.length() - GROUPEXT.length();
				fName = fName.substring(0, index);
				
				out.println("Group" + (i + 1) + "=" + fName);
			}
			out.close();
			
		} catch (Exception e) {
			// On any error the partial index is deleted, so a later read retries creation instead
			// of serving a truncated file.
			if (out != null)
				out.close();
				
			if (f.exists())
				f.delete();
				
			throw new Exception(
				"Error to create the group index file"
					+ "\r\n"
					+ e.getMessage());
		}

	}

	/**
	 * Output per user: [USERk], Userk=name, NumberOfGroups=m, a Groupj line for each group whose
	 * [USERS] list names the user, then an empty line; getUser relies on NumberOfGroups following
	 * the User line directly.
	 */
	void createUsersIndex(File f) throws Exception {
		PrintWriter out=null;
		BufferedReader in=null;
		
		String reply=null;
		
		try {
			out = new PrintWriter(new FileOutputStream(f));
			out.println("[USERS]");

			String str=SYSUSEREXT.substring(1);
			eComesFilenameFilter fnf = new eComesFilenameFilter(str);
			
			str=GROUPEXT.substring(1);
			eComesFilenameFilter fnfg = new eComesFilenameFilter(str);

			
			File dir = new File(f.getParent());
			// Users are listed from the index file's own directory, while groups are always read
			// from strGROUPSDIR.
			String[] userlist = dir.list(fnf);

			out.println("NumberOfUsers=" + userlist.length);
			out.println();
	
			for (int i = 0; i < userlist.length; i++) {
				
				out.println("[USER" + (i + 1) + "]");

				String username = userlist[i];
				
				int index = username.length() - ".zur".length();
				username = username.substring(0, index);
	
				out.println("User" + (i + 1) + "=" + username);
	
				// The group directory is listed again for each user, and every group file is
				// reread per user.
				String[] grouplist = new File(strGROUPSDIR).list(fnfg);
	
				Vector v = new Vector();
	
				for (int j = 0; j < grouplist.length; j++) {
					String groupname = grouplist[j];
	
					FileReader frdr = new FileReader(new File(strGROUPSDIR, groupname));
					in = new BufferedReader(frdr);
					reply=null;
	
					// Skips lines until a trimmed, case-insensitive [USERS] header; a group file
					// without one is closed and skipped.
					while ((reply = in.readLine()) != null) {
						reply = reply.trim();
						if (reply.equalsIgnoreCase("[USERS]"))
							break;
					}
	
					if (reply == null) {
						in.close();
						continue;
					}
	
					// The header must be followed by NumberOfUsers=N; otherwise this group adds
					// nothing.
					reply=in.readLine();
					
					String str1,str2;
					int index1=reply.indexOf("=");
					str1=reply.substring(0,index1);
					
					if(str1.equalsIgnoreCase("NumberOfUsers")){
						str2=reply.substring(index1+1);
		
						int numofUsers = Integer.parseInt(str2);
		
						// Compares the part after = with the user name ignoring case and records
						// the group once, on the first hit; e.g. User2=Bob matches bob.
						for (int k = 0; k < numofUsers; k++) {
							reply = in.readLine();
							index1=reply.indexOf("=");
							str2=reply.substring(index1+1);
							if (str2.equalsIgnoreCase(username)) {
								groupname=grouplist[j];
								
								index1=groupname.length() - ".zgp".length();
								groupname = groupname.substring(0, index1);
								
								v.addElement(groupname);
								break;
							}
						}
					}
					
					in.close();		
				}
	
				out.println("NumberOfGroups=" + v.size() );
	
				for (int k = 0; k < v.size(); k++)
					out.println("Group" + (k + 1) + "=" + v.elementAt(k));
				
				out.println();
			}

			out.close();
		} catch (Exception e) {
			// Cleanup as in createGroupsIndex: the partial index is deleted before the error is
			// rethrown.
			if (in != null)
				in.close();
				
			if (out != null)
				out.close();
				
			if (f.exists())
				f.delete();
				
			throw new Exception(
				"Error to create the user index file"
					+ "\r\n"
					+ e.getMessage());
		}
	}

	
/**
 * Add or delete the user name in all group files
 * @param name    the user name
 * @param v       the group names
 * @param dir     the groups directory
 * @param offset  1 to add the user, -1 to delete the user
 * @throws Exception
 */
	void deladdUserInGroupFiles(String name, Vector v, String dir, int offset) throws Exception {
		// Each group file is read fully into v1 with only its [USERS] block rebuilt, then written
		// back through writeVectorDataIntoFile.
		int size=v.size();
		for(int i=0; i<size; i++){
			String groupName=(String)v.elementAt(i);
			// Group names from messages are checked here, just before they become paths.
			checkName(groupName);
			String fileName=dir+strFS+groupName+GROUPEXT;
			FileReader frdr=new FileReader(fileName);
			BufferedReader in = new BufferedReader(frdr);
			
			String line=null;
			boolean need2update=false;
			Vector v1=new Vector();
				
			try {
				while(in!=null&& (line=in.readLine())!=null){
					v1.addElement(line);
					// Only the first [USERS] header, matched exactly apart from case, is rewritten;
					// all other lines are copied unchanged.
					if(need2update==false && line.equalsIgnoreCase("[USERS]")){
						need2update=true;
						String str1,str2;
						line=in.readLine();
						int index1=line.indexOf("=");
						str1=line.substring(0,index1);
		
						if(!str1.equalsIgnoreCase("NumberOfUsers")){
							String msg="Error to read the group file: "+fileName;
							throw new Exception(msg);
						}
				
						str2=line.substring(index1+1);
						int number1=Integer.parseInt(str2);
						// The count is first written as N+offset and corrected below depending on
						// whether the name was already listed.
						String temp1="NumberOfUsers="+(number1+offset);
					
						v1.addElement(temp1);
						// index is the position of that count line in v1, so it can be replaced later.
						int index=v1.size();
						index--;
						int newnumbin=0;
					
						// Surviving entries are renumbered from 1, and every entry equal to name
						// ignoring case is dropped; e.g. deleting B from A,B,C writes User1=A and
						// User2=C.
						for(int k=0; k<number1; k++){
							String readin= in.readLine();
						
							newnumbin++;
						
							index1=readin.indexOf("=");
							if(index1 <0){
								String msg="Error to read the group file: "+fileName;	
								throw new Exception(msg);
							}
						
							String temp=readin.substring(index1+1);
							if(!temp.equalsIgnoreCase(name))
								v1.addElement("User"+newnumbin+"="+temp);
							else
								newnumbin--;
					
						}
					
						//make sure that the "NumberOfUsers" is correct
						if(offset <0 && newnumbin!=(number1+ offset)){//delete a user
							// Deleting a name that was not listed drops nothing, so the count goes
							// back to N; e.g. A,B,C without D keeps NumberOfUsers=3.
							temp1="NumberOfUsers="+(number1);
							v1.setElementAt(temp1,index);
						}
					
						if(offset>0){
							// Adding a new name appends User(N+1) with count N+1; if the name was
							// already listed, its old entry was dropped, so it is appended as UserN
							// and the count stays N, e.g. adding B to A,B,C gives A,C,B with count 3.
							if(newnumbin==number1){//add a user
								v1.addElement("User"+(number1+1)+"="+name);
							}else{
								v1.addElement("User"+number1+"="+name);
								String temp="NumberOfUsers="+number1;
								v1.setElementAt(temp,index);
							}
						}

					}
				}
			} finally {
				in.close();
			}
			
			// The file is rewritten even when it had no [USERS] section, in which case its lines
			// come back unchanged.
			super.writeVectorDataIntoFile(fileName,v1);
		}
	}
}
