/*
 * Handles session, attribute and keyboard files under the eClient HTML page directory in two
 * steps. First, parseRequestMessage reads a request's name lines into instance fields. Then
 * getResponseMessage acts on those fields, so both must be called on the same instance with the
 * same message type, in that order. Incoming names get both slash styles turned into the platform
 * separator and are rejected when absolute or when they contain a .. part, then are joined to the
 * base directory with the .zwh, .zat or .zkb extension. Before a file is added, copied, renamed or
 * deleted, the cached index of its directory and the Eclientsessionlist.htm one level up are
 * removed, and renames and deletes also rewrite the references held in user, group and session
 * files.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Instances carry per-request state: the parse methods fill strParmName, strFileName, strOldName,
 * strNewName, strOldParmName and strNewParmName, and the matching branch of getResponseMessage
 * reads them back, so interleaving two requests on one instance would mix their fields. Reading,
 * writing, copying, renaming and deleting the target file itself is passed to the superclass.
 */
public class SessionManager extends FileObject
{
  /**
   * Base directory prefix, copied from eComesServerServlet when the object is built; request
   * names, Groups and Users are appended to it directly, with no separator inserted between them.
   */
  protected String strEClientHtmlPageDir = "";

  /**
   * Group files (.zgp) in the Groups directory hold per-machine session lists that renameSession
   * and deleteSession rewrite.
   */
  static final String GROUPSDIR = "Groups";
  static final String GROUPSINDEX = "Groups.zgx";
  static final String GROUPEXT = ".zgp";

  /**
   * User files (.zur) under Users hold the same kind of session lists as group files; when one of
   * them changes, the .htm page built from the same base name is deleted.
   */
  static final String USERSDIR = "Users";
  static final String USERSINDEX = "Users.zux";
  static final String SYSUSEREXT = ".zur";
  static final String HTMLFILEEXT = ".htm";

  /**
   * Each kind has three names: a fixed index file name, which is deleted before changes and
   * rebuilt by readIndexFile; an index extension, which getIndexParse uses to form the requested
   * index path; and the extension of the data files themselves.
   */
  static final String SYSSESSIONSINDEX = "Sessions.zsx";
  static final String SYSSESSIONSINDEXEXT = ".zsx";
  static final String SYSSESSIONEXT = ".zwh";

  static final String SYSATTRIBUTESINDEX = "Attributes.zax";
  static final String SYSATTRIBUTESINDEXEXT = ".zax";
  static final String SYSATTRIBUTEEXT = ".zat";

  static final String SYSKEYBOARDSINDEX = "Keyboards.zkx";
  static final String SYSKEYBOARDSINDEXEXT = ".zkx";
  static final String SYSKEYBOARDEXT = ".zkb";

  /**
   * Base name of the list page; with HTMLFILEEXT appended it is removed from the directory above a
   * changed file's directory.
   */
  static final String ECLIENTSESSIONLIST = "Eclientsessionlist";

  /**
   * Only its first character is used: it is what incoming backslashes and slashes are both
   * converted to, and what paths are split on.
   */
  private String strFS = System.getProperty("file.separator");
  /**
   * Request state: written by the parse methods and read by getResponseMessage, and for deletes
   * also read by deleteFile directly through strParmName.
   */
  private String strParmName;
  private String strFileName;
  private String strOldName;
  private String strNewName;
  private String strOldParmName;
  private String strNewParmName;

  /**
   * Users and Groups directories, fixed at construction from the base prefix.
   */
  String strGROUPSDIR = null;
  String strUSERSDIR = null;

  /**
   * The servlet's static directory must already be set when this runs; because the value is copied
   * here, a later change to it is not seen by this instance.
   */
  public SessionManager(){
    strEClientHtmlPageDir = eComesServerServlet.strEClientHtmlPageDir;

    strGROUPSDIR = strEClientHtmlPageDir + GROUPSDIR;
    strUSERSDIR = strEClientHtmlPageDir + USERSDIR;
  }

  // Each request comes in a session, an attribute and a keyboard variant.
  public void parseRequestMessage(int messageType, BufferedReader in)
      throws Exception
  {
    // Message types come in groups of three, one each for session, attribute and keyboard files:
    // 9/16/23 index, 10/17/24 get, 11/19/26 post, 12/18/25 add, 13/21/28 rename, 14/20/27 delete
    // and 15/22/29 copy. Any other type is ignored and leaves the fields as they were.
    switch (messageType) {
    case MessageNameEnum.GETSYSSESSIONINDEX:
    case MessageNameEnum.GETSYSATTRIBUTEINDEX:
    case MessageNameEnum.GETSYSKEYBOARDINDEX:
      getIndexParse(messageType, in);
      break;
    case MessageNameEnum.GETSYSSESSION:
    case MessageNameEnum.GETSYSATTRIBUTE:
    case MessageNameEnum.GETSYSKEYBOARD:
      getParse(messageType, in);
      break;
    case MessageNameEnum.POSTSYSSESSION:
    case MessageNameEnum.POSTSYSATTRIBUTE:
    case MessageNameEnum.POSTSYSKEYBOARD:
      postParse(messageType, in);
      break;
    case MessageNameEnum.ADDSYSSESSION:
    case MessageNameEnum.ADDSYSATTRIBUTE:
    case MessageNameEnum.ADDSYSKEYBOARD:
      addParse(messageType, in);
      break;
    case MessageNameEnum.RENAMESYSSESSION:
    case MessageNameEnum.RENAMESYSATTRIBUTE:
    case MessageNameEnum.RENAMESYSKEYBOARD:
      renameParse(messageType, in);
      break;
    case MessageNameEnum.DELETESYSSESSION:
    case MessageNameEnum.DELETESYSATTRIBUTE:
    case MessageNameEnum.DELETESYSKEYBOARD:
      deleteParse(messageType, in);
      break;
    case MessageNameEnum.COPYSYSSESSION:
    case MessageNameEnum.COPYSYSATTRIBUTE:
    case MessageNameEnum.COPYSYSKEYBOARD:
      copyParse(messageType, in);
      break;
    default:
    }
  }

  /**
   * Uses the fields left by parseRequestMessage for the same type, with switch groups that mirror
   * the ones there; a type outside them writes nothing to out.
   */
  public void getResponseMessage(int messageType, PrintWriter out)
      throws Exception
  {
    switch (messageType) {
    case MessageNameEnum.GETSYSSESSIONINDEX:
    case MessageNameEnum.GETSYSATTRIBUTEINDEX:
    case MessageNameEnum.GETSYSKEYBOARDINDEX:
      readIndexFile(strFileName, messageType, out);
      break;
    case MessageNameEnum.GETSYSSESSION:
    case MessageNameEnum.GETSYSATTRIBUTE:
    case MessageNameEnum.GETSYSKEYBOARD:
      readFile(strFileName, out);
      break;
    case MessageNameEnum.POSTSYSSESSION:
    case MessageNameEnum.POSTSYSATTRIBUTE:
    case MessageNameEnum.POSTSYSKEYBOARD:
    case MessageNameEnum.ADDSYSSESSION:
    case MessageNameEnum.ADDSYSATTRIBUTE:
    case MessageNameEnum.ADDSYSKEYBOARD:

      // Post and add already wrote the file during parsing, so only the first status code is sent
      // here.
      out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
      break;
    case MessageNameEnum.RENAMESYSSESSION:
    case MessageNameEnum.RENAMESYSATTRIBUTE:
    case MessageNameEnum.RENAMESYSKEYBOARD:
      // Rename, delete and copy do their file work first and send the status code only if that
      // work finished without an exception.
      renameFile(strOldParmName, strNewParmName, messageType, out);
      out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
      break;
    case MessageNameEnum.DELETESYSSESSION:
    case MessageNameEnum.DELETESYSATTRIBUTE:
    case MessageNameEnum.DELETESYSKEYBOARD:
      deleteFile(strParmName, messageType, out);
      out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
      break;
    case MessageNameEnum.COPYSYSSESSION:
    case MessageNameEnum.COPYSYSATTRIBUTE:
    case MessageNameEnum.COPYSYSKEYBOARD:
      copyFile(strOldName, strNewName, messageType, out);
      out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
      break;
    default:
    }
  }

  /**
   * Reads the single name line and points strFileName at that name plus the index extension;
   * readIndexFile later keeps only the directory part of this path. Example: the line
   * host1/Sessions/x with type 9 gives the base prefix followed by host1/Sessions/x.zsx.
   */
  private void getIndexParse(int messageType, BufferedReader in)
      throws Exception
  {
    strParmName = in.readLine();
    if (strParmName == null)
      throw new Exception("No session index exists in the message!");
    // Both replacements run, so a client may use either slash style; checkName then rejects
    // absolute paths and .. parts before any path is built.
    strParmName = strParmName.replace('\\', strFS.charAt(0));
    strParmName = strParmName.replace('/', strFS.charAt(0));
    strParmName = checkName(strParmName);

    // The type selects the index extension; any other type leaves strFileName as an earlier
    // request set it.
    if (messageType == MessageNameEnum.GETSYSSESSIONINDEX) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSSESSIONSINDEXEXT;
    }
    else if (messageType == MessageNameEnum.GETSYSATTRIBUTEINDEX) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSATTRIBUTESINDEXEXT;
    }
    else if (messageType == MessageNameEnum.GETSYSKEYBOARDINDEX) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSKEYBOARDSINDEXEXT;
    }
  }

  /**
   * Same as getIndexParse but with the data file extension, so type 17 and the name a/b yield the
   * base prefix followed by a/b.zat, which readFile sends back in the response.
   */
  private void getParse(int messageType, BufferedReader in) throws Exception {
    strParmName = in.readLine();
    if (strParmName == null) {
      throw new Exception("No file name exists in the message!");
    }
    strParmName = strParmName.replace('\\', strFS.charAt(0));
    strParmName = strParmName.replace('/', strFS.charAt(0));
    strParmName = checkName(strParmName);

    if (messageType == MessageNameEnum.GETSYSSESSION) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSSESSIONEXT;

    }
    else if (messageType == MessageNameEnum.GETSYSATTRIBUTE) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSATTRIBUTEEXT;
    }
    else if (messageType == MessageNameEnum.GETSYSKEYBOARD) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSKEYBOARDEXT;
    }
  }

  /**
   * Expects a name line, then exactly one empty line, then the file content, which writeFile reads
   * from the rest of the reader while parsing. A missing name, a missing separator line or a
   * non-empty one throws before anything is written.
   */
  private void postParse(int messageType, BufferedReader in) throws Exception {
    String strTemp = new String();
    strParmName = in.readLine();
    if (strParmName == null)
      throw new Exception("No file name exists in the message!");
    // The log text holds the name as received, before separator conversion, with each logged line
    // followed by a space.
    strTemp = new StringBuffer(strTemp).append(strParmName).append(" ").toString();

    strParmName = strParmName.replace('\\', strFS.charAt(0));
    strParmName = strParmName.replace('/', strFS.charAt(0));
    strParmName = checkName(strParmName);
    if (messageType == MessageNameEnum.POSTSYSSESSION) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSSESSIONEXT;
    }
    else if (messageType == MessageNameEnum.POSTSYSATTRIBUTE) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSATTRIBUTEEXT;
    }
    else if (messageType == MessageNameEnum.POSTSYSKEYBOARD) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSKEYBOARDEXT;
    }
    strParmName = in.readLine();
    if (strParmName == null ||
        strParmName.length() != 0)
    {
      throw new Exception("One empty line is needed in the message");
    }
    else {
      strTemp = new StringBuffer(strTemp).append(strParmName).append(" ").toString();
      eComesServerServlet.logger.log(MessageName.messageNames[messageType].toString(), strTemp);
      // Writing happens during parsing, not in getResponseMessage, because the content is still
      // waiting in the request stream.
      writeFile(strFileName, in);
    }
  }

  /**
   * Same layout as postParse, but before writing it deletes the cached index of the target
   * directory and the Eclientsessionlist.htm one directory higher, since a new file changes both
   * listings.
   */
  private void addParse(int messageType, BufferedReader in) throws Exception {
    String strTemp = new String();
    strParmName = in.readLine();
    if (strParmName == null)
      throw new Exception("No new name exists in the message!");
    strTemp = new StringBuffer(strTemp).append(strParmName).append(" ").toString();

    strParmName = strParmName.replace('\\', strFS.charAt(0));
    strParmName = strParmName.replace('/', strFS.charAt(0));
    strParmName = checkName(strParmName);
    if (messageType == MessageNameEnum.ADDSYSSESSION) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSSESSIONEXT;
    }
    else if (messageType == MessageNameEnum.ADDSYSATTRIBUTE) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSATTRIBUTEEXT;
    }
    else if (messageType == MessageNameEnum.ADDSYSKEYBOARD) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSKEYBOARDEXT;
    }
    strParmName = in.readLine();
    if (strParmName == null ||
        strParmName.length() != 0)
    {
      throw new Exception("One empty line is needed in the message");
    }
    else {
      String strFatherPath = null;
      strTemp = new StringBuffer(strTemp).append(strParmName).append(" ").toString();
      eComesServerServlet.logger.log(MessageName.messageNames[messageType].toString(), strTemp);
      // Example: when the file path ends in host1/Sessions/s1.zwh for type 12, Sessions.zsx is
      // deleted from host1/Sessions and Eclientsessionlist.htm from host1. A path with no
      // separator after its first character keeps fsIndex at zero or below, and both deletions are
      // skipped.
      int fsIndex = strFileName.lastIndexOf(strFS.charAt(0));
      if(fsIndex > 0){

       strFatherPath = strFileName.substring(0,fsIndex) ;
       File indexFile = null;
       if(messageType == MessageNameEnum.ADDSYSSESSION){
        indexFile = new File( new StringBuffer(strFatherPath).append(strFS).append(SYSSESSIONSINDEX).toString());
       }else if(messageType == MessageNameEnum.ADDSYSATTRIBUTE){
        indexFile = new File( new StringBuffer(strFatherPath).append(strFS).append(SYSATTRIBUTESINDEX).toString());
       }else if(messageType == MessageNameEnum.ADDSYSKEYBOARD){
        indexFile = new File( new StringBuffer(strFatherPath).append(strFS).append(SYSKEYBOARDSINDEX).toString());
       }
       if(indexFile != null){
        if( indexFile.exists()){
         indexFile.delete();
        }
       }
      }
      if(strFatherPath != null){
       fsIndex = strFatherPath.lastIndexOf(strFS.charAt(0));
      }
      // Goes one level higher only when the parent path itself contains a separator past its first
      // character.
      if(fsIndex > 0){
       strFatherPath = strFatherPath.substring(0,fsIndex) ;
       File indexFile = new File( new StringBuffer(strFatherPath).append(strFS).append(ECLIENTSESSIONLIST).append(HTMLFILEEXT).toString());
       if(indexFile != null){
        if( indexFile.exists()){
         indexFile.delete();
        }
       }


      }
      writeFile(strFileName, in);
    }
  }
  /**
   * Reads the old name, one empty line, then the new name, and stores both as full paths with the
   * same extension in strOldName and strNewName for copyFile to use in the response. The copy is
   * logged only after both names have passed checkName.
   */
  private void copyParse(int messageType, BufferedReader in) throws Exception {
    String strTemp = new String();
    strParmName = in.readLine();
    if (strParmName == null)
      throw new Exception("No old name exists in the message!");
    strTemp = new StringBuffer(strTemp).append(strParmName).append(" ").toString();

    strParmName = strParmName.replace('\\', strFS.charAt(0));
    strParmName = strParmName.replace('/', strFS.charAt(0));
    strParmName = checkName(strParmName);
    if (messageType == MessageNameEnum.COPYSYSSESSION) {
      strOldName = strEClientHtmlPageDir + strParmName + SYSSESSIONEXT;
    }
    else if (messageType == MessageNameEnum.COPYSYSATTRIBUTE) {
      strOldName = strEClientHtmlPageDir + strParmName + SYSATTRIBUTEEXT;
    }
    else if (messageType == MessageNameEnum.COPYSYSKEYBOARD) {
      strOldName = strEClientHtmlPageDir + strParmName + SYSKEYBOARDEXT;
    }
    strParmName = in.readLine();
    if (strParmName == null ||
        strParmName.length() != 0)
    {
      throw new Exception("One empty line is needed in the message");
    }
    else {
      strTemp = new StringBuffer(strTemp).append(strParmName).append(" ").toString();
      // The second name goes through the same separator conversion and checkName test as the
      // first.
      strParmName = in.readLine();
      if (strParmName == null)
        throw new Exception("No old name exists in the message!");
      strTemp = new StringBuffer(strTemp).append(strParmName).append(" ").toString();
      strParmName = strParmName.replace('\\', strFS.charAt(0));
      strParmName = strParmName.replace('/', strFS.charAt(0));
      strParmName = checkName(strParmName);
      if (messageType == MessageNameEnum.COPYSYSSESSION) {
        strNewName = strEClientHtmlPageDir + strParmName + SYSSESSIONEXT;
      }
      else if (messageType == MessageNameEnum.COPYSYSATTRIBUTE) {
        strNewName = strEClientHtmlPageDir + strParmName + SYSATTRIBUTEEXT;
      }
      else if (messageType == MessageNameEnum.COPYSYSKEYBOARD) {
        strNewName = strEClientHtmlPageDir + strParmName + SYSKEYBOARDEXT;
      }

      eComesServerServlet.logger.log(MessageName.messageNames[messageType].toString(), strTemp);
    }
  }

  /**
   * Unlike copy, keeps the two names bare, with no base prefix or extension, because renameFile
   * needs the machine part before the first separator and the session name after the last one to
   * update references.
   */
  private void renameParse(int messageType, BufferedReader in) throws Exception {
    String strTemp = new String();
    strOldParmName = in.readLine();
    if (strOldParmName == null)
      throw new Exception("No old name exists in the message!");
    strTemp = new StringBuffer(strTemp).append(strOldParmName).append(" ").toString();

    strOldParmName = strOldParmName.replace('\\', strFS.charAt(0));
    strOldParmName = strOldParmName.replace('/', strFS.charAt(0));
    strOldParmName = checkName(strOldParmName);
    strParmName = in.readLine();
    if (strParmName == null ||
        strParmName.length() != 0)
    {
      throw new Exception("One empty line is needed in the message");
    }
    else {
      strTemp = new StringBuffer(strTemp).append(strParmName).append(" ").toString();
      strNewParmName = in.readLine();
      if (strNewParmName == null)
        throw new Exception("No old name exists in the message!");
      strTemp = new StringBuffer(strTemp).append(strNewParmName).append(" ").toString();
      strNewParmName = strNewParmName.replace('\\', strFS.charAt(0));
      strNewParmName = strNewParmName.replace('/', strFS.charAt(0));
      strNewParmName = checkName(strNewParmName);

      eComesServerServlet.logger.log(MessageName.messageNames[messageType].toString(), strTemp);
    }
  }

  /**
   * Only stores the checked name; deleteFile builds the path from strParmName and does the work in
   * the response.
   */
  private void deleteParse(int messageType, BufferedReader in) throws Exception {
    String strTemp = new String();
    strParmName = in.readLine();
    if (strParmName == null)
      throw new Exception("No file name exists in the message!");
    strTemp = new StringBuffer(strTemp).append(strParmName).append(" ").toString();

    strParmName = strParmName.replace('\\', strFS.charAt(0));
    strParmName = strParmName.replace('/', strFS.charAt(0));
    strParmName = checkName(strParmName);

    eComesServerServlet.logger.log(MessageName.messageNames[messageType].toString(), strTemp);
  }

  /**
   * Walks from the full name up through every parent, so a .. at any depth is caught. Example:
   * a/../b is checked as b, then .., and throws; a/b..c passes because its part is b..c, not ..
   * itself. The name is returned unchanged.
   */
  private String checkName(String strName) throws Exception {
    File f = new File(strName);
    if (f.isAbsolute())
      throw new Exception("Invalid file name in the message!");
    while (f != null) {
      if ("..".equals(f.getName()))
        throw new Exception("Invalid file name in the message!");
      f = f.getParentFile();
    }
    return strName;
  }

  /**
   * Clears cached listings at both ends, then copies through the superclass. The source's
   * directory loses its index of this kind and the directory above it loses
   * Eclientsessionlist.htm. The destination's pair is cleared only when its directory differs from
   * the source directory, compared ignoring case. No user, group or session references are changed
   * by a copy.
   */
  public void copyFile(String strSource, String strDest, int messageType,
                       PrintWriter out) throws Exception
  {
    int fsIndex = strSource.lastIndexOf(strFS.charAt(0));
    String strSPath = null;
    if(fsIndex > 0){
     strSPath = strSource.substring(0,fsIndex) ;
     File indexFile = null;
     if(messageType == MessageNameEnum.COPYSYSSESSION){
      indexFile = new File( new StringBuffer(strSPath).append(strFS).append(SYSSESSIONSINDEX).toString());
     }else if(messageType == MessageNameEnum.COPYSYSATTRIBUTE){
      indexFile = new File( new StringBuffer(strSPath).append(strFS).append(SYSATTRIBUTESINDEX).toString());
      }else if(messageType == MessageNameEnum.COPYSYSKEYBOARD){
      indexFile = new File(new StringBuffer(strSPath).append(strFS).append(SYSKEYBOARDSINDEX).toString());
     }
     if(indexFile != null){
      if( indexFile.exists()){
       indexFile.delete();
      }
     }
    }
    if(strSPath != null){
     fsIndex = strSPath.lastIndexOf(strFS.charAt(0));
    }
    if(fsIndex > 0){
     String strSParent = strSPath.substring(0,fsIndex) ;
     File indexFile = new File( new StringBuffer(strSParent).append(strFS).append(ECLIENTSESSIONLIST).append(HTMLFILEEXT).toString());
     if(indexFile != null){
      if( indexFile.exists()){
       indexFile.delete();
      }
     }
    }


    // The destination directory is everything before the last separator of strDest; if the source
    // had no parent, strSPath is null, equalsIgnoreCase returns false, and the destination caches
    // are cleared.
    int dfsIndex = strDest.lastIndexOf(strFS.charAt(0));
    String strDPath = strDest.substring(0,dfsIndex) ;
    if(!strDPath.equalsIgnoreCase(strSPath)){
     File indexFile = null;
     if(messageType == MessageNameEnum.COPYSYSSESSION){
      indexFile = new File( new StringBuffer(strDPath).append(strFS).append(SYSSESSIONSINDEX).toString());
     }else if(messageType == MessageNameEnum.COPYSYSATTRIBUTE){
      indexFile = new File( new StringBuffer(strDPath).append(strFS).append(SYSATTRIBUTESINDEX).toString());
      }else if(messageType == MessageNameEnum.COPYSYSKEYBOARD){
      indexFile = new File(new StringBuffer(strDPath).append(strFS).append(SYSKEYBOARDSINDEX).toString());
     }
     if(indexFile != null){
      if( indexFile.exists()){
       indexFile.delete();
      }
     }
     if(strDPath != null){
      dfsIndex = strDPath.lastIndexOf(strFS.charAt(0));
     }
     if(dfsIndex > 0){
      strDPath = strDPath.substring(0,dfsIndex) ;
      File dinFile = new File( new StringBuffer(strDPath).append(strFS).append(ECLIENTSESSIONLIST).append(HTMLFILEEXT).toString());
      if(dinFile != null){
       if( dinFile.exists()){
        dinFile.delete();
       }
      }
     }
    }

    // The caches are removed before the copy, so even a failing copy leaves them deleted;
    // readIndexFile rebuilds the index on the next index request for that directory.
    super.copyFile(strSource, strDest, out);
  }

  /**
   * getResponseMessage calls this only with 13, 21 or 28. strSource and strDest are the bare names
   * from renameParse, and the full paths are built here with the type's extension. After clearing
   * caches the same way as copyFile, it rewrites references to the old name and then renames the
   * file through the superclass, so references are updated before the file itself moves.
   */
  public void renameFile(String strSource, String strDest, int messageType,
                         PrintWriter out) throws
      Exception
  {
    String strFSourceName = null;
    String strFDestName = null;
    if (messageType == MessageNameEnum.RENAMESYSSESSION) {
      strFSourceName = strEClientHtmlPageDir + strSource + SYSSESSIONEXT;
      strFDestName = strEClientHtmlPageDir + strDest + SYSSESSIONEXT;

    }
    else if (messageType == MessageNameEnum.RENAMESYSATTRIBUTE) {
      strFSourceName = strEClientHtmlPageDir + strSource + SYSATTRIBUTEEXT;
      strFDestName = strEClientHtmlPageDir + strDest + SYSATTRIBUTEEXT;
    }
    else if (messageType == MessageNameEnum.RENAMESYSKEYBOARD) {
      strFSourceName = strEClientHtmlPageDir + strSource + SYSKEYBOARDEXT;
      strFDestName = strEClientHtmlPageDir + strDest + SYSKEYBOARDEXT;
    }
    // Cache clearing mirrors copyFile, applied to the full source path built above.
    int fsIndex = strFSourceName.lastIndexOf(strFS.charAt(0));
    String strSPath = null;
    if(fsIndex > 0){
     strSPath = strFSourceName.substring(0,fsIndex) ;
     File indexFile = null;
     if(messageType == MessageNameEnum.RENAMESYSSESSION){
      indexFile = new File( new StringBuffer(strSPath).append(strFS).append(SYSSESSIONSINDEX).toString());
     }else if(messageType == MessageNameEnum.RENAMESYSATTRIBUTE){
      indexFile = new File( new StringBuffer(strSPath).append(strFS).append(SYSATTRIBUTESINDEX).toString());
     }else if(messageType == MessageNameEnum.RENAMESYSKEYBOARD){
      indexFile = new File(new StringBuffer(strSPath).append(strFS).append(SYSKEYBOARDSINDEX).toString());
     }
     if(indexFile != null){
      if( indexFile.exists()){
       indexFile.delete();
      }
     }
    }
    if(strSPath != null){
     fsIndex = strSPath.lastIndexOf(strFS.charAt(0));
    }
    if(fsIndex > 0){
     String strSParent = strSPath.substring(0,fsIndex) ;
     File indexFile = new File( new StringBuffer(strSParent).append(strFS).append(ECLIENTSESSIONLIST).append(HTMLFILEEXT).toString());
     if(indexFile != null){
      if( indexFile.exists()){
       indexFile.delete();
      }
     }
    }


    // Destination caches are cleared only when the destination directory differs from the
    // source's, compared ignoring case.
    int dfsIndex = strFDestName.lastIndexOf(strFS.charAt(0));
    String strDPath = strFDestName.substring(0,dfsIndex) ;
    if(!strDPath.equalsIgnoreCase(strSPath)){
     File indexFile = null;
     if(messageType == MessageNameEnum.RENAMESYSSESSION){
      indexFile = new File( new StringBuffer(strDPath).append(strFS).append(SYSSESSIONSINDEX).toString());
     }else if(messageType == MessageNameEnum.RENAMESYSATTRIBUTE){
      indexFile = new File( new StringBuffer(strDPath).append(strFS).append(SYSATTRIBUTESINDEX).toString());
      }else if(messageType == MessageNameEnum.RENAMESYSKEYBOARD){
      indexFile = new File(new StringBuffer(strDPath).append(strFS).append(SYSKEYBOARDSINDEX).toString());
     }
     if(indexFile != null){
      if( indexFile.exists()){
       indexFile.delete();
      }
     }
     if(strDPath != null){
      dfsIndex = strDPath.lastIndexOf(strFS.charAt(0));
     }
     if(dfsIndex > 0){
      strDPath = strDPath.substring(0,dfsIndex) ;
      File dinFile = new File( new StringBuffer(strDPath).append(strFS).append(ECLIENTSESSIONLIST).append(HTMLFILEEXT).toString());
      if(dinFile != null){
       if( dinFile.exists()){
        dinFile.delete();
       }
      }
     }
    }


    // Sessions are referenced from user and group files; attributes and keyboards are referenced
    // from the [Session Profile] section of the machine's session files.
    if (messageType == MessageNameEnum.RENAMESYSSESSION) {
      renameSession(strSource, strDest, out);
    }
    else if (messageType == MessageNameEnum.RENAMESYSATTRIBUTE) {
      // Attributes.zax has 14 characters; dropping the 4 of .zax gives the key Attributes, the
      // same key readSessionInfo reads.
      renameAttributeKeyboard(SYSATTRIBUTESINDEX.substring(0,
          SYSATTRIBUTESINDEX.
          length() - 4), strSource, strDest, out);
    }
    else if (messageType == MessageNameEnum.RENAMESYSKEYBOARD) {
      renameAttributeKeyboard("Keyboard", strSource, strDest, out);
    }

    super.renameFile(strFSourceName, strFDestName, out);

  }

  /**
   * Turns both machine directory names into section headers and moves or renames the session entry
   * in every user and group file. Example: source host1dsp/Sessions/s1 and destination
   * host1dsp/Sessions/s2 give old name s1, new name s2 and the header [host1 DISPLAY] for both, so
   * each list replaces s1 with s2 in place.
   */
  private void renameSession(String strSource, String strDest, PrintWriter out)
      throws Exception
  {

    // Both names need a separator: with none, indexOf returns -1 and substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    String strOldSessionName = strSource.substring(strSource.lastIndexOf(strFS.
        charAt(0)) + 1);
    String strMachineName = strSource.substring(0, strSource.indexOf(strFS.charAt(0)));

    String strNewSessionName = strDest.substring(strDest.lastIndexOf(strFS.
        charAt(0)) + 1);
    String strMachineName1 = strDest.substring(0, strDest.indexOf(strFS.charAt(0)));

    final String[] strConstant = {
        "dsp",
        "prt"
    };

    final String[] strPrefix = {
        "[", "]"}
    ;

    final String[] strSuffix = {
        " DISPLAY", " PRINTER"}
    ;

    // A trailing dsp becomes " DISPLAY" and a trailing prt becomes " PRINTER", inside brackets, so
    // hostprt gives [host PRINTER]. The check is case-sensitive, and the result ends in a bracket,
    // so at most one suffix is replaced per name.
    for (int i = 0; i < strConstant.length; i++) {
      if (strMachineName.endsWith(strConstant[i]))
        strMachineName = strPrefix[0]
                         +
                         strMachineName.substring(0,
                                                  strMachineName.length() -
                                                  strConstant[i].length())
                         + strSuffix[i] + strPrefix[1];

      if (strMachineName1.endsWith(strConstant[i]))
        strMachineName1 = strPrefix[0]
                          +
                          strMachineName1.substring(0,
                                                    strMachineName1.length() -
                                                    strConstant[i].length())
                          + strSuffix[i] + strPrefix[1];
    }

    // Catches spellings the case-sensitive loop left alone, for example VTDSP, which becomes [VT
    // DISPLAY].
    if (strMachineName.equalsIgnoreCase("Vtdsp"))
      strMachineName = "[VT DISPLAY]";

    if (strMachineName1.equalsIgnoreCase("Vtdsp"))
      strMachineName1 = "[VT DISPLAY]";

    File indexFile;
    String[] strIndexList;

    // File.list returns null when Users is missing or is not a directory, so the loop below needs
    // that directory to exist.
    indexFile = new File(strUSERSDIR);
    String strUserExtension = SYSUSEREXT.substring(1);
    strIndexList = indexFile.list(new eComesFilenameFilter(strUserExtension));

    int dotIndex = 0;
    for (int i = 0; i < strIndexList.length; i++) {
      if (renameSessionInFile(new StringBuffer(strUSERSDIR).append(strFS).append(strIndexList[i]).toString(), strMachineName, strOldSessionName, strMachineName1, strNewSessionName) == true) {
        // Recovers the user's base name: for alice.zur, lastIndexOf("zur") is 6 and substring(0,
        // 5) drops the dot, leaving alice, from which the .htm path is built together with
        // strUSERSDIR.
        dotIndex = strIndexList[i].lastIndexOf(strUserExtension);
        String strHtmFile = strIndexList[i].substring(0, dotIndex - 1);
        strHtmFile = new StringBuffer(strUSERSDIR).append(strFS).append(strHtmFile).append(HTMLFILEEXT).toString();
        File htmFile = new File(strHtmFile);
        if (htmFile.exists()){
         htmFile.delete();
        }
      }
    }

    // Group files get the same rewrite, but no page is deleted for them.
    indexFile = new File(strGROUPSDIR);
    String strGroupExtension = GROUPEXT.substring(1);
    strIndexList = indexFile.list(new eComesFilenameFilter(strGroupExtension));

    for (int i = 0; i < strIndexList.length; i++) {
      renameSessionInFile(new StringBuffer(strGROUPSDIR).append(strFS).append(strIndexList[i]).toString(), strMachineName, strOldSessionName, strMachineName1, strNewSessionName);
    }
  }

  /**
   * Renames a reference to an attribute or keyboard set in every session file of the machine's
   * Sessions directory. Both names must start with the same machine directory, compared ignoring
   * case; otherwise it throws before any file is touched. The new value is the last part of
   * strDest.
   */
  private void renameAttributeKeyboard(String strKeyOrAttr, String strSource,
                                       String strDest, PrintWriter out) throws
      Exception
  {
    String strHead = "[Session Profile]";
    String strSessionName = strSource.substring(strSource.lastIndexOf(strFS.
        charAt(0)) + 1);
    String strMachineName = strSource.substring(0, strSource.indexOf(strFS.charAt(0)));
    String strNewSessionName = strDest.substring(strDest.lastIndexOf(strFS.
        charAt(0)) + 1);
    String strMachineName1 = strDest.substring(0, strDest.indexOf(strFS.charAt(0)));
    if (!strMachineName.equalsIgnoreCase(strMachineName1)) {
      throw new Exception(" You can not rename the attribute and keyname name into the different directory");
    }

    File indexFile;
    // Example: machine host1 gives the base prefix followed by host1, the separator and Sessions;
    // each file there accepted by eComesFilenameFilter for zwh is passed on for rewriting.
    String sessionFileDirectory = strEClientHtmlPageDir + strMachineName + strFS + "Sessions";
    String[] strIndexList;

    indexFile = new File(sessionFileDirectory);
    String strUserExtension = SYSSESSIONEXT.substring(1);
    strIndexList = indexFile.list(new eComesFilenameFilter(strUserExtension));

    for (int i = 0; i < strIndexList.length; i++) {
      renameAttributeKeyboardInFile(new StringBuffer(sessionFileDirectory).
                                    append(strFS).append(strIndexList[i]).
                                    toString(), strKeyOrAttr, strHead,
                                    strSessionName, strNewSessionName);
    }

  }

  /**
   * When called from getResponseMessage, strDest and the field strParmName hold the same name. The
   * local strFileName, which hides the field, is built from strParmName with the type's extension.
   * Caches are cleared as in copyFile, references are removed next, and the file is deleted last
   * through the superclass.
   */
  public void deleteFile(String strDest, int messageType, PrintWriter out) throws Exception{
    String strFileName = null;
    if (messageType == MessageNameEnum.DELETESYSSESSION) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSSESSIONEXT;

    }
    else if (messageType == MessageNameEnum.DELETESYSATTRIBUTE) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSATTRIBUTEEXT;
    }
    else if (messageType == MessageNameEnum.DELETESYSKEYBOARD) {
      strFileName = strEClientHtmlPageDir + strParmName + SYSKEYBOARDEXT;
    }
    int fsIndex = strFileName.lastIndexOf(strFS.charAt(0));
    String strSPath = null;
    if(fsIndex > 0){
     strSPath = strFileName.substring(0,fsIndex) ;
     File indexFile = null;
     if(messageType == MessageNameEnum.DELETESYSSESSION){
      indexFile = new File( new StringBuffer(strSPath).append(strFS).append(SYSSESSIONSINDEX).toString());
     }else if(messageType == MessageNameEnum.DELETESYSATTRIBUTE){
      indexFile = new File( new StringBuffer(strSPath).append(strFS).append(SYSATTRIBUTESINDEX).toString());
     }else if(messageType == MessageNameEnum.DELETESYSKEYBOARD){
      indexFile = new File(new StringBuffer(strSPath).append(strFS).append(SYSKEYBOARDSINDEX).toString());
     }
     if(indexFile != null){
      if( indexFile.exists()){
       indexFile.delete();
      }
     }
    }
    if(strSPath != null){
     fsIndex = strSPath.lastIndexOf(strFS.charAt(0));
    }
    if(fsIndex > 0){
     strSPath = strSPath.substring(0,fsIndex) ;
     File indexFile = new File( new StringBuffer(strSPath).append(strFS).append(ECLIENTSESSIONLIST).append(HTMLFILEEXT).toString());
     if(indexFile != null){
      if( indexFile.exists()){
       indexFile.delete();
      }
     }
    }

    // Session deletes drop the entry from user and group lists; attribute and keyboard deletes
    // point session profiles that used the name back to Default.
    if (messageType == MessageNameEnum.DELETESYSSESSION) {
     deleteSession(strDest,out);
    }
    else if (messageType == MessageNameEnum.DELETESYSATTRIBUTE) {
      deleteAttributeKeyboard(SYSATTRIBUTESINDEX.substring(0,
          SYSATTRIBUTESINDEX.length() - 4), strDest, out);
    }
    else if (messageType == MessageNameEnum.DELETESYSKEYBOARD) {
      deleteAttributeKeyboard("Keyboard", strDest, out);
    }

    super.deleteFile(strFileName, out);
  }

  /**
   * Maps the machine directory to its section header the same way renameSession does, then removes
   * the session name from that section in each user and group file, deleting a user's .htm page
   * when that user's file changed.
   */
  private void deleteSession(String strDest, PrintWriter out)
      throws Exception
  {
    String strOldSessionName = strDest.substring(strDest.lastIndexOf(strFS.
        charAt(0)) + 1);
    String strMachineName = strDest.substring(0, strDest.indexOf(strFS.charAt(0)));
    final String[] strConstant = {
        "dsp",
        "prt"
    };

    final String[] strPrefix = {
        "[", "]"}
    ;

    final String[] strSuffix = {
        " DISPLAY", " PRINTER"}
    ;

    for (int i = 0; i < strConstant.length; i++) {
      if (strMachineName.endsWith(strConstant[i]))
        strMachineName = strPrefix[0]
                         +
                         strMachineName.substring(0,
                                                  strMachineName.length() -
                                                  strConstant[i].length())
                         + strSuffix[i] + strPrefix[1];
    }

    if (strMachineName.equalsIgnoreCase("Vtdsp"))
      strMachineName = "[VT DISPLAY]";


    File indexFile;
    String[] strIndexList;

    indexFile = new File(strUSERSDIR);
    String strUserExtension = SYSUSEREXT.substring(1);
    strIndexList = indexFile.list(new eComesFilenameFilter(strUserExtension));

    int dotIndex = 0;
    for (int i = 0; i < strIndexList.length; i++) {
      // deleteSessionInFile returns true only when it removed at least one entry, so users whose
      // file did not change keep their page.
      if (deleteSessionInFile(new StringBuffer(strUSERSDIR).
      append(strFS).append(strIndexList[i]).toString(), strMachineName, strOldSessionName) == true) {
        dotIndex = strIndexList[i].lastIndexOf(strUserExtension);
        String strHtmFile = strIndexList[i].substring(0, dotIndex - 1);
        strHtmFile = new StringBuffer(strUSERSDIR).append(strFS).append(strHtmFile).append(HTMLFILEEXT).toString();
        File htmFile = new File(strHtmFile);
        if (htmFile.exists()){
         htmFile.delete();
        }
      }
    }

    indexFile = new File(strGROUPSDIR);
    String strGroupExtension = GROUPEXT.substring(1);
    strIndexList = indexFile.list(new eComesFilenameFilter(strGroupExtension));

    for (int i = 0; i < strIndexList.length; i++) {
      deleteSessionInFile(new StringBuffer(strGROUPSDIR).
                          append(strFS).append(strIndexList[i]).toString(), strMachineName, strOldSessionName);
    }
  }
  /**
   * There is no directory check here: the machine is the part of strDest before its first
   * separator, and each session file there whose [Session Profile] entry named the deleted set is
   * rewritten.
   */
  private void deleteAttributeKeyboard( String strKeyOrAttr, String strDest, PrintWriter out) throws Exception{
   String strHead = "[Session Profile]";
   String strSessionName = strDest.substring(strDest.lastIndexOf(strFS.charAt(0)) + 1);
   String strMachineName = strDest.substring(0, strDest.indexOf(strFS.charAt(0)));

    File indexFile;
    String sessionFileDirectory = strEClientHtmlPageDir + strMachineName + strFS + "Sessions";
    String[] strIndexList;

    indexFile = new File(sessionFileDirectory);
    String strUserExtension = SYSSESSIONEXT.substring(1);
    strIndexList = indexFile.list(new eComesFilenameFilter(strUserExtension));

    // Default is the same fallback that readSessionInfo uses when a profile has no value.
    for (int i = 0; i < strIndexList.length; i++) {
      renameAttributeKeyboardInFile(new StringBuffer(sessionFileDirectory).
                                    append(strFS).append(strIndexList[i]).
                                    toString(), strKeyOrAttr, strHead,
                                    strSessionName, "Default");
    }


  }

  /**
   * Rebuilds the requested kind of index before reading it, so the response reflects the directory
   * as it is now. Whatever file name came in, only its parent is kept and the fixed index name is
   * used: x.zsx becomes Sessions.zsx in the same directory. The first status code is written only
   * after the file is open; errors while building or opening are rethrown with the file name
   * added, and nothing is written to out.
   */
  public void readIndexFile(String strFileName, int messageType, PrintWriter out) throws
      Exception
  {
    BufferedReader in = null;
    try {
      File indexFile = new File(strFileName);
      if (messageType == MessageNameEnum.GETSYSSESSIONINDEX) {
        if (!indexFile.getName().equals(SYSSESSIONSINDEX))
          indexFile = new File(indexFile.getParent() + strFS + SYSSESSIONSINDEX);
        createSessionIndex(indexFile);
      }
      else if (messageType == MessageNameEnum.GETSYSATTRIBUTEINDEX) {
        if (!indexFile.getName().equals(SYSATTRIBUTESINDEX))
          indexFile =new File (indexFile.getParent() + strFS + SYSATTRIBUTESINDEX);

        createAttributeIndex(indexFile);
      }
      else if (messageType == MessageNameEnum.GETSYSKEYBOARDINDEX) {
        if (!indexFile.getName().equals(SYSKEYBOARDSINDEX))
          indexFile = new File(indexFile.getParent() + strFS + SYSKEYBOARDSINDEX);
        createKeyboardIndex(indexFile);
      }

      // For another message type, no index is built and the given file is opened as it is.
      FileReader fr = new FileReader(indexFile );
      in = new BufferedReader(fr);
    }
    catch (Exception e1) {
      String strTemp = new StringBuffer("Error to read the file :").
          append(strFileName).toString();
      strTemp = new StringBuffer(strTemp).append("\r\n").append(e1.getMessage()).toString();
      throw new Exception(strTemp);
    }
    out.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);

    String strTemp = null;
    while ((strTemp = in.readLine()) != null) {
      out.println(strTemp);
    }
    in.close();
  }

  /**
   * Writes a [SESSIONS] list of every .zwh file in the index's directory, then one [name] block
   * per session with its Keyboard= and Attributes= lines. Example: a.zwh and b.zwh give
   * NumberOfSessions=2, Session1=a, Session2=b and a blank line, then [a] with its two lines and a
   * blank line, and the same for b. The order follows File.list, which promises none. On any
   * failure the partial file is closed and deleted, and the error is rethrown.
   */
  private void createSessionIndex(File indexFile) throws Exception{
   String strTemp = null;
   PrintWriter indexWriter = null;
   try{
    indexWriter = new PrintWriter(new FileOutputStream(indexFile));
    indexWriter.println("[SESSIONS]");
    String dirName = indexFile.getParent();
    File indexFileDir = new File(dirName);
    String sessionExtension = SYSSESSIONEXT.substring(1);
    String[] strIndexList = indexFileDir.list(new eComesFilenameFilter(sessionExtension));

    Vector attrHeader = new Vector();
    Vector keyValue = new Vector();
    Vector attrValue = new Vector();
    indexWriter.println(new StringBuffer("NumberOfSessions=").append(strIndexList.length).
                          toString());
    int index=0;
    for (int i = 0; i < strIndexList.length; i++) {
       strTemp = strIndexList[i];
       // Removes the four characters of .zwh, so a.zwh becomes a.
       strTemp = strTemp.substring(0, strTemp.length() - SYSSESSIONEXT.length() );
       strTemp = new StringBuffer("[").append(strTemp).append("]").toString();
       attrHeader.addElement(strTemp);
       strTemp = new StringBuffer("Session").append(index+1).append("=").append(strIndexList[i].substring(0,strIndexList[i].length() - SYSSESSIONEXT.length() )).toString();
       indexWriter.println(strTemp);
       index++;
       // readSessionInfo adds exactly one element to each vector per call, keeping keyValue and
       // attrValue index-aligned with attrHeader for the loop below.
       readSessionInfo(new StringBuffer(dirName).append(strFS).append(strIndexList[i]).toString(), keyValue, attrValue);
    }
    indexWriter.println();
    for(int i = 0; i < attrHeader.size(); i++){
       indexWriter.println(attrHeader.elementAt(i));
       indexWriter.println(keyValue.elementAt(i));
       indexWriter.println(attrValue.elementAt(i));
       indexWriter.println();
    }

    indexWriter.close();
   }catch(Exception e1){
    if(indexWriter!= null)
     indexWriter.close();
    if(indexFile.exists())
     indexFile.delete();
    strTemp = new StringBuffer("Error to create the session index file").toString();
    strTemp = new StringBuffer(strTemp).append("\r\n").append(e1.getMessage()).toString();
    throw new Exception(strTemp);
   }

  }

  /**
   * Supplies the Keyboard and Attributes lines of one session file for createSessionIndex. Only
   * the first [Session Profile] section counts, matched ignoring case. Each line replaces its
   * default only when it has a non-empty value; otherwise Default stays, as it also does when the
   * file does not exist. Exactly one element is appended to each vector.
   */
  public void readSessionInfo(String fileName, Vector keyValue, Vector attrValue) throws Exception{
   File machineFile = new File(fileName);
   String[] value = {"Keyboard=Default", "Attributes=Default"};
   if(machineFile.exists()){
    FileReader fr = new FileReader(machineFile);
    BufferedReader in = new BufferedReader(fr);
    String strTemp = null;
    boolean sessionInfoFlag = false;
    while(sessionInfoFlag == false && in != null && (strTemp = in.readLine()) != null){
     // A header is any line longer than two characters that starts with an opening bracket and
     // ends with a closing one; every line before the profile header is skipped.
     if (strTemp.length() <= 2 ||
         strTemp.charAt(0) != '[' ||
         strTemp.charAt(strTemp.length() - 1) != ']') {
      continue;

     }
     if(strTemp.equalsIgnoreCase("[Session Profile]")){
      sessionInfoFlag = true;

      // At most two key lines are counted, and scanning also stops at the next header or at end of
      // file. The count grows for a Keyboard or Attributes key even when its value is empty, so
      // Keyboard= uses one of the two turns and keeps the default. Example: Keyboard=A then
      // Keyboard=B stores Keyboard=B and stops, leaving Attributes=Default.
      int routeFieldNumber = value.length;
      int readRouteNumber = 0;
      while(readRouteNumber < routeFieldNumber &&
         (strTemp = in.readLine()) != null &&
          (strTemp.length() > 2 &&
          strTemp.charAt(0) == '[' &&
          strTemp.charAt(strTemp.length() - 1) == ']') == false){
        // Lines without an equals sign, or starting with one, are skipped without counting.
        int equalMarkIndex = strTemp.indexOf("=");
        if(equalMarkIndex <= 0)
         continue;
        String keyName = strTemp.substring(equalMarkIndex + 1);
        String attributeName = strTemp.substring(0, equalMarkIndex);
        if(keyName == null || attributeName == null)
         continue;
        // The whole line is stored, so the key keeps the case it has in the file.
        if(attributeName.equalsIgnoreCase("Keyboard")){
         if(keyName.length() > 0 )
          value[0] = strTemp;
          readRouteNumber ++;
        } else if(attributeName.equalsIgnoreCase("Attributes")){
         if(keyName.length() > 0 )
          value[1] = strTemp;
          readRouteNumber ++;
        }
       }
     }
    }
    if(in != null)
     in.close();

   }
   keyValue.addElement(value[0]);
   attrValue.addElement(value[1]);

  }

  /**
   * Writes [ATTRIBUTES], NumberOfAttributes and one AttributeN=name line per .zat file in the
   * index's directory, numbered from 1; a failure deletes the partial file and rethrows.
   */
  private void createAttributeIndex(File indexFile) throws Exception{
   String strTemp = null;
   PrintWriter indexWriter = null;
   try{
    indexWriter = new PrintWriter(new FileOutputStream(indexFile));
    indexWriter.println("[ATTRIBUTES]");
    File indexFileDir = new File(indexFile.getParent());
    String attributeExtension = SYSATTRIBUTEEXT.substring(1);
    String[] strIndexList = indexFileDir.list(new eComesFilenameFilter(attributeExtension));
    indexWriter.println(new StringBuffer("NumberOfAttributes=").append(strIndexList.length).toString());
    for (int i = 0; i < strIndexList.length; i++) {
     strTemp = strIndexList[i];
     // Example: blue.zat as the second listed file gives Attribute2=blue.
     strTemp = new StringBuffer("Attribute").append(i+1).append("=").
        append(strTemp.substring(0, strTemp.length() - SYSATTRIBUTEEXT.length())).toString();
     indexWriter.println(strTemp);
    }
    indexWriter.close();
   }catch(Exception e1){
    if(indexWriter != null)
     indexWriter.close();
    if(indexFile.exists())
     indexFile.delete();
    strTemp = new StringBuffer("Error to create the attribute index file").toString();
    strTemp = new StringBuffer(strTemp).append("\r\n").append(e1.getMessage()).toString();
    throw new Exception(strTemp);
   }
  }

  /**
   * Same as createAttributeIndex but for .zkb files, writing [KEYBOARDS], NumberOfKeyboards and
   * KeyboardN lines.
   */
  private void createKeyboardIndex(File indexFile) throws Exception {
   String strTemp = null;
   PrintWriter indexWriter = null;
   try{
    indexWriter = new PrintWriter(new FileOutputStream(indexFile));

    indexWriter.println("[KEYBOARDS]");
    File indexFileDir = new File(indexFile.getParent());
    String keyboardExtension = SYSKEYBOARDEXT.substring(1);
    String[] strIndexList = indexFileDir.list(new eComesFilenameFilter(keyboardExtension));
    indexWriter.println(new StringBuffer("NumberOfKeyboards=").append(strIndexList.length).toString());
    for (int i = 0; i < strIndexList.length; i++) {
     strTemp = strIndexList[i];
     strTemp = new StringBuffer("Keyboard").append(i+1).append("=").
        append(strTemp.substring(0, strTemp.length() - SYSKEYBOARDEXT.length())).toString();
     indexWriter.println(strTemp);
    }
    indexWriter.close();
   }catch(Exception e1){
    if(indexWriter != null)
     indexWriter.close();
    if(indexFile.exists())
     indexFile.delete();
    strTemp = new StringBuffer("Error to create the keyboard index file").toString();
    strTemp = new StringBuffer(strTemp).append("\r\n").append(e1.getMessage()).toString();
    throw new Exception(strTemp);
   }
  }

  /**
   * Rewrites one user or group file in memory. head and newHead are the old and new machine
   * headers, oldName is the session to move or rename, and newValue is its new name. In the old
   * section the entry is renamed in place when the headers match ignoring case, or dropped with
   * later entries renumbered down when they differ. The result tells the caller whether to discard
   * cached pages.
   */
  private boolean renameSessionInFile(String fileName, String head,
                                      String oldName, String newHead,
                                      String newValue) throws Exception
  {
    boolean isUpdated = false;
    File fileName1 = new File(fileName);
    FileReader fr = new FileReader(fileName1);
    BufferedReader in = new BufferedReader(fr);
    Vector content = new Vector();
    String line = null;
    boolean entryExist = false;
    boolean newEntryExist = false;
    // Compared ignoring case, so headers that differ only in case count as the same machine and
    // the entry is renamed in place.
    boolean oldSameAsNew = newHead.equalsIgnoreCase(head);

    try {
      while (in != null && (line = in.readLine()) != null) {
        // Every line read is stored first, including the section header, so the rebuilt count and
        // entries follow that header in content.
        content.addElement(line);
        if (entryExist == false && line.equalsIgnoreCase(head)) {
          entryExist = true;

          // The line right after the header must be NumberOfSessions=n; any other key throws.
          line = in.readLine();
          int equalMarkIndex = line.indexOf("=");
          if (!line.substring(0, equalMarkIndex).
              equalsIgnoreCase("NumberOfSessions"))
            throw new Exception(new StringBuffer(
                "Error to read the user file").append(fileName1.getPath()).
                                toString());

          // Integer.parseInt throws NumberFormatException for a non-numeric count, which abandons
          // the whole rewrite.
          int sessionNumber = Integer.parseInt(line.substring(equalMarkIndex + 1));

          // Moving to another section removes one entry from this one.
          if (oldSameAsNew)
            content.addElement(new StringBuffer("NumberOfSessions").
                               append("=").
                               append(sessionNumber).toString());
          else
            content.addElement(new StringBuffer("NumberOfSessions").
                               append("=").
                               append(sessionNumber - 1).toString());

          // Remember this index of Vector line
          int orgIndex = content.size() - 1;

          String keyName;
          int sessionIndex = 0;
          // Reads exactly n entry lines and renumbers them with sessionIndex. Example with different
          // headers: NumberOfSessions=3 with a, s1 and c, and oldName s1, becomes
          // NumberOfSessions=2, Session1=a, Session2=c. With equal headers and newValue s2, the
          // count stays 3 and the second line becomes Session2=s2.
          for (int m = 0; m < sessionNumber; m++) {
            line = in.readLine();
            sessionIndex++;
            equalMarkIndex = line.indexOf("=");
            if (equalMarkIndex < 0)
              throw new Exception(new StringBuffer(
                  "Error to read the user file").
                                  append(fileName1.getPath()).toString());
            keyName = line.substring(equalMarkIndex + 1);
            if (!keyName.equalsIgnoreCase(oldName))
              content.addElement(
                  new StringBuffer("Session").append(sessionIndex).append("=").
                  append(keyName).toString());
            else {
              isUpdated = true;
              if (oldSameAsNew)
                content.addElement(
                    new StringBuffer("Session").append(sessionIndex).append("=").
                    append(newValue).toString());
              else
                sessionIndex--;
            }
          }
          // Restore the original NumberOfSessions when no entry was removed
          if (!oldSameAsNew && sessionIndex != sessionNumber - 1)
            content.setElementAt(new StringBuffer("NumberOfSessions").
                                 append("=").
                                 append(sessionNumber).toString(), orgIndex);
        }

        // Add the session to the section of the new machine
        if (!oldSameAsNew
            && newEntryExist == false
            && line.equalsIgnoreCase(newHead)) {
          newEntryExist = true;
          // Same count check as above; the count is first written as n + 1 and corrected below when
          // an equal entry is dropped. Example: NumberOfSessions=2 with x and y, and newValue z,
          // becomes NumberOfSessions=3 with Session3=z; if y equals oldName, the result is
          // NumberOfSessions=2, Session1=x, Session2=z.
          String countLine = in.readLine();
          int equalMarkIndex = countLine.indexOf("=");
          if (!countLine.substring(0, equalMarkIndex).
              equalsIgnoreCase("NumberOfSessions"))
            throw new Exception(new StringBuffer(
                "Error to read the user file").append(fileName1.getPath()).
                                toString());

          int sessionNumber = Integer.parseInt(countLine.substring(equalMarkIndex + 1));
          content.addElement(new StringBuffer("NumberOfSessions").
                             append("=").append(sessionNumber +
              1).toString());

          int orgIndex = content.size() - 1;
          String keyName;

          int sessionIndex = 0;
          for (int m = 0; m < sessionNumber; m++) {
            String entryLine = in.readLine();
            sessionIndex++;
            equalMarkIndex = entryLine.indexOf("=");
            if (equalMarkIndex < 0)
              throw new Exception(new StringBuffer(
                  "Error to read the user file").
                                  append(fileName1.getPath()).toString());
            keyName = entryLine.substring(equalMarkIndex + 1);
            if (!keyName.equalsIgnoreCase(oldName))
              content.addElement(
                  new StringBuffer("Session").append(sessionIndex).append("=").
                  append(keyName).toString());
            else {
              isUpdated = true;
              sessionIndex--;
            }
          }
          if (sessionIndex == sessionNumber) {
            // The name does not occur in this section yet, append it.
            content.
                addElement(new StringBuffer("Session").
                           append(sessionNumber + 1).append("=").
                           append(newValue).toString());
          }
          else
            // The name occurred once and was removed, so the count stays
            // and the new entry takes the last number.
          {
            content.setElementAt(new StringBuffer("NumberOfSessions").
                                 append("=").
                                 append(sessionNumber).toString(), orgIndex);
            content.addElement(
                new StringBuffer("Session").append(sessionNumber).
                append("=").
                append(newValue).toString());
          }
        }
      }
    } finally {
      if (in != null)
        in.close();
    }
    // Check if any entries is changed. NO:Do nothing YES:Update to the file
    if (isUpdated == true) {
      writeVectorDataIntoFile(fileName, content);
    }
    return isUpdated;
  }

  /**
   * Within the first section equal to head (ignoring case), replaces the value of the first line
   * whose key equals keyName and whose value equals oldValue, both compared ignoring case, then
   * stops looking. All other lines, including later sections, are copied unchanged. Example:
   * Attributes=Blue with oldValue Blue and newValue Green becomes Attributes=Green. The file is
   * rewritten only when a line changed, and the result reports that.
   */
  private boolean renameAttributeKeyboardInFile(String fileName, String keyName,
                                                String head, String oldValue,
                                                String newValue) throws
      Exception
  {
    boolean isUpdated = false;
    File fileName1 = new File(fileName);
    FileReader fr = new FileReader(fileName1);
    BufferedReader in = new BufferedReader(fr);
    Vector content = new Vector();
    String line = null;
    boolean entryExist = false;

    int i = 0;
    String value, key;
    try {
      while (in != null && (line = in.readLine()) != null) {
        content.addElement(line);
        // After the first matching header, entryExist makes the outer loop only copy lines.
        if (entryExist == true || !line.equalsIgnoreCase(head))
          continue;
        entryExist = true;
        // OK,I found the section
        while ( (line = in.readLine()) != null) {
          // Already stepped into the next section, just store it and stop.
          if (line.length() > 2 &&
              line.charAt(0) == '[' &&
              line.charAt(line.length() - 1) == ']') {
            content.addElement(line);
            break;
          }
          // Blank lines inside the section are kept and skipped over.
          if (line.length() == 0) {
            content.addElement(line);
            continue;
          }

          // Any other non-header line in the section must contain an equals sign; otherwise the
          // whole update fails with an exception and nothing is written.
          i = line.indexOf("=");
          if (i < 0)
            throw new Exception(new StringBuffer(
                "Error to read the user file").
                                append(fileName1.getPath()).toString());
          value = line.substring(i + 1); // Value that need to be changed.
          key = line.substring(0, i); // Keyname that contained the value.
          // Found the corresponding entry.
          if (value.equalsIgnoreCase(oldValue) &&
              key.equalsIgnoreCase(keyName)) {
            // The key keeps its original spelling; only the value changes.
            line = new StringBuffer(key).append("=").
                append(newValue).toString();
            content.addElement(line);
            isUpdated = true;
            break;
          }
          else
            // Other line that don't need to change
            content.addElement(line);
        }
      }
    } finally {
      if (in != null)
        in.close();
    }
    // Check if any entries is changed. NO:Do nothing YES:Update to the file
    if (isUpdated == true) {
      writeVectorDataIntoFile(fileName, content);
    }
    return isUpdated;
  }

  /**
   * Removes every entry equal to newValue, ignoring case, from the first section equal to head,
   * and renumbers the rest from 1. Example: NumberOfSessions=3 with a, s1 and c, and newValue s1,
   * becomes NumberOfSessions=2, Session1=a, Session2=c. The file is written and true returned only
   * when something was removed.
   */
  private boolean deleteSessionInFile(String fileName, String head,
                                      String newValue) throws Exception
  {
    boolean isUpdated = false;
    File fileName1 = new File(fileName);
    FileReader fr = new FileReader(fileName1);
    BufferedReader in = new BufferedReader(fr);
    Vector content = new Vector();
    String line = null;
    boolean entryExist = false;

    try {
      while (in != null && (line = in.readLine()) != null) {
        content.addElement(line);
        if (entryExist == true || !line.equalsIgnoreCase(head))
          continue;

        entryExist = true;

        // The header must be followed by NumberOfSessions=n and then exactly n entry lines; any
        // lines after those are copied unchanged by the outer loop.
        line = in.readLine();
        int equalMarkIndex = line.indexOf("=");
        if (!line.substring(0, equalMarkIndex).
            equalsIgnoreCase("NumberOfSessions"))
          throw new Exception(new StringBuffer(
              "Error to read the user file").append(fileName1.getPath()).
                              toString());

        int sessionNumber = Integer.parseInt(line.substring(equalMarkIndex + 1));

        // Store the reduced NumberOfSessions for now.
        content.addElement(new StringBuffer("NumberOfSessions").append("=")
                           .append(sessionNumber - 1).toString());

        // Remember this index of Vector line
        int orgIndex = content.size() - 1;

        String keyName;
        int sessionIndex = 0;
        for (int m = 0; m < sessionNumber; m++) {
          line = in.readLine();
          sessionIndex++;
          equalMarkIndex = line.indexOf("=");
          if (equalMarkIndex < 0)
            throw new Exception(new StringBuffer(
                "Error to read the user file").
                                append(fileName1.getPath()).toString());
          keyName = line.substring(equalMarkIndex + 1);
          if (!keyName.equalsIgnoreCase(newValue))
            content.addElement(
                new StringBuffer("Session").append(sessionIndex).append("=").
                append(keyName).toString());
          else {
            isUpdated = true;
            sessionIndex--;
          }
        }
        // Nothing was removed, restore the original count
        if (!isUpdated)
          content.setElementAt(new StringBuffer("NumberOfSessions").
                               append("=").
                               append(sessionNumber).toString(), orgIndex);
      }
    } finally {
      if (in != null)
        in.close();
    }
    // Check if any entries is changed. NO:Do nothing YES:Update to the file
    if (isUpdated == true) {
      writeVectorDataIntoFile(fileName, content);
    }
    return isUpdated;

  }

}
