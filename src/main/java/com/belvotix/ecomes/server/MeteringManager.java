/*
 * Meters the server's licensed client sessions. A single shared instance reads a license code and
 * a keep-alive period from a settings file and decodes the code into a session limit and a mode.
 * In concurrent mode, sessions are counted as they open and close. In named mode, each stored
 * client name holds a license, and the names are kept in an encrypted table file with a backup
 * copy. parseRequestMessage acquires, releases, refreshes or edits entries in the static client
 * map; getResponseMessage then writes the status line and any usage page or name list. The static
 * update recounts live sessions and logs interval usage. Every counter and the map are static and
 * shared by all callers.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MeteringManager extends FileObject {
    /**
     * Client HTML page directory copied from the servlet. The constructor derives the license
     * table, backup, log directory and settings file paths from it.
     */
    protected String strEClientHtmlPageDir = "";
    /**
     * Shared usage logger created by the constructor; generateUsage returns at once while it is
     * null.
     */
    public static UsageLogger usageLogger = null;

    /**
     * Timer started at most once, guarded by beComesTimerRunning, after a license code first
     * decodes successfully; readSessionLimit also sets its sleep time.
     */
    static eComesTimer audit = new eComesTimer();
    static boolean beComesTimerRunning = false;

    /**
     * Maps a client name or address to its ClientInfo. readClientTable replaces the whole map only
     * when the table file validates.
     */
    static Hashtable mapClientIP = new Hashtable();
    /**
     * -1 until the constructor first runs, which sets it to 0 and initialises the paths;
     * DecodeInfo then sets it to the decoded license count.
     */
    static long lSessionLimit = -1;
    /**
     * True for concurrent counting, false for named licensing where every stored name holds a
     * seat; set by DecodeInfo and by decrypt.
     */
    static boolean bConcurrent = true;
    /**
     * Keep-alive period in minutes, replaced by the KeepAliveTime setting; callers multiply it by
     * 60000, so 30 gives 1,800,000 ms.
     */
    static int iKeepAliveTime = 30;     // default value is 30 minutes
    /**
     * Number of seats in use: live clients in concurrent mode, stored names in named mode.
     */
    static long lSessionCount = 0;
    /**
     * Modification time of the settings file when it was last parsed; readSessionLimit skips the
     * file unless it is newer.
     */
    static long lastUpdate = 0;
    static String strFileName;

    final static String LOGDIR = "Logs";
    final static String USAGEFILE = "SessionUsage.htm";
    final static String _USAGEFILE = "_SessionUsage.htm";

    /**
     * lCountMax and lCountMin hold the highest and lowest session counts seen since generateUsage
     * last logged and reset them.
     */
    static String strLOGDIR = null;
    static long lCountMax = 0;
    static long lCountMin = 0;

    final static String METERINGFILE = "Ecomes.zwh";
    final static String LICENSEFILE = "Ecomes.dat";
    final static String BACKUPLICENSEFILE = "Ecomebak.dat";
    final static String LICENSEHEADER1 = "Zephyr PASSPORT Web-to-Host";
    final static String LICENSEHEADER2 = "5D62CA2A-7A67-4206-A0D5-C21165E4395C";

    private static String strClientTableFile;
    private static String strBackupClientTableFile;
    /**
     * Last license code decoded; a settings file carrying the same code does not trigger another
     * decode.
     */
    private static String strLicenseCode = "";
    /**
     * 0 when the license is valid, otherwise a 1-based index into astrInvalidReason. Values 1 to 3
     * come from DecodeInfo and 4 to 6 from readClientTable. Starts at 1, so the first read parses
     * the settings file.
     */
    private static int iInvalidCode = 1;
    /**
     * Indexed by an error code minus one, so its order must match the codes DecodeInfo and
     * readClientTable return.
     */
    static String[] astrInvalidReason = { "No license code",
                                          "Invalid license code",
                                          "Expired license code",
                                          "License file is invalid",
                                          "License file cannot be found",
                                          "License file is read-only" };
    /**
     * Plain-text comment lines written ahead of the encrypted lines; readClientTable skips leading
     * '#' lines, so they never reach decryption.
     */
    static Vector vLicenseHeader = new Vector();

    private static String strFS = System.getProperty("file.separator");
    /**
     * Built during class initialisation, so the constructor reads the servlet's page directory at
     * that moment.
     */
    private static MeteringManager metering = new MeteringManager();

    /**
     * Rereads the license on every call; once the license is valid this costs nothing, because
     * readLicenseCodeAndFile returns immediately.
     */
    public static MeteringManager getInstance() {
        metering.readLicenseCodeAndFile();
        return metering;
    }

    private MeteringManager() {
        strEClientHtmlPageDir = eComesServerServlet.strEClientHtmlPageDir;
        // Path setup runs only on the first construction, while the limit still holds its -1
        // sentinel.
        if (lSessionLimit < 0) {
            // Finds the separator before the final character, giving the parent of a page
            // directory that ends in a separator: "/app/pages/" yields "/app/". Without any
            // separator, i is -1 and the prefix is empty.
            int i = strEClientHtmlPageDir.lastIndexOf(strFS, strEClientHtmlPageDir.length()-2);
            String strTmp = strEClientHtmlPageDir.substring(0, i + 1);
            strClientTableFile = strTmp + LICENSEFILE;
            strBackupClientTableFile = strTmp + BACKUPLICENSEFILE;
            strFileName = strEClientHtmlPageDir + METERINGFILE;
            lSessionLimit = 0;

            strLOGDIR = strEClientHtmlPageDir.substring(0, i + 1);
            strLOGDIR = strLOGDIR + LOGDIR;
            File fTest = new File(strLOGDIR);
            if (!fTest.exists())
                fTest.mkdir();

            vLicenseHeader.removeAllElements();
            vLicenseHeader.addElement("#");
            vLicenseHeader.addElement("# WARNING: DON'T DELETE OR MODIFY THIS FILE, OTHERWISE YOU");
            vLicenseHeader.addElement("#          WILL HAVE TO REINSTALL THE PROGRAM");
            vLicenseHeader.addElement("#");
        }

        // Creates the usage logger only once.
        if (usageLogger == null)
            usageLogger = new UsageLogger();
    }

    synchronized void readLicenseCodeAndFile() {
        // A valid license returns here, so later edits to the settings file are not read.
        if (iInvalidCode == 0)
            return;

        try {
            // Codes 1 to 3 mean the license code itself is missing, invalid or expired, so the map
            // is cleared and the settings file reread. Table-file codes 4 to 6 skip this step.
            if (iInvalidCode <= 3){
                mapClientIP.clear();

                readSessionLimit(strFileName);
            }

            // Loads the name table only in named mode, and only once the code decoded (0) or a
            // previous table read failed (4 to 6).
            if (!bConcurrent && (iInvalidCode == 0 || iInvalidCode > 3)) {
                int iStatus = readClientTable(strClientTableFile);
                // A read-only file (6) is not retried; a missing or malformed file (5 or 4) falls
                // back to the backup.
                if (iStatus != 6 && iStatus != 0) {
                    // fall back to the backup license file
                    iStatus = readClientTable(strBackupClientTableFile);
                    // The backup read filled mapClientIP. It replaces the main file by deleting
                    // the main file and renaming the backup, then calls the inherited copyFile
                    // with both paths; copyFile's messages go to a string writer that is not read.
                    if (iStatus == 0) {
                        File fCur = new File(strClientTableFile);
                        File fBack = new File(strBackupClientTableFile);

                        String strError = "";
                        if (fCur.exists()) {
                            if (!fCur.delete())
                                strError = "Failed to delete corrupted license file";
                        }

                        if (!fBack.renameTo(fCur)) {
                            String strTemp = strError.length() > 0 ? strError +
                                                   " and ":"Failed to ";
                            strError = strTemp + "copy from backup license file";
                        }
                        else {
                            StringWriter writer = new StringWriter();
                            PrintWriter sWriter = new PrintWriter(writer);
                            copyFile(strClientTableFile, strBackupClientTableFile, sWriter);
                        }

                        if (strError.length() > 0) {
                            eComesServerServlet.logger.log("Metering", strError);
                        }
                    }
                }

                // Only the read-only status stays an error. Any other outcome, including a failed
                // backup read, sets the code to 0; readClientTable has already logged the reason.
                if (iStatus == 6)
                    iInvalidCode = iStatus;
                else
                    iInvalidCode = 0;
            }
        } catch (Exception e) {
            // Failures from readSessionLimit are logged and swallowed, leaving iInvalidCode
            // unchanged, so the next getInstance call retries.
            eComesServerServlet.logger.log("Metering", e.toString());
        }

        return;
    }

    synchronized void readSessionLimit(String strFileName) throws Exception {
        String strLicense = "";
        String strName;
        String strValue;
        int iFound = 0;

        try {
            File fRead = new File(strFileName);
            FileReader fR = new FileReader(fRead);
            BufferedReader bR = new BufferedReader(fR);

            // The file is opened before the time check, so a missing file throws and is reported
            // through the wrapping catch below.
            long lUpdate = fRead.lastModified();
            if (lUpdate > lastUpdate) {
                lastUpdate = lUpdate;
                String strLine;

                while (bR != null && (strLine = bR.readLine()) != null) {
                    // Skips lines with no '=' and lines whose name part is empty (i == 0).
                    int i = strLine.indexOf ("=");
                    if (i <= 0)
                        continue;

                    strName = strLine.substring(0, i);
                    strValue = strLine.substring(i + 1);
                    strName = strName.trim();
                    if (strValue == null || strName == null)
                        continue;

                    // The code value is trimmed and upper-cased before use, which StringToBin's
                    // character mapping relies on; an empty value is ignored.
                    if (strName.equalsIgnoreCase("Code") && strValue.length() > 0) {
                        strLicense = strValue;
                        strLicense = strLicense.trim();
                        strLicense = strLicense.toUpperCase();
                        iFound |= 1;
                    }
                    else if (strName.equalsIgnoreCase("KeepAliveTime")) {
                        // The value is not trimmed, so "KeepAliveTime= 30" throws
                        // NumberFormatException, which the outer catch rethrows with the file
                        // name.
                        iKeepAliveTime = Integer.parseInt(strValue);
                        iFound |= 2;
                    }

                    // Bit 1 marks Code and bit 2 marks KeepAliveTime. Reading stops once both are
                    // seen, so later duplicate lines are ignored.
                    if (iFound == 3)
                        break;
                }
            }

            if (bR != null)
               bR.close();

            fR.close();
        }
        catch (Exception e) {
            String strTemp = "Error to read the file :";
            strTemp = strTemp + strFileName + "\r\n" + e.getMessage();
            throw new Exception(strTemp);
        }

        // Decodes only a new, non-empty code; an unchanged file leaves strLicense empty and keeps
        // the current state.
        if (strLicense.length() > 0 && !strLicense.equals(strLicenseCode)) {
            strLicenseCode = strLicense;

            iInvalidCode = DecodeInfo(strLicenseCode);
            if (iInvalidCode == 0) {
                // Converts minutes to ms for the timer, e.g. 30 minutes becomes 1,800,000.
                eComesTimer.sleepTime = iKeepAliveTime * 60 * 1000;
                if (!beComesTimerRunning) {
                    audit.start();
                    beComesTimerRunning = true;
                }
            }
            else
                eComesServerServlet.logger.log("Metering", astrInvalidReason[iInvalidCode - 1]);
        }

        return;
    }

    /**
     * Returns 0 for a valid table, 4 for bad contents, 5 for a missing file and 6 for a read-only
     * file. Whatever the result, lSessionCount ends equal to the map size.
     */
    synchronized int readClientTable(String  strFileName) throws Exception {
        long lCurrentTime = System.currentTimeMillis();
        int iKeepTime = iKeepAliveTime * 60 * 1000;
        int iCount = 0;
        int iIPCount = 0;
        int iNumberOfLC = 0;
        int iStatus = 4;
        // Names go into a fresh map first, so a file rejected partway leaves the live map
        // untouched.
        Hashtable mapTempClientIP = new Hashtable();

        try {
            File fRead = new File(strFileName);
            if (!fRead.exists())
                iStatus = 5;
            else if (!fRead.canWrite())
                iStatus = 6;
            else {
                FileReader fR = new FileReader(fRead);
                BufferedReader bR = new BufferedReader(fR);

                String strTempLine;
                Encryption encryptIP = new Encryption();

                while ((strTempLine = bR.readLine()) != null) {
                    if (strTempLine.length() <= 0)
                        continue;
                    // '#' lines are skipped only before the first header line; every later line is
                    // decrypted.
                    if (strTempLine.charAt(0) == '#' && iCount == 0)
                        continue;
                    strTempLine = encryptIP.Decrypt(strTempLine);

                    // After three header lines, each line is a list of names separated by '&'.
                    // iCount stays at 3 because these lines continue before the increment.
                    if (iCount >= 3) {
                        // client names are separated by '&'
                        int iStart = 0;
                        int iIndex;
                        // Splits a line on '&'. For example, "a&&b" gives "a", then "" (iIndex
                        // equals iStart), then "b"; the empty piece is skipped, so iIPCount grows
                        // by 2.
                        do {
                            iIndex = strTempLine.indexOf('&', iStart);

                            String strIP;
                            if (iIndex == -1)
                                strIP = strTempLine.substring(iStart);
                            else if (iIndex > iStart)
                                strIP = strTempLine.substring(iStart, iIndex);
                            else
                                strIP = "";

                            if (strIP.length()>0) {
                                ClientInfo info = new ClientInfo();

                                info.iActiveSessions = 0;
                                // Loaded entries start with no active sessions, the current
                                // keep-alive in ms and the load time.
                                info.iAliveTime = iKeepTime;
                                info.lLastUpdate = lCurrentTime;

                                // A repeated name overwrites its map entry but still adds to
                                // iIPCount.
                                mapTempClientIP.put(strIP, info);

                                iIPCount++;
                            }

                            iStart = iIndex + 1;
                        } while (iIndex != -1);
                        continue;
                    }
                    else if ((0 == iCount && strTempLine.compareTo(LICENSEHEADER1) != 0) ||
                             (1 == iCount && strTempLine.compareTo(LICENSEHEADER2) != 0) ||
                             (2 == iCount && !strTempLine.startsWith("NumberOfLC="))) {
                        // Header lines must appear in order: the first fixed string, the second
                        // fixed string, then a line starting "NumberOfLC=". Any mismatch stops
                        // reading with iCount below 3, so the status stays 4.
                        break;
                    }
                    else if (2 == iCount)
                        iNumberOfLC = Integer.parseInt(strTempLine.substring(11));

                    iCount++;
                }

                // Valid only when all three headers were read and the number of names equals the
                // declared count; NumberOfLC=3 followed by names "a&b" fails.
                if (iCount == 3 && iIPCount == iNumberOfLC)
                    iStatus = 0;

                bR.close();
                fR.close();
            }
        }
        catch (Exception e) {
            eComesServerServlet.logger.log("readLicenseFile", e.toString());
        }

        // On failure the previous map is kept and the reason is logged using the status as the
        // message index.
        if (iStatus == 0)
            mapClientIP = mapTempClientIP;
        else
            eComesServerServlet.logger.log("Metering", astrInvalidReason[iStatus - 1]);
        lSessionCount = mapClientIP.size();

        return iStatus;
    }

    /**
     * Rewrites the encrypted name table from mapClientIP and returns an empty string on success or
     * the exception text on failure.
     */
    public synchronized String saveClientToTable() {
        FileWriter fWriter = null;
        BufferedWriter bWriter = null;
        File fCurrent = null;
        File fBackup = null;
        boolean bRenamed = false;
        String strError = "";
        
        try {
            fCurrent = new File(strClientTableFile);
            fBackup = new File(strBackupClientTableFile);

            String strLocalError = "";
            // Moves the current file to the backup path, deleting any old backup first. A failed
            // rename is only logged; the new file is still written.
            if (fCurrent.exists()) {
                if (fBackup.exists()) {
                    if (!fBackup.delete())
                        strLocalError = "Failed to delete backup license file";
                }

                bRenamed = fCurrent.renameTo(fBackup);
                if (!bRenamed) {
                    String strTemp = strLocalError.length() > 0 ? strLocalError +
                                           " and ":"Failed to ";
                    strLocalError = strTemp + "copy license file";
                }

                if (strLocalError.length() > 0)
                    eComesServerServlet.logger.log("writeLicenseFile", strLocalError);
            }

            int iCount = 0;
            fWriter = new FileWriter(strClientTableFile);
            bWriter = new BufferedWriter(fWriter);
            Encryption encryptIP = new Encryption();

            // Layout matches readClientTable: plain comment lines, the two encrypted header lines,
            // the encrypted count line, then the encrypted name lines.
            int iHeaderCount = vLicenseHeader.size();
            for (iCount = 0; iCount < iHeaderCount; iCount++) {
                bWriter.write((String)vLicenseHeader.elementAt(iCount));
                bWriter.newLine();
            }

            bWriter.write(encryptIP.Encrypt(LICENSEHEADER1));
            bWriter.newLine();

            bWriter.write(encryptIP.Encrypt(LICENSEHEADER2));
            bWriter.newLine();

            iCount = mapClientIP.size();
            strLocalError = "NumberOfLC=" + iCount;
            bWriter.write(encryptIP.Encrypt(strLocalError));
            bWriter.newLine();

            int iLineCount = 0;
            int iLength;
            String strIP = " ";
            String strLine = "";

            // Iterates map.size() times, writing the same count that the NumberOfLC line declares.
            for (Enumeration e = mapClientIP.keys(); iCount>0; iCount--) {
                if (e.hasMoreElements())
                    strIP = (String) e.nextElement();

                iLength = strIP.length();

                // Starts a new line when adding the name would pass 36 characters. The '&' is not
                // part of the check, so names of 20 and 16 characters share a 37-character line,
                // while a third name of 5 starts a new one.
                if (iLineCount != 0 && (iLineCount + iLength) > 36) {
                    bWriter.write(encryptIP.Encrypt(strLine));
                    bWriter.newLine();

                    iLineCount = 0;
                    strLine = "";
                }

                if (iLineCount != 0) {
                    strLine += "&";
                    iLineCount++;
                }
                strLine += strIP;
                iLineCount += iLength;
            }

            if (iLineCount > 0) {
                bWriter.write(encryptIP.Encrypt(strLine));
                bWriter.newLine();
            }

            bWriter.close();
            fWriter.close();
        }
        catch (Exception e) {
            // When the earlier rename succeeded, the backup is renamed back onto the current path.
            if (bRenamed)
                fBackup.renameTo(fCurrent);
            strError = e.toString();
            eComesServerServlet.logger.log("writeLicenseFile", e.toString());
        }

        return strError;
    }

    public static long getSessionCount() {
        return lSessionCount;
    }

    public static long getSessionLimit() {
        return lSessionLimit;
    }

    /**
     * Expects "LN=<count>" with an optional "&<flag>"; a non-zero flag sets concurrent mode, so
     * "LN=25&0" returns 25 and selects named mode. Any failure is logged and returns 0.
     */
    long decrypt(String str) {
        long num = 0;
        try {
            Encryption encrypt = new Encryption();
            String strDecrypt = encrypt.Decrypt(str);

            if (!strDecrypt.startsWith("LN=")) 
                throw new Exception();
            strDecrypt = strDecrypt.substring(3);
            int i = strDecrypt.indexOf('&');
            if (i != -1) {
                bConcurrent = (0 != Integer.parseInt(strDecrypt.substring(i+1)));
                strDecrypt = strDecrypt.substring(0, i);
            }

            num = Integer.parseInt (strDecrypt);
        }
        catch (Exception e) {
            eComesServerServlet.logger.log("GetLicenseCode", "Error to read or decrypt the PASSPORT Web-to-Host license");
        }

        return num;
    }

    /**
     * Reads each message body line by line; the first line is normally the client name. Message
     * types not listed here are ignored.
     */
    public void parseRequestMessage(int iMessage, BufferedReader bIn) throws Exception {
        String strIP;
        String strFlag;

        switch (iMessage) {
            case MessageNameEnum.POSTACQUIRESESSION:
                strIP = bIn.readLine();
                if (strIP == null)
                    throw new Exception("No Client IP in the message!");
                acquireSession (strIP);
                break;
            case MessageNameEnum.POSTRELEASESESSION:
                strIP = bIn.readLine();
                if (strIP == null)
                    throw new Exception("No Client IP in the message!");
                // The flag line may be missing (null), which releaseSession treats as no forced
                // release.
                strFlag = bIn.readLine();        
                releaseSession (strIP, strFlag);
                break;
            case MessageNameEnum.POSTKEEPSESSIONALIVE:
                strIP = bIn.readLine();
                if (strIP == null)
                    throw new Exception("No Client IP in the message!");
                keepSessionAlive (strIP);
                break;
            // Keep-alive-time and session-count requests only check that the body is present;
            // their reply comes from getResponseMessage.
            case MessageNameEnum.POSTKEEPALIVETIME:
                strIP = bIn.readLine();
                if (strIP == null)
                    throw new Exception("No Client IP in the message!");
                break;
            case MessageNameEnum.POSTSESSIONCOUNT:
                strIP = bIn.readLine();
                if (strIP == null)
                    throw new Exception("No Client IP in the message!");
                strIP = bIn.readLine();
                break;
          case MessageNameEnum.ADDLICENSEDUSER:
                addParse(bIn);
                break;
          case MessageNameEnum.RENAMELICENSEDUSER:
                renameParse(bIn);
                break;
          case MessageNameEnum.DELETELICENSEDUSER:
                deleteParse(bIn);
                break;
        }

        return;        
    }

    public void getResponseMessage(int iMessage, PrintWriter pOut) throws Exception {
        // The acquire reply carries the keep-alive period minus one minute, e.g. 29 for 30.
        Integer keepAlive = new Integer(iKeepAliveTime - 1);

        switch (iMessage) {
            case MessageNameEnum.POSTACQUIRESESSION:        
                pOut.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                pOut.println(keepAlive.toString());
                break;
            case MessageNameEnum.POSTRELEASESESSION:
                pOut.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
            case MessageNameEnum.POSTKEEPSESSIONALIVE:
                pOut.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
            case MessageNameEnum.POSTKEEPALIVETIME:
                pOut.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
            case MessageNameEnum.POSTSESSIONCOUNT:
                pOut.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
            case MessageNameEnum.GETSESSIONUSAGE:
                getSessionUsage(pOut);
                break;
            case MessageNameEnum.GETLICENSEDUSER:
                getLicensedUsers(pOut);
                break;
            case MessageNameEnum.ADDLICENSEDUSER:
            case MessageNameEnum.RENAMELICENSEDUSER:
            case MessageNameEnum.DELETELICENSEDUSER:
                pOut.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
                break;
        }

        return;        
    }

    /**
     * Grants a session to a client or throws with the reason; the caller's error handling is what
     * rejects the request.
     */
    private void acquireSession(String strIP) throws Exception {
        long lCurrentTime = System.currentTimeMillis();
        // Requests are refused with the stored reason while the license is not valid.
        if (iInvalidCode != 0) {
            String strError = strIP + " requests a PASSPORT Web-to-Host session: ";
            strError += astrInvalidReason[iInvalidCode - 1];
            throw new Exception(strError);
        }

        String strLocalError = new String();
        boolean bTest = true;
        int iKeepTime = iKeepAliveTime * 60 * 1000;
        ClientInfo info = (ClientInfo)mapClientIP.get(strIP);
        // A new client takes a seat only below the limit; with limit 10 and count 10, the request
        // fails with "License count exceeded".
        if (info == null) {
            if (lSessionCount < lSessionLimit) {
                info = new ClientInfo();

                info.iActiveSessions = 1;
                info.iAliveTime = iKeepTime;
                info.lLastUpdate = lCurrentTime;

                lSessionCount ++;
                mapClientIP.put(strIP, info);
                // In named mode the new name is persisted immediately; if saving fails, the entry
                // and count are rolled back before throwing.
                if (!bConcurrent) {
                    String strError = saveClientToTable();
                    if (strError.length() > 0) {
                        mapClientIP.remove(strIP);
                        lSessionCount --;

                        strLocalError = strIP + " requests a PASSPORT Web-to-Host session: ";
                        strLocalError += strError;
                        throw new Exception(strLocalError);
                    }
                }
            }
            else
               bTest = false;
        }
        else {
            // A known concurrent client with no open sessions needs a free seat again. Named-mode
            // clients already hold their seat, so no limit check applies.
            if (bConcurrent && info.iActiveSessions == 0) {
                if (lSessionCount < lSessionLimit)
                    lSessionCount ++;
                else
                    bTest = false;
            }

            if (bTest) {
                info.iActiveSessions ++;
                info.lLastUpdate = lCurrentTime;
                // The alive window is raised to the current keep-alive time if it is smaller, and
                // never lowered here.
                if (info.iAliveTime < iKeepTime)
                    info.iAliveTime = iKeepTime;
            }
        }

        if (bTest == true) {
            // Records the peak count for the next usage report.
            if (lCountMax < lSessionCount)
                lCountMax = lSessionCount;

            String strLog = strIP + " has " + info.iActiveSessions + " open connection(s)";
            eComesServerServlet.logger.log(MessageName.messageNames[73].toString(), strLog);
        }
        else {
            String strError = strIP + " requests a PASSPORT Web-to-Host session: ";
            strError += "License count exceeded";
            throw new Exception(strError);
        }

        return;        
    }

    private void releaseSession(String strIP, String strOption) throws Exception {
        String strLocalError = new String();
        ClientInfo info = (ClientInfo)mapClientIP.get(strIP);

        if (info != null) {
            if (info.iActiveSessions > 0)
                info.iActiveSessions --;

            // Release changes the seat count only in concurrent mode. The count drops when the
            // client's last session closes, or when the flag line reads "True": with 2 open
            // sessions and "True", 1 stays open and the count still falls.
            if (bConcurrent && lSessionCount > 0) {
                if (info.iActiveSessions == 0 || (strOption != null && strOption.equalsIgnoreCase("True")))
                    lSessionCount --;
            }

            // Records the lowest count for the next usage report.
            if (lCountMin > lSessionCount)
                lCountMin = lSessionCount;

            String strLog = strIP + " has released a connection ";
            strLog += "and now has " + info.iActiveSessions + " open connection(s)";
            eComesServerServlet.logger.log(MessageName.messageNames[74].toString(), strLog);
        }

        return;        
    }

    /**
     * Writes an accept line followed by an HTML page: in concurrent mode, the logged usage rows;
     * in named mode, one row per stored name padded to the limit.
     */
    private void getSessionUsage (PrintWriter pOut) throws Exception {
        String strUsageFile  = strLOGDIR + strFS + USAGEFILE;
        String strUsageFile2 = strLOGDIR + strFS + _USAGEFILE;

        pOut.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);

        pOut.println("<html> ");
        pOut.println("<head>");
        pOut.println("<title>PASSPORT Web-to-Host Session Usage</title>");
        pOut.println("</head>");
        pOut.println("<body BGCOLOR=#ffffff>");
        pOut.println("<h1>PASSPORT Web-to-Host Session Usage</h1>");

        pOut.println("<table border=\"1\" cellpadding=\"2\" width=\"100%\">");
        if (bConcurrent) {
            pOut.println("<tr>");
            pOut.println("<td width=\"22%\">Time</td>");
            pOut.println("<td width=\"20%\">Max Usage Count</td>");
            pOut.println("<td width=\"58%\">Min Usage Count</td>");
            pOut.println("</tr>");

            Vector vecLog = new Vector();
            try {
                // Rows from the underscore-prefixed file come first, then those from the other
                // file; read errors are ignored and whatever was read is still printed.
                super.readFileDataToVector(strUsageFile2, vecLog);
                super.readFileDataToVector(strUsageFile, vecLog);
            }
            catch(Exception e) {
            }
            for (int cnt=0; cnt < vecLog.size(); cnt++)
                pOut.println((String)vecLog.elementAt(cnt));
        }
        else {
            pOut.println("<tr>");
            pOut.println("<td width=\"20%\">Session#</td>");
            pOut.println("<td width=\"30%\">Machine Name</td>");
            pOut.println("<td width=\"50%\">Date/Time</td>");
            pOut.println("</tr>");

            long lCount = 0;
            for (Enumeration e = mapClientIP.keys(); e.hasMoreElements();) {
                lCount ++;
                String strIP = (String) e.nextElement();
                ClientInfo info = (ClientInfo)mapClientIP.get(strIP);

                Date currentDate = new Date(info.lLastUpdate);
                pOut.println("<tr>");
                pOut.println("<td>" + lCount + "</td>");
                pOut.println("<td>" + strIP + "</td>");
                pOut.println("<td>" + currentDate.toLocaleString() + "</td>");
                pOut.println("</tr>");
            }

            // Pads the table with blank rows up to the limit. With 3 names and limit 5, lCount
            // goes 3 to 4, so rows 4 and 5 are blank.
            for (++lCount; lCount <= lSessionLimit; lCount++) {
                pOut.println("<tr>");
                pOut.println("<td>" + lCount + "</td>");
                pOut.println("<td>&nbsp;</td>");
                pOut.println("<td>&nbsp;</td>");
                pOut.println("</tr>");
            }
        }
        pOut.println("</table>");
        pOut.println("</body>");
        pOut.println("</html> ");

        return;        
    }

    /**
     * In concurrent mode, recounts live sessions from scratch, then logs usage for the interval.
     * The iIdle argument is not read.
     */
    static void update(int iIdle) {
        if (bConcurrent) {
            long lTotal = 0;
            long lCurrentTime = System.currentTimeMillis();
            ClientInfo info;

            for (Enumeration e = mapClientIP.elements(); e.hasMoreElements();) {
                info = (ClientInfo)e.nextElement();

                // A client counts as live only while it has open sessions and was updated within
                // its alive window. With a 1,800,000 ms window, one last seen 31 minutes ago
                // (1,860,000 ms) is reset to zero sessions.
                if (info.iActiveSessions > 0 && (lCurrentTime - info.lLastUpdate) <= info.iAliveTime)
                    lTotal ++;
                else
                    info.iActiveSessions = 0;
            }

            // The recount replaces the incremental count, correcting releases that never arrived.
            lSessionCount = lTotal;
            String strInfo = " ";
            eComesServerServlet.logger.log(strInfo, strInfo);
        }

        generateUsage();
        return;
    }

    static void generateUsage() {
        if (usageLogger == null)
            return;

        // Logs the interval's maximum and minimum as strings, narrowed to int.
        Integer max = new Integer((int) lCountMax);
        Integer min = new Integer((int) lCountMin);

        usageLogger.log(max.toString(), min.toString());

        // Both marks restart from the current count, so the next interval's extremes are measured
        // from there.
        lCountMax = lSessionCount;
        lCountMin = lSessionCount;
    }

    /**
     * Refreshes a client's timestamp; an unknown client is registered with one session as in
     * acquireSession, subject to the same limit and named-mode save with rollback.
     */
    private void keepSessionAlive(String strIP) throws Exception {
        String strLocalError = new String();
        if (iInvalidCode != 0) {
            String strError = strIP + " Post Keep Alive - ";
            strError += astrInvalidReason[iInvalidCode - 1];
            strError += ", contact system administrator";
            throw new Exception (strError);
        }

        long lCurrentTime = System.currentTimeMillis();
        int iKeepTime = iKeepAliveTime * 60 * 1000;

        ClientInfo info = (ClientInfo)mapClientIP.get(strIP);
        if (info == null) {
            if (lSessionCount >= lSessionLimit) {
                String strError = strIP + " Post Keep Alive - ";
                strError += "No license available, contact system administrator";
                throw new Exception (strError);
            }

            info = new ClientInfo();
            info.iActiveSessions = 1;
            info.iAliveTime = iKeepTime;
            info.lLastUpdate = lCurrentTime;

            lSessionCount ++;
            mapClientIP.put(strIP, info);
            if (!bConcurrent) {
                String strError = saveClientToTable();
                if (strError.length() > 0) {
                    mapClientIP.remove(strIP);
                    lSessionCount --;

                    strLocalError = strIP + " Post Keep Alive - ";
                    strLocalError += strError;
                    throw new Exception(strLocalError);
                }
            }
        }
        else {
            // A client whose sessions update expired is marked with one open session again.
            if (info.iActiveSessions == 0)
                info.iActiveSessions = 1;
            info.lLastUpdate = lCurrentTime;
        }

        return;
    }

    public void getLicensedUsers(PrintWriter pOut) throws Exception {
        if (iInvalidCode != 0) {
            String strError = astrInvalidReason[iInvalidCode - 1];
            throw new Exception(strError);
        }

        pOut.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);

        // Lists every stored key, one per line, after the accept line.
        for (Enumeration e = mapClientIP.keys(); e.hasMoreElements();)
            pOut.println((String) e.nextElement());

        return;        
    }

    /**
     * Adds one licensed name from the message body. The name is stored only in named mode; in
     * concurrent mode it is just logged.
     */
    private void addParse(BufferedReader bIn) throws Exception {
        String strLog = new String();

        if (iInvalidCode != 0)
            throw new Exception(astrInvalidReason[iInvalidCode - 1]);

        String strNewName = bIn.readLine(); 
        if (strNewName == null)
            throw new Exception("No new name exists in the message!");
        strNewName = strNewName.trim();

        strLog += strNewName + " ";

        // An empty name is skipped; at the limit the add is refused. The entry starts with no open
        // sessions, and a failed save removes it again.
        if (!bConcurrent && strNewName.length() > 0) {
            if (lSessionCount >= lSessionLimit)
               throw new Exception("Cannot add more users: License count exceeded!");

            long lCurrentTime = System.currentTimeMillis();
            int iKeepTime = iKeepAliveTime * 60 * 1000;

            ClientInfo info = new ClientInfo();
            info.iActiveSessions = 0;
            info.iAliveTime = iKeepTime;
            info.lLastUpdate = lCurrentTime;

            lSessionCount ++;
            mapClientIP.put(strNewName, info);

            String strError = saveClientToTable();
            if (strError.length() > 0) {
                mapClientIP.remove(strNewName);
                lSessionCount --;

                throw new Exception(strError);
            }
        }

        eComesServerServlet.logger.log(MessageName.messageNames[80].toString(), strLog);
    }

    /**
     * Expects the old name, one empty line, then the new name; the rename applies only in named
     * mode and only when the old name is stored.
     */
    private void renameParse(BufferedReader bIn) throws Exception {
        String strLog = new String();

        if (iInvalidCode != 0)
            throw new Exception(astrInvalidReason[iInvalidCode - 1]);

        String strOldName = bIn.readLine();
        if (strOldName == null)
            throw new Exception("No old name exists in the message!");
        strOldName = strOldName.trim();
        strLog += strOldName + " ";

        String strLine = bIn.readLine();
        // The separator line must exist and be exactly empty, with no spaces.
        if (strLine == null || strLine.length() != 0)
            throw new Exception("One empty line is needed in the message");
        strLog += strLine + " ";

        String strNewName = bIn.readLine();
        if (strNewName == null)
            throw new Exception("No old name exists in the message!");
        strNewName = strNewName.trim();
        strLog += strNewName + " ";

        if (!bConcurrent && strOldName.length() > 0 && strNewName.length() > 0) {
            ClientInfo info = (ClientInfo)mapClientIP.get(strOldName);
            if (info != null) {
                // The old key is removed before the save; if the save fails, the entry goes back
                // under the old name before the exception is thrown.
                mapClientIP.remove(strOldName);

                long lCurrentTime = System.currentTimeMillis();
                int iKeepTime = iKeepAliveTime * 60 * 1000;

                ClientInfo newInfo = new ClientInfo();
                newInfo.iActiveSessions = 0;
                newInfo.iAliveTime = iKeepTime;
                newInfo.lLastUpdate = lCurrentTime;

                mapClientIP.put(strNewName, info);
                String strError = saveClientToTable();
                if (strError.length() > 0) {
                    mapClientIP.remove(strNewName);
                    mapClientIP.put(strOldName, info);

                    throw new Exception(strError);
                }
            }
        }

        eComesServerServlet.logger.log(MessageName.messageNames[81].toString(), strLog);
    }

    /**
     * Deletes each name listed on the remaining body lines, in named mode only. Removed entries
     * are kept aside so a failed save can restore them.
     */
    private void deleteParse(BufferedReader bIn) throws Exception {
        String strLog = new String();
        int iCount = 0;
        Hashtable tempClientIP = new Hashtable();

        if (iInvalidCode != 0)
            throw new Exception(astrInvalidReason[iInvalidCode - 1]);

        String str;
        while ((str = bIn.readLine()) != null) {
            str = str.trim();

            strLog += str + " ";

            if (!bConcurrent && str.length() > 0) {
                ClientInfo info = (ClientInfo)mapClientIP.remove(str);
                if (info != null) {
                    tempClientIP.put(str, info);
                    iCount ++;
                }
            }
        }

        if (iCount > 0) {
            // The count is reduced only when it would not go negative.
            if (lSessionCount >= iCount)
                lSessionCount -= iCount;

            // One save covers all deletions; on failure every removed entry is reinserted and
            // counted again.
            String strError = saveClientToTable();
            if (strError.length() > 0) {
                for (Enumeration e = tempClientIP.keys(); e.hasMoreElements();) {
                    str = (String) e.nextElement();
                    ClientInfo info = (ClientInfo)tempClientIP.get(str);
                    mapClientIP.put(str, info);
                    lSessionCount ++;
                }

                throw new Exception(strError);
            }
        }

        eComesServerServlet.logger.log(MessageName.messageNames[82].toString(), strLog);
    }

    /**
     * Checks a license code and returns 1 if empty, 2 if malformed or invalid, 3 if expired, 0 if
     * accepted. Only on 0 does it set bConcurrent and lSessionLimit.
     */
    static int DecodeInfo(String strLicenseCode) {
        if (strLicenseCode.length() == 0)
            return 1;

        // A code must be 19 characters; StringToBin reads 16 of them and skips positions 4, 9 and
        // 14.
        if (strLicenseCode.length() != 19)
            return 2;

        // Yields 10 bytes: 8 decrypted below as two 32-bit words, then byte 8, the check
        // character, and byte 9, the checksum.
        short[] lCode = StringToBin(strLicenseCode);
        long k[] = {
            0x00000000L,
            0x00000000L,
            0x00000000L,
            0x00000000L
        };     /* key */
        /*******************************************
         *   TEA-style decryption of the two
         *      32-bit halves of the code.
         *******************************************/
        long n = 32;
        // Masking with 0xffffffffL keeps every step as unsigned 32-bit arithmetic inside 64-bit
        // longs.
        long sum = 0x9E1779B3L;
        long sum1 = (sum << 5) & 0xffffffffL;
        long y, z;

        // Builds each word little-endian: bytes 0 to 3 form y and bytes 4 to 7 form z, with byte 0
        // or 4 as the lowest 8 bits.
        y = lCode[0];
        z = lCode[4];
        for(int i=1; i<4; i++) {
            y = (y | (((long)lCode[i])<<(8*i)));
            z = (z | (((long)lCode[4+i])<<(8*i)));
        }

        /* sum1 = delta<<5, in general delta * n */
        while (n-->0) { 
            /* basic cycle start */
            z = (z - ((((y<<4)+ k[2]) ^ (y+sum1) ^ ((y>>5) + k[3])) & 0xffffffffL)) & 0xffffffffL;
            // Each of the 32 rounds updates z from y and then y from the new z, undoing the
            // forward rounds in reverse order.
            y = (y - ((((z<<4)+ k[0]) ^ (z+sum1) ^ ((z>>5) + k[1])) & 0xffffffffL)) & 0xffffffffL;
            /* end cycle */
            sum1 = (sum1-sum) & 0xffffffffL;
        }

        // Splits the two words back into bytes 0 to 7 in the same little-endian order.
        lCode[0] = (short) (y&0xFF);
        lCode[4] = (short) (z&0xFF);
        for (int i=1;i<4;i++) {
            lCode[i] = (short) ((y>>(8*i))&0xFF);
            lCode[4+i] = (short) ((z>>(8*i))&0xFF);
        }

        /* check one byte checksum */
        int iChecksum = 0;
        // The checksum is the sum of bytes 0 to 8 kept to its low 8 bits, compared with byte 9
        // below.
        for (int i=0; i<9; i++)
            iChecksum += lCode[i];

        iChecksum = iChecksum & 0xFF;

        int iLicenseType;
        int iConcurrency;
        int iDateFormat;
        int iDateType;
        int iLicenseCount;

        int iMonth = 0;
        int iDay = 0;
        int iYear = 0;
        short sCheckCh;

        // Byte 0 packs four 2-bit fields: license type in bits 7-6, concurrency in 5-4, date
        // format in 3-2, date type in 1-0.
        iLicenseType = (lCode[0] >> 6) & 0x03;
        iConcurrency = (lCode[0] >> 4) & 0x03;
        iDateFormat  = (lCode[0] >> 2) & 0x03;
        iDateType    = lCode[0] & 0x03;

        // With date type 0, no date is taken and iMonth, iDay and iYear stay 0.
        if (0 == (lCode[0] & 0x03)) {
           int iYear1 = (lCode[1] >> 4);
           int iYear2 = (lCode[1] & 0x0F);
           int iYear3 = lCode[2];
           int iYear4 = lCode[3];
        }
        else {
           // Month is the high nibble of byte 1. Day takes the low nibble of byte 1 as its upper
           // bits plus the top bit of byte 2, so nibble 0x1 with that bit set gives day 3. The
           // year is 1999 plus the low 7 bits of byte 2.
           int iYear4 = lCode[3];
           iMonth = (lCode[1] >> 4);
           iDay = ((lCode[1] & 0x0F) << 1) |
	          ((lCode[2] & 0x80) >> 7);
           iYear = 1999 + (lCode[2] & 0x7F);
        }

        boolean bSpecific = true;
        // For these types, bit 6 of byte 4 marks a named license, and the count is 13 bits: the
        // low 5 bits of byte 4 followed by byte 5. Bytes 0x41 and 0x2C give named mode with count
        // 300.
        if (iLicenseType==0 || iLicenseType==2) {
           if (0 == (lCode[4] & 0x40))
               bSpecific = false;
           iLicenseCount = ((lCode[4] & 0x1F) << 8) | lCode[5];
        }
        else {
           int iVersionMajor = lCode[5];
           bSpecific = false;
           iLicenseCount = 0;
        }

        int iVersionMinor = (lCode[6] << 8) | lCode[7];
        sCheckCh = lCode[8];

        // A code passes only with a matching checksum, a ',' check character, date format 0 to 2
        // and license type 0.
        if ((lCode[9] != iChecksum) ||
             sCheckCh != ',' ||
             (iDateFormat != 0 && iDateFormat != 1 && iDateFormat != 2) ||
             iLicenseType != 0) {
           return 2;
        }

        // Date type 1 is rejected, type 2 must carry a plausible date, and types 0 and 3 skip the
        // date checks.
        if (iDateType == 1) {
           return 2/*iLICENSEINVALID*/;
        }

        if (iDateType == 2) {
           if (iMonth==0 || iMonth>12 || iDay==0 || iDay>31 ||
               iYear<1999) {
              return  2/*iLICENSEINVALID*/;
           }
        }

        if (iDateType == 2) {
            /* check date expiration */
            Calendar currentcalendar = Calendar.getInstance();
            Date currentdate = currentcalendar.getTime();

            Calendar expcalendar = Calendar.getInstance();
            // Calendar months are 0-based, hence iMonth - 1. The other fields keep the current
            // time of day, so the code stays valid through its expiry day and fails from the next
            // day.
            expcalendar.set(iYear, iMonth - 1, iDay);
            Date expdate = expcalendar.getTime();
            if (currentdate.after(expdate))
                return 3/*iLICENSEEXPIRE*/;
        }

        // The mode and limit change only for an accepted code; a named bit set means bConcurrent
        // is false.
        bConcurrent = !bSpecific;
        lSessionLimit = iLicenseCount;

        return 0/*iLICENSEOK*/;
    }

    /**
     * Reads 16 characters at indexes bCnt + bCnt/4, skipping one character after each group of
     * four. Each character gives 5 bits, most significant first, packed into bytes from the top
     * bit down: 16 × 5 = 80 bits fill exactly 10 bytes.
     */
    static short[] StringToBin(String strLicenseCode) {
        int i = 0;
        int k = 0;
        int m[] = {0,1,2,3};
        short bLicenseCode[] = new short[10];
        for (i=0;i<10;i++) bLicenseCode[i] = 0;

        int idx = 7, bCh=0, bCnt=0, bIdx=0;
        while (bCnt <16) {
             int miCh = (int)strLicenseCode.charAt(bCnt+m[bCnt/4]);
             // 'X' and 'Z' are mapped before the general letter rule and take the values 30 and
             // 28. Other letters count up from 10 at 'A', and digits give 0 to 9.
             if (miCh=='X') miCh = 30;
             else if (miCh=='Z') miCh = 28;
             else if (miCh >= 'A') miCh = (miCh-'A' ) + 10;
             else miCh -= '0';
             // Copies bits 4 down to 0 of the character value into the byte under construction,
             // moving to the next byte after 8 bits.
             for (k=4; k>=0; k--) {
                 if ((miCh & (1<<k)) != 0)
                     bCh += (1<<idx);
                 --idx;
                 if (idx == -1) {
                    bLicenseCode[bIdx] = (short)bCh;
                    bIdx++;
                    bCh = 0;
                    idx = 7;
                 }
             }
           ++bCnt;
        }
        return bLicenseCode;
    }

    /**
     * Per-client record: the number of open sessions, the time of the last request in ms, and the
     * alive window in ms that update compares against.
     */
    private class ClientInfo {
        public int iActiveSessions;
        public long lLastUpdate;
        public int iAliveTime;
    };
}
