/*
 * Handles administration messages in two steps on the same instance: parseRequestMessage reads and
 * checks the request lines, then getResponseMessage acts on what was parsed and writes a status or
 * file content to the PrintWriter. The two steps share state through the fields strParmName and
 * strFileName, so a parse call must come first for each message. Names that arrive in messages are
 * turned into paths under the page directory and rejected by checkInsideBaseDir if they resolve
 * outside it. The regeneration requests rebuild HTML pages from the session, user and group files:
 * session lists per device directory, one page per user, and the support contact page.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Uses readFile, writeFile and writeVectorDataIntoFile inherited from FileObject to read and write
 * whole files.
 */
public class MiscManager extends FileObject {
    /**
     * Paths are built by plain concatenation with this value, such as base + name + extension, so
     * it must end with a separator; getParse also relies on that when it looks for the parent
     * directory.
     */
    protected String strEClientHtmlPageDir = "";
    /**
     * Extensions appended to names taken from messages; when listing directories the code passes
     * them to the filename filter without their leading dot.
     */
    static final String PASSMANEXT = ".zwm";
    static final String ECOMESEXT = ".zwh";
    static final String HTMLFILEEXT = ".htm";
    static final String SYSUSEREXT = ".zur";
    static final String GROUPEXT = ".zgp";
    /**
     * Has the same value as ECOMESEXT; the session directories are listed and parsed using
     * ECOMESEXT.
     */
    static final String SYSSESSIONEXT = ".zwh";
    static final String SYSATTRIBUTEEXT = ".zat";
    static final String SYSKEYBOARDEXT = ".zkb";
    static final String GROUPSDIR = "Groups";
    static final String USERSDIR = "Users";
    static final String SESSIONSDIR = "Sessions";
    static final String KEYBOARDSDIR = "Keyboards";
    static final String ATTRIBUTESDIR = "Attributes";
    /**
     * Base name of the session list page that adminExit regenerates in each device directory.
     */
    static final String ECLIENTSESSIONLIST = "Eclientsessionlist";

    /**
     * Set in the constructor; no separator is added between the base directory and the name, so
     * the trailing separator of the base is what places Users and Groups inside it.
     */
    String strUSERSDIR = null;
    String strGROUPSDIR = null;

    /**
     * Device directories, each with a Sessions subdirectory; the "dsp" and "prt" parts of these
     * names pick the page title and icon in generateSessionList.
     */
    String[] strDevDirs = {"3270dsp", "3270prt", "5250dsp", "Vtdsp"};

    /**
     * Only the first character is ever used, as the replacement for both slash kinds and as the
     * split point for segments.
     */
    private String strFS = System.getProperty("file.separator");

    /**
     * Request argument read by parseRequestMessage and consumed by getResponseMessage; postParse
     * also reuses it for the blank separator line, so after a POST it holds the empty string.
     */
    private String strParmName;
    /**
     * Full path built by getParse or postParse; getResponseMessage reads the GET file from here.
     */
    private String strFileName;
    private String strOldName;
    private String strNewName;

    /**
     * Copies the servlet's static page directory at construction, so that value must be set before
     * any instance is created.
     */
    public MiscManager() {
        this.strEClientHtmlPageDir = eComesServerServlet.strEClientHtmlPageDir;
        strUSERSDIR = strEClientHtmlPageDir + USERSDIR;
        strGROUPSDIR = strEClientHtmlPageDir + GROUPSDIR;
    }

    /**
     * Only reads and checks the request (POST requests are also written to disk here); message
     * numbers not listed fall through and read nothing.
     */
    public void parseRequestMessage(int messageNumber, BufferedReader br) throws Exception {
        switch (messageNumber) {
            case MessageNameEnum.ADMINEXIT:
                // ADMINEXIT carries no argument, so only the message name is logged with an empty
                // detail.
                String strTmp1 = new String();
                eComesServerServlet.logger.log(MessageName.messageNames[messageNumber].toString(), strTmp1);
                break;
            case MessageNameEnum.GETPASSMANFILE:
            case MessageNameEnum.GETECOMESFILE:
                getParse(messageNumber, br);
                break;
            case MessageNameEnum.POSTPASSMANFILE:
            case MessageNameEnum.POSTECOMESFILE:
                postParse(messageNumber, br);
                break;
            case MessageNameEnum.REGENERATESESSIONLIST:
            case MessageNameEnum.REGENERATEUSERHTMLFILE:
                regenerateParse(messageNumber, br);
                break;
            case MessageNameEnum.REGENERATESESSIONPROFILES:
                // The single line is the new profile code; if the stream has ended it is null, the
                // log shows "null " and regenerateSessionProfiles then leaves every Code entry
                // unchanged.
                strParmName = br.readLine();
                String strTmp2 = new String();
                strTmp2 += strParmName + " ";
                eComesServerServlet.logger.log(MessageName.messageNames[messageNumber].toString(), strTmp2);
                break;
        }
    }

    /**
     * Expects parseRequestMessage to have run for the same message number, since the cases below
     * read strFileName and strParmName set there.
     */
    public void getResponseMessage(int messageNumber, PrintWriter pw) throws Exception {
        switch (messageNumber) {
            case MessageNameEnum.ADMINEXIT:
                adminExit();
                pw.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
            case MessageNameEnum.GETPASSMANFILE:
            case MessageNameEnum.GETECOMESFILE:
                // Streams the file whose path getParse built and checked.
                readFile(strFileName, pw);
                break;
            case MessageNameEnum.POSTPASSMANFILE:
            case MessageNameEnum.POSTECOMESFILE:
                // The POST body has already been written during parsing, so only the accept status
                // is sent.
                pw.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
            case MessageNameEnum.REGENERATESESSIONLIST:
                // strParmName is a segment like 3270dsp/Eclientsessionlist after separator
                // normalization; generateSessionList splits it into device directory and page
                // name.
                generateSessionList(strParmName);
                pw.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
            case MessageNameEnum.REGENERATESESSIONPROFILES:
                regenerateSessionProfiles(strParmName);
                pw.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
            case MessageNameEnum.REGENERATEUSERHTMLFILE:
                generateUserHtmlFile(strParmName);
                pw.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
        }
    }

    /**
     * Reads one line naming the file and builds strFileName with the extension for the message
     * type; a missing line raises an exception.
     */
    private void getParse(int messageNumber, BufferedReader br) throws Exception {
        strParmName = br.readLine();
        if (strParmName == null)
            throw new Exception("No file name exists in the message!");
        // Both slash kinds become the platform separator, so names from any client compare like
        // local paths in checkInsideBaseDir.
        strParmName = strParmName.replace('\\', strFS.charAt(0));
        strParmName = strParmName.replace('/', strFS.charAt(0));
        if (messageNumber == MessageNameEnum.GETPASSMANFILE) {
            // Starts searching at length minus 2 to skip the trailing separator and find the
            // parent directory: for /srv/web/eclient/ the match is at index 8 and strTmpPath
            // becomes /srv/web/. With no separator found, iPos is -1 and the path is empty, which
            // checkInsideBaseDir treats as the current directory.
            int iPos = strEClientHtmlPageDir.lastIndexOf(strFS, strEClientHtmlPageDir.length() - 2);
            String strTmpPath = strEClientHtmlPageDir.substring(0, iPos + 1);
            strFileName = strTmpPath + strParmName + PASSMANEXT;
            // The check runs on the final name with its extension, so a name containing .. that
            // climbs out of the parent directory is rejected before readFile runs.
            checkInsideBaseDir(strTmpPath, strFileName);
        } else if (messageNumber == MessageNameEnum.GETECOMESFILE) {
            // GETECOMESFILE names are relative to the page directory itself rather than its
            // parent.
            strFileName = strEClientHtmlPageDir + strParmName + ECOMESEXT;
            checkInsideBaseDir(strEClientHtmlPageDir, strFileName);
        }
    }

    /**
     * Both paths are made canonical, which resolves . and .. parts, and the base gets a trailing
     * separator before the prefix test, so /srv/web2/x does not pass for base /srv/web. An empty
     * base or path stands for the current directory; a path equal to the base itself fails because
     * it lacks the added separator.
     */
    private void checkInsideBaseDir(String strBaseDir, String strPath) throws Exception {
        File baseDir = new File(strBaseDir.length() == 0 ? "." : strBaseDir).getCanonicalFile();
        File targetFile = new File(strPath.length() == 0 ? "." : strPath).getCanonicalFile();
        String strBase = baseDir.getPath();
        if (!strBase.endsWith(strFS))
            strBase += strFS;
        if (!targetFile.getPath().startsWith(strBase))
            throw new Exception("Invalid file name in the message!");
    }

    /**
     * Expects a file name line, one empty line, then the file body until the stream ends; the file
     * is written and checked here during parsing, not in getResponseMessage.
     */
    private void postParse(int messageNumber, BufferedReader br) throws Exception {
        String strTmp = new String();
        strParmName = br.readLine();
        if (strParmName == null)
            throw new Exception("No file name exists in the message!");
        strParmName = strParmName.replace('\\', strFS.charAt(0));
        strParmName = strParmName.replace('/', strFS.charAt(0));
        if (messageNumber == MessageNameEnum.POSTPASSMANFILE) {
            int iPos = strEClientHtmlPageDir.lastIndexOf(strFS, strEClientHtmlPageDir.length() - 2);
            String strTmpPath = strEClientHtmlPageDir.substring(0, iPos + 1);
            strFileName = strTmpPath + strParmName + PASSMANEXT;
            checkInsideBaseDir(strTmpPath, strFileName);
            // The log text for this message does not include the name that was sent.
            strTmp += "Admin information updated ";
        } else if (messageNumber == MessageNameEnum.POSTECOMESFILE) {
            strFileName = strEClientHtmlPageDir + strParmName + ECOMESEXT;
            checkInsideBaseDir(strEClientHtmlPageDir, strFileName);
            strTmp += strParmName + ECOMESEXT + " updated ";
        }

        // The second line must exist and be empty, otherwise the whole post is refused before
        // anything is written.
        strParmName = br.readLine();
        if (strParmName == null || strParmName.length() > 0)
            throw new Exception("One empty line is needed in the message");

        // strParmName is empty here, so this adds only a space to the log detail.
        strTmp += strParmName + " ";
        eComesServerServlet.logger.log(MessageName.messageNames[messageNumber].toString(), strTmp);

        // Whatever is left in the reader after the blank line is the new file content.
        if (messageNumber == MessageNameEnum.POSTPASSMANFILE)
            writePassman(strFileName, br);
        else if (messageNumber == MessageNameEnum.POSTECOMESFILE) {
            writeFile(strFileName, br);
            // After a session file is replaced, the singleton MeteringManager reads the session
            // limit again from the same file so the new value is picked up.
            MeteringManager aMeteringManager=MeteringManager.getInstance();
            aMeteringManager.readSessionLimit(strFileName);
        }
    }

    /**
     * A missing name line is allowed only for REGENERATEUSERHTMLFILE, where null means regenerate
     * the pages of every user.
     */
    private void regenerateParse(int messageNumber, BufferedReader br) throws Exception {
        String strTmp = new String();
        strParmName = br.readLine();
        if (strParmName == null) {
            if (messageNumber != MessageNameEnum.REGENERATEUSERHTMLFILE)
                throw new Exception("No file name exists in the message!");
        }

        // The log text is built from the raw name, before separator normalization, so a missing
        // user name is logged as "null".
        if (messageNumber == MessageNameEnum.REGENERATEUSERHTMLFILE)
            strTmp += "User " + strParmName + " session list updated";
        else if (messageNumber == MessageNameEnum.REGENERATESESSIONLIST)
            strTmp += strParmName + ".htm updated";

        // a missing user name regenerates the files of all users
        if (strParmName != null) {
            strParmName = strParmName.replace('\\', strFS.charAt(0));
            strParmName = strParmName.replace('/', strFS.charAt(0));
        }

        eComesServerServlet.logger.log(MessageName.messageNames[messageNumber].toString(), strTmp);

        // Drops one trailing NUL character (char value 0) that a client may append to the name.
        if (strParmName != null && strParmName.length() > 0 && strParmName.charAt(strParmName.length() - 1) == 0)
            strParmName = strParmName.substring(0, strParmName.length() - 1);

        // A session list name is checked as a .htm file under the page directory; a user name only
        // when present, as its user file under Users.
        if (messageNumber == MessageNameEnum.REGENERATESESSIONLIST && strParmName != null)
            checkInsideBaseDir(strEClientHtmlPageDir, strEClientHtmlPageDir + strParmName + HTMLFILEEXT);
        else if (messageNumber == MessageNameEnum.REGENERATEUSERHTMLFILE && strParmName != null && strParmName.length() > 0)
            checkInsideBaseDir(strUSERSDIR, strUSERSDIR + strFS + strParmName + SYSUSEREXT);
    }

    /**
     * Rebuilds every user page, then the session list page of each of the four device directories;
     * a failure in the user pages throws before any session list is rebuilt.
     */
    public void adminExit() throws Exception {
        generateUserHtmFiles();
        for (int i = 0; i < strDevDirs.length; i++)
            generateSessionList(strDevDirs[i] + strFS + ECLIENTSESSIONLIST);
    }

    /**
     * For each device directory, rewrites every session file in its Sessions folder through
     * readSessionData and writes the kept lines back to the same path. File.list returns null for
     * a missing or unreadable directory, so that case ends the call with an exception.
     */
    public void regenerateSessionProfiles(String strProfileCode) throws Exception {
        String strDevSessionDir = "";
        File sessionDirFile;
        String strNewProfileCode = strProfileCode;
        for (int i = 0; i < strDevDirs.length; i++) {
            strDevSessionDir = strEClientHtmlPageDir + strDevDirs[i] + strFS + SESSIONSDIR;
            sessionDirFile = new File(strDevSessionDir);
            // The filter is given the extension without its dot.
            String strFileExt = ECOMESEXT.substring(1);
            String[] strFileNames = sessionDirFile.list(new eComesFilenameFilter(strFileExt));

            for (int j = 0; j < strFileNames.length; j++) {
                String strSessionFile = strDevSessionDir + strFS + strFileNames[j];
                File sessionFile = new File(strSessionFile);

                if (!sessionFile.exists())
                    continue;

                // The keyboard and attribute names collected into data are not used by this
                // caller; only the rewritten lines in vecTmpFile are.
                String[] data = new String[2];
                Vector vecTmpFile = new Vector();
                readSessionData(sessionFile, data, vecTmpFile, strNewProfileCode);
                // The file is replaced in full by the kept lines, so the dropped sections
                // disappear from disk.
                writeVectorDataIntoFile(strSessionFile, vecTmpFile);
            }
        }
    }

    /**
     * Tracks the current section in iProfileType: 1 for [Session Profile] (matched
     * case-sensitively here), 2 for [Keyboard] or [Attributes] (any case), 0 for any other section
     * or lines before the first header. Keyboard and Attributes values found in the session
     * profile section go into KeyboardName, which starts as Default, Default.
     */
    public void readSessionData(File sessionFile, String[] KeyboardName, Vector vecTmpFile, String strNewProfileCode) throws Exception {
        boolean isNeeded2ReplaceProfileCode = false;
        if (strNewProfileCode != null && strNewProfileCode.length() != 0)
            isNeeded2ReplaceProfileCode = true;

        KeyboardName[0] = "Default";
        KeyboardName[1] = "Default";
        FileReader fReader = new FileReader(sessionFile);
        BufferedReader br = new BufferedReader(fReader);
        String strTmpLine = null;

        int iProfileType = 0;

        while (br != null && (strTmpLine = br.readLine()) != null) {
            //check whether there is a change in the file section
            if (strTmpLine.length() > 2 && strTmpLine.charAt(0) == '[' && strTmpLine.charAt(strTmpLine.length() - 1) == ']') {
                if (strTmpLine.equalsIgnoreCase("[Keyboard]") || strTmpLine.equalsIgnoreCase("[Attributes]"))
                    iProfileType = 2;
                else if (strTmpLine.equals("[Session Profile]"))
                    iProfileType = 1;
                else iProfileType = 0;
            }

            // collect the keyboard and attribute names and replace the profile code
            if (iProfileType == 1) {
                // Splits at the first '='; iPos must be above 0, so a line starting with '=' or
                // lacking one is kept unchanged.
                int iPos = strTmpLine.indexOf("=");
                String strKey = null, strValue = null;
                if (iPos > 0) {
                    strKey = strTmpLine.substring(0, iPos);
                    strValue = strTmpLine.substring(iPos + 1);
                    if (strValue != null && strKey != null) {
                        if (strKey.equalsIgnoreCase("Keyboard")) {
                            // An empty value keeps the Default name.
                            if (strValue.length() > 0)
                                KeyboardName[0] = strValue;
                        } else if (strKey.equalsIgnoreCase("Attributes")) {
                            if (strValue.length() > 0)
                                KeyboardName[1] = strValue;
                        } else if (isNeeded2ReplaceProfileCode && strKey.equalsIgnoreCase("Code"))
                            strTmpLine = strKey + "=" + strNewProfileCode;
                    }
                }
            }
            // keyboard and attribute sections are dropped
            if (iProfileType < 2) {
                vecTmpFile.addElement(strTmpLine);
            }
        }
        if (br != null) br.close();
    }

    /**
     * Needs a separator in strSegment: 3270dsp/Eclientsessionlist gives subdirectory 3270dsp,
     * sessions read from base + 3270dsp/Sessions and the page written to base +
     * 3270dsp/Eclientsessionlist.htm. Without a separator isPos is -1 and substring throws.
     */
    public void generateSessionList(String strSegment) throws Exception {
        int isPos = strSegment.lastIndexOf(strFS.charAt(0));
        String strSubDir = strSegment.substring(0, isPos);
        String strHtmlFileName = strSegment.substring(isPos + 1);

        String strDevSessionDir = strEClientHtmlPageDir + strSubDir + strFS + SESSIONSDIR;
        String strFileName = strEClientHtmlPageDir + strSubDir + strFS + strHtmlFileName + HTMLFILEEXT;

        String strValue = "";
        boolean blnDisplay = true;
        String strTitle = strSubDir + " Display";
        // indexOf must be above 0: 3270dsp gives "3270 Display", 3270prt gives "3270 Printer" with
        // printer icons, Vtdsp gives "Vt Display"; other names keep "<name> Display".
        int isViewType = strSubDir.indexOf("dsp");
        if (isViewType > 0)
            strTitle = strSubDir.substring(0, isViewType) + " Display";
        isViewType = strSubDir.indexOf("prt");
        if (isViewType > 0) {
            strTitle = strSubDir.substring(0, isViewType) + " Printer";
            blnDisplay = false;
        }
        // Parallel lists, one entry per session file at the same index, as sessionListHtmFile
        // expects.
        Vector vecProfileName = new Vector();
        Vector vecLinkName = new Vector();
        Vector vecKeyboard = new Vector();
        Vector vecAttribute = new Vector();
        Vector vecDescription = new Vector();

        File sessionDirFile = new File(strDevSessionDir);
        String strFileExt = ECOMESEXT.substring(1);
        String[] strFileNames = sessionDirFile.list(new eComesFilenameFilter(strFileExt));
        for (int i = 0; i < strFileNames.length; i++) {
            String strSessionFile = strDevSessionDir + strFS + strFileNames[i];
            File sessionFile = new File(strSessionFile);

            if (!sessionFile.exists())
                continue;

            String[] data = new String[3];
            // data receives keyboard, attribute and description, with defaults for any that are
            // missing.
            readSessionInfo(sessionFile, data);
            // Encode spaces in the session name as %20 for the link
            int iPos = strFileNames[i].lastIndexOf(ECOMESEXT);
            String strSession = strFileNames[i].substring(0, iPos);
            // Only spaces are encoded: My Host becomes My%20Host; other characters go into the
            // link unchanged.
            String strTmpSession = "";
            for (int pos = 0; pos < strSession.length(); pos++)
                if (' ' == strSession.charAt(pos))
                    strTmpSession += "%20";
                else strTmpSession += strSession.charAt(pos);
            // The link always uses forward slashes, whatever the platform separator is.
            String strLinkName = "../Ecomes.asp?sessionprofile=" + strSubDir + "/Sessions/" + strTmpSession;
            vecProfileName.addElement(strSession);
            vecLinkName.addElement(strLinkName);

            vecKeyboard.addElement(data[0]);
            vecAttribute.addElement(data[1]);
            vecDescription.addElement(data[2]);
        }
        // With no session files the page is not rewritten, so an existing page stays as it was.
        if (vecLinkName.size() > 0)
            sessionListHtmFile(strFileName, strTitle, blnDisplay, vecProfileName, vecLinkName, vecKeyboard, vecAttribute, vecDescription);
    }

    /**
     * Reads only the first [Session Profile] section, matched in any case; &nbsp; as the default
     * description keeps the HTML table cell from being empty.
     */
    public void readSessionInfo(File sessionFile, String[] SessionInfo) throws Exception {
        SessionInfo[0] = "Default";
        SessionInfo[1] = "Default";
        SessionInfo[2] = "&nbsp;";
        FileReader fReader = new FileReader(sessionFile);
        BufferedReader br = new BufferedReader(fReader);
        String strTmpLine = null;

        boolean blnOK = false;
        while (!blnOK && br != null && (strTmpLine = br.readLine()) != null) {
            //check whether there is a change in the file section
            if (strTmpLine.length() > 2 && strTmpLine.charAt(0) == '['
                    && strTmpLine.charAt(strTmpLine.length() - 1) == ']') {

                if (strTmpLine.equalsIgnoreCase("[Session Profile]")) {
                    blnOK = true;
                    int iTmpField = 0;
                    // Stops at the next section header or after three recognized keys; a repeated
                    // key counts again, so Keyboard given three times ends the scan before
                    // Description is reached.
                    while (iTmpField < 3 && (strTmpLine = br.readLine()) != null) {
                        if (strTmpLine.length() > 2 && strTmpLine.charAt(0) == '['
                                && strTmpLine.charAt(strTmpLine.length() - 1) == ']')
                            break;

                        // read the session information for the html file
                        int iPos = strTmpLine.indexOf("=");
                        String strKey = null, strValue = null;
                        if (iPos > 0) {
                            strKey = strTmpLine.substring(0, iPos);
                            strValue = strTmpLine.substring(iPos + 1);
                            if (strValue != null && strKey != null) {
                                if (strKey.equalsIgnoreCase("Keyboard")) {
                                    if (strValue.length() > 0)
                                        SessionInfo[0] = strValue;
                                    iTmpField++;
                                } else if (strKey.equalsIgnoreCase("Attributes")) {
                                    if (strValue.length() > 0)
                                        SessionInfo[1] = strValue;
                                    iTmpField++;
                                } else if (strKey.equalsIgnoreCase("Description")) {
                                    if (strValue.length() > 0)
                                        SessionInfo[2] = strValue;
                                    iTmpField++;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (br != null) br.close();
    }

    /**
     * A null or empty name rebuilds the pages of all users. Otherwise the user's own file is read
     * first and the group files second, and group sessions whose link is already listed are
     * skipped, so each link appears once. A missing user file makes FileReader throw.
     */
    public void generateUserHtmlFile(String strUserName) throws Exception {
        if (strUserName == null || strUserName.length() == 0) {
            generateUserHtmFiles();
            return;
        }
        String strHtmlFileName = strUserName;
        String strUserFileName = strUserName + SYSUSEREXT;

        Vector vecProfileName = new Vector();
        Vector vecLinkName = new Vector();
        Vector vecSession = new Vector();
        Vector vecType = new Vector();
        Vector vecOrder = new Vector();

        // Session information in the user files
        readSessionInUserFile(strUserFileName, vecProfileName, vecLinkName, vecSession, vecType);

        // Session information in the group files
        readSessionInGroupFiles(strUserName, vecProfileName, vecLinkName, vecSession, vecType);

        sortUserSessions(vecProfileName, vecType, vecOrder);

        userHtmFile(strHtmlFileName, vecProfileName, vecLinkName, vecSession, vecType, vecOrder);
    }

    /**
     * The user name is the part of each file name before its first dot, while the full file name
     * is used to read the user file. Users are processed one by one; a failure is remembered and
     * the loop goes on with the others.
     */
    public void generateUserHtmFiles() throws Exception {
        File userDirFile = new File(strUSERSDIR);
        String strFileExt = SYSUSEREXT.substring(1);
        String[] strFileNames = userDirFile.list(new eComesFilenameFilter(strFileExt));

        boolean blnFail4HtmlFile = false;
        for (int i = 0; i < strFileNames.length; i++) {
            int isPos = strFileNames[i].indexOf(".");
            String strUserName = strFileNames[i].substring(0, isPos);
            try {
                File userHtmlFile = new File(strUSERSDIR + strFS + strUserName + MiscManager.HTMLFILEEXT);
                Vector vecProfileName = new Vector();
                Vector vecLinkName = new Vector();
                Vector vecSession = new Vector();
                Vector vecType = new Vector();
                Vector vecOrder = new Vector();

                // Session information in the user files
                readSessionInUserFile(strFileNames[i], vecProfileName, vecLinkName, vecSession, vecType);

                //Session information in the group files
                readSessionInGroupFiles(strUserName, vecProfileName, vecLinkName, vecSession, vecType);

                sortUserSessions(vecProfileName, vecType, vecOrder);
                userHtmFile(strUserName, vecProfileName, vecLinkName, vecSession, vecType, vecOrder);
            } catch (Exception e) {
                // The exception for this user is dropped; only one general exception is raised
                // after all users were tried.
                blnFail4HtmlFile = true;
            }
        }
        if (blnFail4HtmlFile)
            throw new Exception("Error to generate the user file");
    }

    /**
     * Groups session indexes by profile name plus Display or PRINTER and appends each group's
     * indexes to vecOrder, so every index appears exactly once. Within a group the original order
     * is kept, but Hashtable enumeration order is unspecified: profiles [3270 display, VT display,
     * 3270 display] give 0,2,1 or 1,0,2.
     */
    public void sortUserSessions(Vector vecProfileName, Vector vecType, Vector vecOrder) throws Exception {
        // group the session indexes by profile name and type
        Hashtable hsbTmp = new Hashtable();
        String strTmp = null;
        for (int i = 0; i < vecProfileName.size(); i++) {
            String strProfileName = (String) vecProfileName.elementAt(i);

            if (((Boolean) vecType.elementAt(i)).booleanValue()) {
                strTmp = strProfileName + "Display";
            } else {
                strTmp = strProfileName + "PRINTER";
            }
            Vector vecIndex;
            if (hsbTmp.containsKey(strTmp)) {
                vecIndex = (Vector) hsbTmp.get(strTmp);
                vecIndex.addElement(new Integer(i));
            } else {
                vecIndex = new Vector();
                vecIndex.addElement(new Integer(i));
            }
            // For an existing key this puts back the same vector, which changes nothing.
            hsbTmp.put(strTmp, vecIndex);
        }
        Enumeration eHsbTmp = hsbTmp.elements();
        Vector vecTmp = null;
        while (eHsbTmp.hasMoreElements()) {
            vecTmp = (Vector) eHsbTmp.nextElement();
            for (int i = 0; i < vecTmp.size(); i++) {
                vecOrder.addElement(vecTmp.elementAt(i));
            }
        }
    }

    /**
     * Reads every group file in Groups: the line after [Users] must be NumberOfUsers=n, followed
     * by n key=user lines compared with the user name ignoring case. Sections seen before the user
     * is confirmed are skipped, and a file where the user is not listed stops being read after its
     * user list.
     */
    public void readSessionInGroupFiles(String strUserName, Vector vecProfileName, Vector vecLinkName, Vector vecSession, Vector vecType) throws Exception {
        File groupDirFile = new File(strGROUPSDIR);
        String strFileExt = GROUPEXT.substring(1);
        String[] strFileNames = groupDirFile.list(new eComesFilenameFilter(strFileExt));
        for (int i = 0; i < strFileNames.length; i++) {
            String strGroupFile = strGROUPSDIR + strFS + strFileNames[i];
            File groupFile = new File(strGroupFile);
            FileReader fReader = new FileReader(groupFile);
            BufferedReader br = new BufferedReader(fReader);

            boolean blnUserExistInGroup = false;
            boolean blnNextIteration = false;

            if (br != null)
                blnNextIteration = true;

            String strLine;
            try {
                while (blnNextIteration && (strLine = br.readLine()) != null) {
                    if (strLine.equalsIgnoreCase("[Users]")) {
                        strLine = br.readLine();
                        // The line after [Users] must contain '='; otherwise iPos is -1 and
                        // substring throws.
                        int iPos = strLine.indexOf("=");
                        if (!strLine.substring(0, iPos).equalsIgnoreCase("NumberOfUsers"))
                            throw new Exception("Error to read the group file: " + strGroupFile);
                        int iNumUsers = Integer.parseInt(strLine.substring(iPos + 1));

                        // stop reading this group unless the user is a member
                        blnNextIteration = false;
                        for (int j = 0; j < iNumUsers; j++) {
                            String str = br.readLine();
                            int iPos2 = str.indexOf("=");
                            if (iPos2 < 0)
                                throw new Exception("Error to read the file: " + strGroupFile);
                            strLine = str.substring(iPos2 + 1);
                            if (strLine.equalsIgnoreCase(strUserName)) {
                                blnUserExistInGroup = true;
                                blnNextIteration = true;
                                break;
                            }
                        }
                    }
                    if (!blnUserExistInGroup)
                        continue;
                    // After membership is confirmed, any other bracketed header except [Users] and
                    // [Group] is taken as a profile section.
                    if (strLine.length() > 2
                            && strLine.charAt(0) == '['
                            && strLine.charAt(strLine.length() - 1) == ']'
                            && !strLine.equalsIgnoreCase("[Users]")
                            && !strLine.equalsIgnoreCase("[Group]")) {
                        // The header text splits at its first space: "3270 PRINTER" gives profile
                        // 3270, printer icon and directory 3270prt; "VT100 Display" gives Vtdsp
                        // (prefix VT is case-sensitive); "5250 Display" gives 5250dsp. With no
                        // space the whole text is both profile name and directory, shown as a
                        // display.
                        String strSegment = strLine.substring(1, strLine.length() - 1);
                        String strType = strSegment;
                        Boolean blnDisplay = new Boolean(true);
                        // get ProfileName and ProfileType
                        int iPosTmp = strSegment.indexOf(" ");
                        String strProfileName = strSegment;
                        String strProfileType = "";
                        if (iPosTmp > 0) {
                            strProfileType = strSegment.substring(iPosTmp + 1);
                            strProfileName = strSegment.substring(0, iPosTmp);
                            if (strProfileType.equalsIgnoreCase("PRINTER")) {
                                blnDisplay = new Boolean(false);
                                strType = strProfileName + "prt";
                            } else if (strProfileName.indexOf("VT") == 0)
                                strType = "Vtdsp";
                            else strType = strProfileName + "dsp";
                        }
                        // The line right after the header must be NumberOfSessions=n, followed by
                        // n key=session lines.
                        String strCount = br.readLine();
                        // Get the number of the sessions
                        int iPos = strCount.indexOf("=");
                        if (!strCount.substring(0, iPos).equalsIgnoreCase("NumberOfSessions"))
                            throw new Exception("Error to read the file" + groupFile.getPath());

                        int iNumSessions = Integer.parseInt(strCount.substring(iPos + 1));
                        for (int j = 0; j < iNumSessions; j++) {
                            String str = br.readLine();
                            int iPos2 = str.indexOf("=");
                            if (iPos2 < 0)
                                throw new Exception("Error to read the file" + groupFile.getPath());
                            String strSessionName = str.substring(iPos2 + 1);
                            String strTmpSession = "";
                            for (int pos = 0; pos < strSessionName.length(); pos++)
                                if (' ' == strSessionName.charAt(pos))
                                    strTmpSession += "%20";
                                else strTmpSession += strSessionName.charAt(pos);

                            String strLinkName = "../Ecomes.asp?sessionprofile=" + strType + "/Sessions/" + strTmpSession;
                            // Define the values to store in the html file array
                            if (!vecLinkName.contains(strLinkName)) {
                                vecSession.addElement(strSessionName);
                                vecProfileName.addElement(strProfileName);
                                vecType.addElement(blnDisplay);
                                vecLinkName.addElement(strLinkName);
                            }
                        }
                    }
                }
            } finally {
                if (br != null) br.close();
            }
        }
    }

    /**
     * Every header except [User] starts a profile section, using the same header, count and link
     * rules as the group files. Unlike the group reader, entries are not checked for duplicates.
     */
    public void readSessionInUserFile(String strUserFileName, Vector vecProfileName, Vector vecLinkName, Vector vecSession, Vector vecType) throws Exception {
        String strUserFile = strUSERSDIR + strFS + strUserFileName;

        File userFile = new File(strUserFile);
        FileReader fReader = new FileReader(userFile);
        BufferedReader br = new BufferedReader(fReader);

        String strTmpLine;
        try {
            while (br != null && (strTmpLine = br.readLine()) != null) {
                if (strTmpLine.length() > 2
                        && strTmpLine.charAt(0) == '['
                        && strTmpLine.charAt(strTmpLine.length() - 1) == ']'
                        && !strTmpLine.equalsIgnoreCase("[User]")) {
                    String strSegment = strTmpLine.substring(1, strTmpLine.length() - 1);
                    String strType = strSegment;
                    Boolean blnDisplay = new Boolean(true);

                    // get ProfileName and ProfileType
                    int iPosTmp = strSegment.indexOf(" ");
                    String strProfileName = strSegment;
                    String strProfileType = "";
                    if (iPosTmp > 0) {
                        strProfileType = strSegment.substring(iPosTmp + 1);
                        strProfileName = strSegment.substring(0, iPosTmp);
                        if (strProfileType.equalsIgnoreCase("PRINTER")) {
                            blnDisplay = new Boolean(false);
                            strType = strProfileName + "prt";
                        } else if (strProfileName.indexOf("VT") == 0)
                            strType = "Vtdsp";
                        else strType = strProfileName + "dsp";
                    }
                    // Get the number of the sessions
                    String str = br.readLine();
                    // A count line without '=' makes substring throw, since iPos is -1.
                    int iPos = str.indexOf("=");
                    if (!str.substring(0, iPos).equalsIgnoreCase("NumberOfSessions"))
                        throw new Exception("Error to read the user file" + userFile.getPath());
                    int iNumSessions = Integer.parseInt(str.substring(iPos + 1));
                    for (int j = 0; j < iNumSessions; j++) {
                        str = br.readLine();
                        int iPos2 = str.indexOf("=");
                        if (iPos2 < 0)
                            throw new Exception("Error to read the file" + userFile.getPath());

                        String strSessionName = str.substring(iPos2 + 1);
                        vecSession.addElement(strSessionName);
                        vecProfileName.addElement(strProfileName);
                        vecType.addElement(blnDisplay);
                        String strTmpSession = "";
                        for (int pos = 0; pos < strSessionName.length(); pos++)
                            if (' ' == strSessionName.charAt(pos))
                                strTmpSession += "%20";
                            else strTmpSession += strSessionName.charAt(pos);
                        String strLinkName = "../Ecomes.asp?sessionprofile=" + strType + "/Sessions/" + strTmpSession;
                        vecLinkName.addElement(strLinkName);
                    }
                }
            }
        } finally {
            if (br != null) br.close();
        }
    }

    /**
     * Overwrites strFileName with a table of one row per session; the icon is chosen once for the
     * whole page from blnDisplay, so all rows of a printer directory show the printer image.
     */
    public void sessionListHtmFile(String strFileName, String strTitle, boolean blnDisplay,
                                   Vector vecProfileName, Vector vecLinkName, Vector vecKeyboard,
                                   Vector vecAttribute, Vector vecDescription) throws Exception {
        File sessionListHtmFile = new File(strFileName);
        PrintWriter pw = new PrintWriter(new FileOutputStream(sessionListHtmFile));

        pw.println("<html>");
        pw.println("<head>");
        pw.println("<title></title>");
        pw.println("</head>");
        pw.println("<body BGCOLOR=#ffffff>");
        pw.println("<p><img SRC=\"../Eclientleft.jpg\" ALIGN=\"left\" HEIGHT=\"88\" HSPACE=\"0\"><img");
        pw.println("SRC=\"../Eclientright.jpg\" ALIGN=\"right\" HEIGHT=\"88\" HSPACE=\"0\"><img");
        pw.println("SRC=\"../Eclientfiller.jpg\" ALIGN=\"center\" WIDTH=\"100%\" HEIGHT=\"88\" HSPACE=\"0\"> </p>");
        pw.println("<h2 align=\"center\"><strong><font face=\"Arial\"> " + strTitle + " Session List<br>");
        pw.println("</font></strong></h2>");
        pw.println("<table border=\"1\" cellpadding=\"2\" width=\"100%\">");
        pw.println("<tr>");
        pw.println("<td width=\"20%%\">Session</td>");
        pw.println("<td width=\"20%%\">Keyboard</td>");
        pw.println("<td width=\"20%%\">Attribute</td>");
        pw.println("<td width=\"40%%\">Description</td>");
        pw.println("</tr>");
        String strPixImage4Item = "../Display.gif";
        if (!blnDisplay)
            strPixImage4Item = "../Printer.gif";
        // All vectors must be as long as vecLinkName, since each row reads the same index from
        // each.
        for (int i = 0; i < vecLinkName.size(); i++) {
            pw.println("<tr>");
            pw.println("<td width=\"20%\" valign=\"middle\"><img src=\"" + strPixImage4Item + "\" width=\"36\" height=\"36\">");
            pw.println("<a href= \"" + vecLinkName.elementAt(i) + "\" target=\"_blank\">" + vecProfileName.elementAt(i) + "</a></td>");
            pw.println("<td width=\"20%\">" + vecKeyboard.elementAt(i) + "</td>");
            pw.println("<td width=\"20%\">" + vecAttribute.elementAt(i) + "</td>");
            pw.println("<td width=\"40%\">" + vecDescription.elementAt(i) + "</td>");
            pw.println("</tr>");
        }
        pw.println("</table>");
        pw.println("</body>");
        pw.println("</html>");
        if (pw != null) pw.close();
    }

    /**
     * Writes Users/<name>.htm listing the sessions in vecOrder order, four per block, each block
     * being an icon row, a link row and a spacer row. vecOrder must hold every index of the other
     * vectors.
     */
    public void userHtmFile(String strUserName, Vector vecProfileName, Vector vecLinkName, Vector vecSession, Vector vecType, Vector vecOrder) throws Exception {
        File userHtmlFile = new File(strUSERSDIR + strFS + strUserName + HTMLFILEEXT);
        PrintWriter pw = new PrintWriter(new FileOutputStream(userHtmlFile));

        pw.println("<html> ");
        pw.println("<head>");
        pw.println("<title>PASSPORT Web-to-Host Sessions for " + strUserName + "</title>");
        pw.println("<LINK href=\"../Eclient.css\" rel=stylesheet type=text/css>");
        pw.println("</head>");

        pw.println("<BODY leftMargin=0 topMargin=0>");
        pw.println("<TABLE background=\"../Images/Eclientfiller.jpg\" border=0 cellPadding=0 cellSpacing=0 width=\"100%\">");
        pw.println("<TBODY>");
        pw.println("<TR>");
        pw.println("<TD><IMG height=88  src=\"../Images/Eclientleft.jpg\" width=219></TD>");
        pw.println("<TD>");
        pw.println("<DIV align=right><IMG height=88 src=\"../Images/Eclientright.jpg\" width=279></DIV>");
        pw.println("</TD>");
        pw.println("</TR>");
        pw.println("</TBODY>");
        pw.println("</TABLE>");

        pw.println("<h2 align=\"center\"><strong><font face=\"Arial\">Session Profiles for " + strUserName + "<br>");
        pw.println("</font></strong></h2>");
        pw.println("<div align=\"center\"><center>");
        pw.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"600\">");
        int i = 0;
        int limit = 0;
        // The loop runs once per started group of four: 6 sessions give limit 8 and two blocks, 4
        // give one block, 0 give none.
        int size = vecLinkName.size();
        // four sessions per table row
        while (limit < (size / 4 + (size % 4 > 0 ? 1 : 0)) * 4) {
            limit += 4;
            String[] str = new String[4];
            String[] strHref = new String[4];
            str[0] = "";
            str[1] = "";
            str[2] = "";
            str[3] = "";
            strHref[0] = "";
            strHref[1] = "";
            strHref[2] = "";
            strHref[3] = "";
            int j = 0;
            // Cells without a session keep their empty strings, so the last block is padded with
            // blank cells.
            while (j < 4 && i < size) {
                int iTmp = ((Integer) vecOrder.elementAt(i)).intValue();
                String strSession = (String) vecSession.elementAt(iTmp);
                String strProfileName = (String) vecProfileName.elementAt(iTmp);
                // The user name is appended to each link as an extra +username= part.
                String strLinkName = (String) vecLinkName.elementAt(iTmp) + "+username=" + strUserName;
                Boolean blnDisplay = (Boolean) vecType.elementAt(iTmp);
                String strPixImage4Item = "../Display.gif";
                if (!blnDisplay.booleanValue())
                    strPixImage4Item = "../Printer.gif";

                // The text starts by closing the label cell that the row's pw.println opens, then
                // adds the icon cell with the link.
                str[j] = "<strong>" + strProfileName + "</strong></td>" + "\r\n";
                str[j] += "    <td width=\"75\" valign=\"middle\" align=\"left\"><a href=\"" + strLinkName + "\"" + "\r\n";
                str[j] += "    target=\"_blank\"><img src=\"" + strPixImage4Item + "\" width=\"36\" height=\"36\" alt=\"\"" + "\r\n";
                str[j] += "    border=\"0\"></a>";

                // Completes the "<a" tag that the link row prints on the line before.
                strHref[j] = "    href=\" ";
                strHref[j] += strLinkName + "\" target=\"_blank\">" + strSession + "</a>";
                j++;
                i++;
            }
            pw.println("  <tr>");
            pw.println("    <td width=\"75\" valign=\"middle\" align=\"right\">" + str[0] + "</td>");
            pw.println("    <td width=\"75\" valign=\"middle\" align=\"right\">" + str[1] + "</td>");
            pw.println("    <td width=\"75\" valign=\"middle\" align=\"right\">" + str[2] + "</td>");
            pw.println("    <td width=\"75\" valign=\"middle\" align=\"right\">" + str[3] + "</td>");
            pw.println("  </tr>");

            pw.println("  <tr>");
            pw.println("    <td width=\"150\" colspan=\"2\" valign=\"top\" align=\"center\"><a");
            pw.println(strHref[0] + "</td>");
            pw.println("    <td width=\"150\" colspan=\"2\" valign=\"top\" align=\"center\"><a");
            pw.println(strHref[1] + "</td>");
            pw.println("    <td width=\"150\" colspan=\"2\" valign=\"top\" align=\"center\"><a");
            pw.println(strHref[2] + "</td>");
            pw.println("    <td width=\"150\" colspan=\"2\" valign=\"top\" align=\"center\"><a");
            pw.println(strHref[3] + "</td>");
            pw.println("  </tr>");

            pw.println("  <tr>");
            pw.println("    <td width=\"75\" valign=\"middle\" align=\"right\">&nbsp</td>");
            pw.println("    <td width=\"75\" valign=\"middle\" align=\"right\">&nbsp</td>");
            pw.println("    <td width=\"75\" valign=\"middle\" align=\"right\">&nbsp</td>");
            pw.println("    <td width=\"75\" valign=\"middle\" align=\"right\">&nbsp</td>");
            pw.println("  </tr>");
        }
        pw.println("</table>");
        pw.println("</center></div>");
        pw.println("<p>&nbsp;</p>");
        pw.println("</body>");
        pw.println("</html>");
        if (pw != null) pw.close();
    }


    /**
     * Copies every body line unchanged into the file while picking the support page values. A
     * field matches if Key= appears anywhere in the line, but the value is cut at the key's
     * length, which gives the value only when the key starts the line: Phone=123 gives 123. A
     * later line for the same field replaces an earlier one; fields never sent keep the defaults.
     */
    private void writePassman(String strFileName, BufferedReader br) throws Exception {
        Vector vecTmpFile = new Vector();
        String[] str = new String[4];
        str[0] = "Admin";
        str[1] = "";
        str[2] = "";
        str[3] = "<a href=mailto:></a>";
        String[] strFields = new String[4];
        strFields[0] = "Name";
        strFields[1] = "Company";
        strFields[2] = "Phone";
        strFields[3] = "Email";
        String strTmp = null;

        while ((strTmp = br.readLine()) != null) {
            vecTmpFile.addElement(strTmp);
            for (int i = 0; i < strFields.length; i++) {
                if (strTmp.indexOf(strFields[i] + "=") >= 0) {
                    // The email value is written both as the mailto target and as the visible link
                    // text.
                    if (i == 3)
                        str[i] = "<a href=mailto:" + strTmp.substring(strFields[i].length() + 1) + ">" + strTmp.substring(strFields[i].length() + 1) + "</a>";
                    else str[i] = strTmp.substring(strFields[i].length() + 1);
                }
            }
        }
        // The file is written before the support page is regenerated from the picked values.
        super.writeVectorDataIntoFile(strFileName, vecTmpFile);
        supportmainHtmlFile(strFields, str);
    }

    /**
     * Writes Supportmain.htm in the page directory with one table row per field; strFields and str
     * are parallel and str must be at least as long as strFields.
     */
    public void supportmainHtmlFile(String[] strFields, String[] str) throws Exception {
        File supportMainHtmFile = new File(strEClientHtmlPageDir + "Supportmain" + HTMLFILEEXT);
        PrintWriter pw = new PrintWriter(new FileOutputStream(supportMainHtmFile));

        pw.println("<html> ");
        pw.println("<head>");
        pw.println("<title>PASSPORT Web-to-Host Support</title>");
        pw.println("<link REL=\"stylesheet\" HREF=\"Eclient.css\" TYPE=\"text/css\">");
        pw.println("</head>");

        pw.println("<body BGCOLOR=#ffffff>");
        pw.println("<h1>PASSPORT Web-to-Host Support</h1>");
        pw.println("<p>Contact the System Administrator below</p>");
        pw.println("<table border=\"1\" cellpadding=\"2\" width=\"45%\">");
        for (int i = 0; i < strFields.length; i++) {
            pw.println("<tr>");
            pw.println("<td width=\"10%\">" + strFields[i] + "</td>");
            pw.println("<td width=\"35%\">" + str[i] + "</td>");
            pw.println("</tr>");
        }
        pw.println("</table>");
        pw.println("<p>&nbsp;</p>");
        pw.println("</body>");
        pw.println("</html>");
        if (pw != null) pw.close();
    }
}
