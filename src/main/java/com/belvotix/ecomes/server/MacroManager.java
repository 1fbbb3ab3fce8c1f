/*
 * Serves macro requests, each arriving as a numeric code from 49 to 55 (the positions of
 * GetMacroIndex through CopyMacro in MessageName.messageNames) with a line-based body.
 * parseRequestMessage reads the body into instance fields, and getResponseMessage then acts on
 * those fields and writes the reply, so the two must run in that order on one instance. Names from
 * the body are mapped to the platform separator, checked by checkName, and resolved under the
 * directory copied from eComesServerServlet, with .zmc for a macro and .zmx for an index. Each
 * directory's Macros.zmx index is rebuilt on every index read, and it is deleted before a macro is
 * added, deleted, renamed or copied.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;

public class MacroManager extends FileObject {
	/**
	 * Prepended to every requested name as plain text with no separator inserted, so "/pages/" and
	 * "m1" give "/pages/m1.zmc"; when it is empty, checkName also refuses absolute names.
	 */
	protected String strEClientHtmlPageDir = "";

	/**
	 * Fixed name of the per-directory index that createMacroIndex writes and the add, delete,
	 * rename and copy paths remove.
	 */
	static final String MACROSINDEX = "Macros.zmx";

	static final String MACROSINDEXEXT = ".zmx";

	static final String MACROEXT = ".zmc";

	/**
	 * Only its first character is used, as the single separator that both '\\' and '/' in
	 * requested names are turned into.
	 */
	private String strFS;

	/**
	 * Scratch holder for the body line just read; every read overwrites it.
	 */
	private String strParmName;

	/**
	 * Set by the get-index, get, add, post and delete parses and read by getResponseMessage, so a
	 * response uses whatever the most recent parse on this instance stored.
	 */
	private String strFileName;

	/**
	 * Source and destination .zmc paths, set by copyParse, which rename also uses.
	 */
	private String strOldName;

	private String strNewName;

	public MacroManager() {
		super();
		strFS = System.getProperty("file.separator");
		// Copied once here, so reassigning the servlet's field later does not reach an existing
		// instance.
		strEClientHtmlPageDir = eComesServerServlet.strEClientHtmlPageDir;
	}

	/**
	 * The code selects the body format; a code outside 49 to 55 reads nothing.
	 */
	public void parseRequestMessage(int taskID, BufferedReader reader)
			throws Exception {
		switch (taskID) {
		case MessageNameEnum.GETMACROINDEX:
			getIndexParse(taskID, reader);
			break;

		case MessageNameEnum.GETMACRO:
			getParse(taskID, reader);
			break;

		case MessageNameEnum.ADDMACRO:
			addParse(taskID, reader);
			break;

		case MessageNameEnum.POSTMACRO:
			postParse(taskID, reader);
			break;

		case MessageNameEnum.DELETEMACRO:
			deleteParse(taskID, reader);
			break;

		case MessageNameEnum.RENAMEMACRO:
			renameParse(taskID, reader);
			break;

		case MessageNameEnum.COPYMACRO:
			copyParse(taskID, reader);
			break;

		default:
			break;
		}
	}

	/**
	 * Codes 51 and 52 only print status, because their macro body was already written while
	 * parsing; codes 53 to 55 do the file work here first.
	 */
	public void getResponseMessage(int taskID, PrintWriter writer)
			throws Exception {
		switch (taskID) {
		case MessageNameEnum.GETMACROINDEX:
			readIndexFile(strFileName, writer);
			break;

		case MessageNameEnum.GETMACRO:
			readFile(strFileName, writer);
			break;

		case MessageNameEnum.POSTMACRO:
		case MessageNameEnum.ADDMACRO:
			writer.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
			break;

		case MessageNameEnum.DELETEMACRO:
			deleteFile(strFileName, writer);
			writer.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
			break;

		case MessageNameEnum.RENAMEMACRO:
			renameFile(strOldName, strNewName, writer);
			writer.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
			break;

		case MessageNameEnum.COPYMACRO:
			copyFile(strOldName, strNewName, writer);
			writer.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);

		default:
			break;
		}
	}

	public void getIndexParse(int taskID, BufferedReader reader)
			throws Exception {
		// Only one body line is read; with base "/pages/" and name "sub/menu" the path becomes
		// "/pages/sub/menu.zmx", which readIndexFile maps to "/pages/sub/Macros.zmx".
		strParmName = reader.readLine();
		if (strParmName == null)
			throw new Exception("No macro index exists in the message!");
		// Both separator styles are mapped, so "a\\b" and "a/b" both become "a/b" where the
		// separator is '/'.
		strParmName = strParmName.replace('\\', strFS.charAt(0));
		strParmName = strParmName.replace('/', strFS.charAt(0));
		strFileName = strEClientHtmlPageDir + strParmName + MACROSINDEXEXT;
		checkName(strParmName);
	}

	public void getParse(int taskID, BufferedReader reader) throws Exception {
		strParmName = reader.readLine();
		if (strParmName == null)
			throw new Exception("No file name exists in the message!");
		strParmName = strParmName.replace('\\', strFS.charAt(0));
		strParmName = strParmName.replace('/', strFS.charAt(0));
		strFileName = strEClientHtmlPageDir + strParmName + MACROEXT;
		checkName(strParmName);
	}

	/**
	 * Walks the name from its last component up through getParentFile and refuses it if any
	 * component is "..", so "sub/../x" fails on its second component.
	 */
	private void checkName(String strName) throws Exception {
		if (strEClientHtmlPageDir.length() == 0 && new File(strName).isAbsolute())
			throw new Exception("Invalid file name in the message!");
		for (File f = new File(strName); f != null; f = f.getParentFile()) {
			if ("..".equals(f.getName()))
				throw new Exception("Invalid file name in the message!");
		}
	}

	public void deleteParse(int taskID, BufferedReader reader)
			throws Exception {
		strParmName = reader.readLine();
		if (strParmName == null)
			throw new Exception("No macro index exists in the message!");
		// The raw name is logged before separators are mapped, under the message name whose index
		// equals the request code.
		eComesServerServlet.logger
				.log(MessageName.messageNames[taskID].toString(), strParmName);
		strParmName = strParmName.replace('\\', strFS.charAt(0));
		strParmName = strParmName.replace('/', strFS.charAt(0));
		strFileName = strEClientHtmlPageDir + strParmName + MACROEXT;
		checkName(strParmName);
	}

	public void postParse(int taskID, BufferedReader reader)
			throws Exception {
		// The body is the name, exactly one empty line, then the content, which writeFile reads
		// from the reader's current position; strLog collects the header for the log, so name m1
		// logs as "m1  ".
		String strLog = "";
		strParmName = reader.readLine();
		if (strParmName == null)
			throw new Exception("No file name exists in the message!");
		strLog += strParmName + " ";
		strParmName = strParmName.replace('\\', strFS.charAt(0));
		strParmName = strParmName.replace('/', strFS.charAt(0));
		strFileName = strEClientHtmlPageDir + strParmName + MACROEXT;
		checkName(strParmName);
		strParmName = reader.readLine();
		// A missing or non-empty separator line stops the request before anything is logged or
		// written.
		if (strParmName == null || strParmName.length() != 0)
			throw new Exception("One empty line is needed in the message");
		strLog += strParmName + " ";
		eComesServerServlet.logger
				.log(MessageName.messageNames[taskID].toString(), strLog);
		writeFile(strFileName, reader);
	}

	/**
	 * Same body format as postParse, but it also deletes the target directory's Macros.zmx,
	 * because the set of macro files changes.
	 */
	public void addParse(int taskID, BufferedReader reader) throws Exception {
		String strLog = "";
		strParmName = reader.readLine();
		if (strParmName == null)
			throw new Exception("No new name exists in the message!");
		strLog += strParmName + " ";
		strParmName = strParmName.replace('\\', strFS.charAt(0));
		strParmName = strParmName.replace('/', strFS.charAt(0));
		strFileName = strEClientHtmlPageDir + strParmName + MACROEXT;
		checkName(strParmName);
		strParmName = reader.readLine();
		if (strParmName == null || strParmName.length() != 0)
			throw new Exception("One empty line is needed in the message");
		strLog += strParmName + " ";
		// the macro index of the target directory is stale once a macro is added
		String strDir = strFileName.substring(0, strFileName.lastIndexOf(strFS.charAt(0)));
		File file = new File(strDir + strFS + MACROSINDEX);
		if (file != null && file.exists())
			file.delete();
		eComesServerServlet.logger
				.log(MessageName.messageNames[taskID].toString(), strLog);
		writeFile(strFileName, reader);
	}

	/**
	 * The body is the old name, one empty line, then the new name; both become .zmc paths under
	 * the base directory and both pass checkName, and copying a to b logs "a  b ".
	 */
	public void copyParse(int taskID, BufferedReader reader)
			throws Exception {
		String strLog = "";
		strParmName = reader.readLine();
		if (strParmName == null)
			throw new Exception("No old name exists in the message!");
		strLog += strParmName + " ";
		strParmName = strParmName.replace('\\', strFS.charAt(0));
		strParmName = strParmName.replace('/', strFS.charAt(0));
		strOldName = strEClientHtmlPageDir + strParmName + MACROEXT;
		checkName(strParmName);
		strParmName = reader.readLine();
		if (strParmName == null || strParmName.length() != 0)
			throw new Exception("One empty line is needed in the message");
		strLog += strParmName + " ";
		strParmName = reader.readLine();
		if (strParmName == null)
			throw new Exception("No old name exists in the message!");
		strLog += strParmName + " ";
		strParmName = strParmName.replace('\\', strFS.charAt(0));
		strParmName = strParmName.replace('/', strFS.charAt(0));
		eComesServerServlet.logger
				.log(MessageName.messageNames[taskID].toString(), strLog);
		strNewName = strEClientHtmlPageDir + strParmName + MACROEXT;
		checkName(strParmName);
	}

	public void renameParse(int taskID, BufferedReader reader)
			throws Exception {
		// Rename shares copy's body format and fields; only the code in getResponseMessage, 54 or
		// 55, tells them apart.
		copyParse(taskID, reader);
	}

	public void deleteFile(String strMacroFile, PrintWriter writer) throws Exception {
		// Everything before the last separator is the macro's directory, so "/pages/sub/m1.zmc"
		// gives "/pages/sub", whose index is removed before FileObject deletes the macro.
		String strDir = strMacroFile.substring(0, strMacroFile.lastIndexOf(strFS.charAt(0)));
		File file = new File(strDir + strFS + MACROSINDEX);
		if (file != null && file.exists())
			file.delete();
		super.deleteFile(strMacroFile, writer);
	}

	public void renameFile(String strOldFile, String strNewFile, PrintWriter writer)
			throws Exception {
		String strOldDir = strOldFile.substring(0, strOldFile.lastIndexOf(strFS.charAt(0)));
		File file = new File(strOldDir + strFS + MACROSINDEX);
		if (file != null && file.exists())
			file.delete();
		// The destination directory's index is removed too when its path differs, compared
		// ignoring case.
		String strNewDir = strNewFile.substring(0, strNewFile.lastIndexOf(strFS.charAt(0)));
		if (!strNewDir.equalsIgnoreCase(strOldDir)) {
			file = new File(strNewDir + strFS + MACROSINDEX);
			if (file != null && file.exists())
				file.delete();
		}
		super.renameFile(strOldFile, strNewFile, writer);
	}

	/**
	 * Clears the source and destination indexes the same way as renameFile, then lets FileObject
	 * copy.
	 */
	public void copyFile(String strOldFile, String strNewFile, PrintWriter writer)
			throws Exception {
		String strOldDir = strOldFile.substring(0, strOldFile.lastIndexOf(strFS.charAt(0)));
		File file = new File(strOldDir + strFS + MACROSINDEX);
		if (file != null && file.exists())
			file.delete();
		String strNewDir = strNewFile.substring(0, strNewFile.lastIndexOf(strFS.charAt(0)));
		if (!strNewDir.equalsIgnoreCase(strOldDir)) {
			file = new File(strNewDir + strFS + MACROSINDEX);
			if (file != null && file.exists())
				file.delete();
		}
		super.copyFile(strOldFile, strNewFile, writer);
	}

	public void readIndexFile(String strIndexFile, PrintWriter writer)
			throws Exception {
		BufferedReader reader = null;
		try {
			File file = new File(strIndexFile);
			// Any index name other than Macros.zmx, compared ignoring case, is redirected to
			// Macros.zmx in the same directory, so "/pages/sub/menu.zmx" reads
			// "/pages/sub/Macros.zmx".
			if (!file.getName().equalsIgnoreCase(MACROSINDEX)) {
				file = new File(file.getParent() + strFS + MACROSINDEX);
			}
			// The directory is created first because createMacroIndex lists it and writes the
			// index into it; j > 0 skips a name with no separator or only a leading one.
			int j = strIndexFile.lastIndexOf(strFS);
			if (j > 0) {
				File dir = new File(strIndexFile.substring(0, j));
				if (!dir.exists())
					dir.mkdirs();
			}
			// Rebuilt on each request, so the listing matches the .zmc files present at this
			// moment.
			createMacroIndex(file);
			reader = new BufferedReader(new FileReader(file));
		} catch (Exception exception) {
			throw new Exception("Error to read the file :" + strIndexFile + "\r\n"
					+ exception.getMessage());
		}
		// Status line first, then the index copied line by line.
		writer.println(MessageObject.messageStatusCode[MessageObject.ACCEPT]);
		String strLine = null;
		while ((strLine = reader.readLine()) != null)
			writer.println(strLine);
		reader.close();
	}

	// rebuilds the index listing every macro file in the index's directory
	void createMacroIndex(File file) throws Exception {
		PrintWriter writer = null;
		try {
			// Opening the stream truncates any existing index, so the file holds only what this
			// run writes.
			writer = new PrintWriter(new FileOutputStream(file));
			// For a.zmc and b.zmc it writes "[MACROS]", "NumberOfMacros=2", "Macro1=a",
			// "Macro2=b", numbering from 1 in the order File.list returns.
			writer.println("[MACROS]");
			File dir = new File(file.getParent());
			// The filter is given the extension without its dot, "zmc".
			String[] strMacroFiles = dir.list(new eComesFilenameFilter(MACROEXT.substring(1)));
			writer.println("NumberOfMacros=" + strMacroFiles.length);
			for (int i = 0; i < strMacroFiles.length; i++) {
				String strMacroFile = strMacroFiles[i];
				// Strips the four characters of ".zmc", so "a.zmc" is listed as "a".
				String strMacroName = strMacroFile.substring(0, strMacroFile.length() - MACROEXT.length());
				writer.println("Macro" + (i + 1) + "=" + strMacroName);
			}

			writer.close();
		} catch (Exception exception) {
			// On failure the partial index is closed and deleted so no truncated listing remains,
			// and the error is rethrown under a fixed prefix.
			if (writer != null)
				writer.close();
			if (file.exists())
				file.delete();
			throw new Exception("Error to create the macro index file\r\n"
					+ exception.getMessage());
		}
	}
}
