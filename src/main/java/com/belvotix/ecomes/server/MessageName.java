/*
 * Defines a fixed set of request names as a type-safe enumeration: each constant wraps one wire
 * string, and messageNames orders them so that an array position serves as the numeric message
 * code. getMessageNameforString turns an incoming string into a constant by comparing while
 * ignoring case, and getMessageNameIndex turns a constant back into its code. MacroManager indexes
 * the array with its codes 49 to 55 to label log entries. The constructor is private, so the
 * constants declared here are the only instances.
 */
package com.belvotix.ecomes.server;

public class MessageName {
	/**
	 * Tag returned by getNodeName; nothing else in this class reads it.
	 */
	private static final String strMessageName = "MSGNAME";

	/**
	 * Wire string compared by getMessageNameforString and returned by toString.
	 */
	private String name;

	/**
	 * Indexes 0 to 8 in messageNames, the session profile requests.
	 */
	public static final MessageName GETUSERSESSIONPROFILE = new MessageName(
			"GetUserSessionProfile");

	public static final MessageName POSTUSERSESSIONPROFILE = new MessageName(
			"PostUserSessionProfile");

	public static final MessageName GETSYSSESSIONPROFILE = new MessageName(
			"GetSysSessionProfile");

	public static final MessageName POSTSYSSESSIONPROFILE = new MessageName(
			"PostSysSessionProfile");

	public static final MessageName ADDUSERSESSIONPROFILE = new MessageName(
			"AddUserSessionProfile");

	public static final MessageName GETUSERSESSIONPROFILES = new MessageName(
			"GetUserSessionProfiles");

	public static final MessageName RENAMEUSERSESSIONPROFILE = new MessageName(
			"RenameUserSessionProfile");

	public static final MessageName DELETEUSERSESSIONPROFILE = new MessageName(
			"DeleteUserSessionProfile");

	public static final MessageName COPYUSERSESSIONPROFILE = new MessageName(
			"CopyUserSessionProfile");

	/**
	 * Indexes 9 to 15, the system session requests.
	 */
	public static final MessageName GETSYSSESSIONINDEX = new MessageName(
			"GetSysSessionIndex");

	public static final MessageName GETSYSSESSION = new MessageName(
			"GetSysSession");

	public static final MessageName POSTSYSSESSION = new MessageName(
			"PostSysSession");

	public static final MessageName ADDSYSSESSION = new MessageName(
			"AddSysSession");

	public static final MessageName RENAMESYSSESSION = new MessageName(
			"RenameSysSession");

	public static final MessageName DELETESYSSESSION = new MessageName(
			"DeleteSysSession");

	public static final MessageName COPYSYSSESSION = new MessageName(
			"CopySysSession");

	/**
	 * Indexes 16 to 22, the system attribute requests.
	 */
	public static final MessageName GETSYSATTRIBUTEINDEX = new MessageName(
			"GetSysAttributeIndex");

	public static final MessageName GETSYSATTRIBUTE = new MessageName(
			"GetSysAttribute");

	public static final MessageName ADDSYSATTRIBUTE = new MessageName(
			"AddSysAttribute");

	public static final MessageName POSTSYSATTRIBUTE = new MessageName(
			"PostSysAttribute");

	public static final MessageName DELETESYSATTRIBUTE = new MessageName(
			"DeleteSysAttribute");

	public static final MessageName RENAMESYSATTRIBUTE = new MessageName(
			"RenameSysAttribute");

	public static final MessageName COPYSYSATTRIBUTE = new MessageName(
			"CopySysAttribute");

	/**
	 * Indexes 23 to 29; the strings mix "Keyboard" and "KeyBoard", which lookup does not notice
	 * because it ignores case.
	 */
	public static final MessageName GETSYSKEYBOARDINDEX = new MessageName(
			"GetSysKeyboardIndex");

	public static final MessageName GETSYSKEYBOARD = new MessageName(
			"GetSysKeyBoard");

	public static final MessageName ADDSYSKEYBOARD = new MessageName(
			"AddSysKeyBoard");

	public static final MessageName POSTSYSKEYBOARD = new MessageName(
			"PostSysKeyBoard");

	public static final MessageName DELETESYSKEYBOARD = new MessageName(
			"DeleteSysKeyBoard");

	public static final MessageName RENAMESYSKEYBOARD = new MessageName(
			"RenameSysKeyBoard");

	public static final MessageName COPYSYSKEYBOARD = new MessageName(
			"CopySysKeyBoard");

	/**
	 * Indexes 30 to 36; COPYGROUP's string is all capitals, yet "CopyGroup" still finds it under
	 * the lookup that ignores case.
	 */
	public static final MessageName GETGROUPS = new MessageName("GetGroups");

	public static final MessageName ADDGROUP = new MessageName("AddGroup");

	public static final MessageName GETGROUP = new MessageName("GetGroup");

	public static final MessageName POSTGROUP = new MessageName("PostGroup");

	public static final MessageName RENAMEGROUP = new MessageName("RenameGroup");

	public static final MessageName DELETEGROUP = new MessageName("DeleteGroup");

	public static final MessageName COPYGROUP = new MessageName("COPYGROUP");

	/**
	 * Indexes 37 to 48, system and private users; the private-user run has no copy entry, so it is
	 * one shorter.
	 */
	public static final MessageName GETUSERS = new MessageName("GetUsers");

	public static final MessageName ADDSYSUSER = new MessageName("AddSysUser");

	public static final MessageName GETSYSUSER = new MessageName("GetSysUser");

	public static final MessageName POSTSYSUSER = new MessageName("PostSysUser");

	public static final MessageName RENAMESYSUSER = new MessageName(
			"RenameSysUser");

	public static final MessageName DELETESYSUSER = new MessageName(
			"DeleteSysUser");

	public static final MessageName COPYSYSUSER = new MessageName("CopySysUser");

	public static final MessageName ADDPRIVATEUSER = new MessageName(
			"AddPrivateUser");

	public static final MessageName GETPRIVATEUSER = new MessageName(
			"GetPrivateUser");

	public static final MessageName POSTPRIVATEUSER = new MessageName(
			"PostPrivateUser");

	public static final MessageName RENAMEPRIVATEUSER = new MessageName(
			"RenamePrivateUser");

	public static final MessageName DELETEPRIVATEUSER = new MessageName(
			"DeletePrivateUser");

	/**
	 * Indexes 49 to 55, the codes MacroManager switches on: GetMacroIndex is 49 and CopyMacro is
	 * 55.
	 */
	public static final MessageName GETMACROINDEX = new MessageName(
			"GetMacroIndex");

	public static final MessageName GETMACRO = new MessageName("GetMacro");

	public static final MessageName ADDMACRO = new MessageName("AddMacro");

	public static final MessageName POSTMACRO = new MessageName("PostMacro");

	public static final MessageName DELETEMACRO = new MessageName("DeleteMacro");

	public static final MessageName RENAMEMACRO = new MessageName("RenameMacro");

	public static final MessageName COPYMACRO = new MessageName("CopyMacro");

	/**
	 * Index 56, on its own.
	 */
	public static final MessageName ADMINEXIT = new MessageName("AdminExit");

	/**
	 * Indexes 57 to 60, file get and post pairs.
	 */
	public static final MessageName GETPASSMANFILE = new MessageName(
			"GetPassmanFile");

	public static final MessageName POSTPASSMANFILE = new MessageName(
			"PostPassmanFile");

	public static final MessageName GETECOMESFILE = new MessageName(
			"GeteComesFile");

	public static final MessageName POSTECOMESFILE = new MessageName(
			"PosteComesFile");

	/**
	 * Indexes 61 to 63, the regenerate requests.
	 */
	public static final MessageName REGENERATESESSIONLIST = new MessageName(
			"RegenerateSessionList");

	public static final MessageName REGENERATESESSIONPROFILES = new MessageName(
			"RegenerateSessionProfiles");

	public static final MessageName REGENERATEUSERHTMLFILE = new MessageName(
			"RegenerateUserHtmlFile");

	/**
	 * Indexes 64 to 67, user and group security get and post pairs.
	 */
	public static final MessageName GETUSERSECURITY = new MessageName(
			"GetUserSecurity");

	public static final MessageName POSTUSERSECURITY = new MessageName(
			"PostUserSecurity");

	public static final MessageName GETGROUPSECURITY = new MessageName(
			"GetGroupSecurity");

	public static final MessageName POSTGROUPSECURITY = new MessageName(
			"PostGroupSecurity");

	/**
	 * Indexes 68 to 72, the action log requests.
	 */
	public static final MessageName GETACTIONLOGINDEX = new MessageName(
			"GetActionLogIndex");

	public static final MessageName GETACTIONLOG = new MessageName(
			"GetActionLog");

	public static final MessageName RESETACTIONLOG = new MessageName(
			"ResetActionLog");

	public static final MessageName GETACTIONLOGINFO = new MessageName(
			"GetActionLogInfo");

	public static final MessageName SAVEACTIONLOGINFO = new MessageName(
			"SaveActionLogInfo");

	/**
	 * Indexes 73 to 78, session acquisition, release, keep-alive and usage.
	 */
	public static final MessageName POSTACQUIRESESSION = new MessageName(
			"PostAcquireSession");

	public static final MessageName POSTRELEASESESSION = new MessageName(
			"PostReleaseSession");

	public static final MessageName POSTKEEPSESSIONALIVE = new MessageName(
			"PostKeepSessionAlive");

	public static final MessageName POSTKEEPALIVETIME = new MessageName(
			"PostKeepAliveTime");

	public static final MessageName POSTSESSIONCOUNT = new MessageName(
			"PostSessionCount");

	public static final MessageName GETSESSIONUSAGE = new MessageName(
			"GetSessionUsage");

	/**
	 * Indexes 79 to 82, so DELETELICENSEDUSER is the last entry.
	 */
	public static final MessageName GETLICENSEDUSER = new MessageName(
			"GetLicensedUser");

	public static final MessageName ADDLICENSEDUSER = new MessageName(
			"AddLicensedUser");

	public static final MessageName RENAMELICENSEDUSER = new MessageName(
			"RenameLicensedUser");

	public static final MessageName DELETELICENSEDUSER = new MessageName(
			"DeleteLicensedUser");

	/**
	 * Declared after every constant because static fields initialise in textual order, and placed
	 * earlier it would hold nulls. The positions of its 83 entries are the message codes, so
	 * inserting or reordering shifts every later code; one insertion before GETMACROINDEX would
	 * make it 50, which MacroManager handles as GetMacro.
	 */
	public static final MessageName messageNames[] = { GETUSERSESSIONPROFILE,
			POSTUSERSESSIONPROFILE, GETSYSSESSIONPROFILE,
			POSTSYSSESSIONPROFILE, ADDUSERSESSIONPROFILE,
			GETUSERSESSIONPROFILES, RENAMEUSERSESSIONPROFILE,
			DELETEUSERSESSIONPROFILE, COPYUSERSESSIONPROFILE,
			GETSYSSESSIONINDEX, GETSYSSESSION, POSTSYSSESSION, ADDSYSSESSION,
			RENAMESYSSESSION, DELETESYSSESSION, COPYSYSSESSION,
			GETSYSATTRIBUTEINDEX, GETSYSATTRIBUTE, ADDSYSATTRIBUTE,
			POSTSYSATTRIBUTE, DELETESYSATTRIBUTE, RENAMESYSATTRIBUTE,
			COPYSYSATTRIBUTE, GETSYSKEYBOARDINDEX, GETSYSKEYBOARD,
			ADDSYSKEYBOARD, POSTSYSKEYBOARD, DELETESYSKEYBOARD,
			RENAMESYSKEYBOARD, COPYSYSKEYBOARD, GETGROUPS, ADDGROUP, GETGROUP,
			POSTGROUP, RENAMEGROUP, DELETEGROUP, COPYGROUP, GETUSERS,
			ADDSYSUSER, GETSYSUSER, POSTSYSUSER, RENAMESYSUSER, DELETESYSUSER,
			COPYSYSUSER, ADDPRIVATEUSER, GETPRIVATEUSER, POSTPRIVATEUSER,
			RENAMEPRIVATEUSER, DELETEPRIVATEUSER, GETMACROINDEX, GETMACRO,
			ADDMACRO, POSTMACRO, DELETEMACRO, RENAMEMACRO, COPYMACRO,
			ADMINEXIT, GETPASSMANFILE, POSTPASSMANFILE, GETECOMESFILE,
			POSTECOMESFILE, REGENERATESESSIONLIST, REGENERATESESSIONPROFILES,
			REGENERATEUSERHTMLFILE, GETUSERSECURITY, POSTUSERSECURITY,
			GETGROUPSECURITY, POSTGROUPSECURITY, GETACTIONLOGINDEX,
			GETACTIONLOG, RESETACTIONLOG, GETACTIONLOGINFO, SAVEACTIONLOGINFO,
			POSTACQUIRESESSION, POSTRELEASESESSION, POSTKEEPSESSIONALIVE,
			POSTKEEPALIVETIME, POSTSESSIONCOUNT, GETSESSIONUSAGE,
			GETLICENSEDUSER, ADDLICENSEDUSER, RENAMELICENSEDUSER,
			DELETELICENSEDUSER };

	/**
	 * Private, so identity comparison in getMessageNameIndex is enough to find a constant.
	 */
	private MessageName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

	/**
	 * Linear identity search; a position found here is the code that MacroManager-style switches
	 * expect.
	 */
	public int getMessageNameIndex() {
		for (int i = 0; i < messageNames.length; i++) {
			if (this == messageNames[i]) {
				return i;
			}
		}

		// Returned for an instance absent from messageNames.
		return -1;
	}

	public static String getNodeName() {
		return strMessageName;
	}

	/**
	 * Searches in array order and returns the first entry whose string matches ignoring case, so
	 * "getmacro" yields GETMACRO.
	 */
	public static MessageName getMessageNameforString(String s)
			throws Exception {
		if (s == null) {
			throw new Exception("Message encode Error: No MsgName is defined!");
		}

		MessageName messagename = null;
		for (int i = 0; i < messageNames.length; i++) {
			// The conditional resets messagename to null on each miss, so the loop stops only on a
			// match or after the last entry.
			messagename = s.equalsIgnoreCase(messageNames[i].toString()) ? messageNames[i]
					: null;
			if (messagename != null) {
				break;
			}
		}

		// A null string and an unknown string raise the same exception text.
		if (messagename == null) {
			throw new Exception("Message encode Error: No MsgName is defined!");
		}

		return messagename;
	}
}
