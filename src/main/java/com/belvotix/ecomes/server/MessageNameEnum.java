/*
 * Assigns each request type the server understands a fixed integer task ID, numbered 0 to 82 with
 * no gaps and grouped by subject area. MessageRouter switches on these values to pick the handler
 * for a request. MessageName.messageNames is indexed by the same number when a task is logged, so
 * a value must not be changed or reused unless both are kept in step.
 */
package com.belvotix.ecomes.server;

/**
 * Package-private, so only classes in this package can reach the constants. Interface fields are
 * implicitly public, static and final, so the modifiers written below add nothing.
 */
interface MessageNameEnum {
	
	/**
	 * MessageRouter hands IDs 2 and 3 of this group to SessionProfileManager.
	 */
	static final int GETUSERSESSIONPROFILE = 0;
	static final int POSTUSERSESSIONPROFILE = 1;
	static final int GETSYSSESSIONPROFILE = 2;
	static final int POSTSYSSESSIONPROFILE = 3;
	static final int ADDUSERSESSIONPROFILE = 4;
	static final int GETUSERSESSIONPROFILES = 5;
	static final int RENAMEUSERSESSIONPROFILE = 6;
	static final int DELETEUSERSESSIONPROFILE = 7;
	static final int COPYUSERSESSIONPROFILE = 8;

	/**
	 * IDs 9 to 29, covering sessions, attributes and keyboards, are all routed to SessionManager.
	 */
	static final int GETSYSSESSIONINDEX = 9;
	static final int GETSYSSESSION= 10;
	static final int POSTSYSSESSION = 11;
	static final int ADDSYSSESSION = 12;
	static final int RENAMESYSSESSION = 13;
	static final int DELETESYSSESSION = 14;
	static final int COPYSYSSESSION = 15;
	
	static final int GETSYSATTRIBUTEINDEX = 16;
	static final int GETSYSATTRIBUTE= 17;
	static final int ADDSYSATTRIBUTE= 18;
	static final int POSTSYSATTRIBUTE = 19;
	static final int DELETESYSATTRIBUTE = 20;
	static final int RENAMESYSATTRIBUTE = 21;
	static final int COPYSYSATTRIBUTE = 22;
	
	static final int GETSYSKEYBOARDINDEX = 23;
	static final int GETSYSKEYBOARD= 24;
	static final int ADDSYSKEYBOARD= 25;
	static final int POSTSYSKEYBOARD = 26;
	static final int DELETESYSKEYBOARD = 27;
	static final int RENAMESYSKEYBOARD = 28;
	static final int COPYSYSKEYBOARD = 29;
	
	/**
	 * IDs 30 to 43 for groups and system users go to GroupUserManager, as do the private user IDs
	 * below except RENAMEPRIVATEUSER.
	 */
	static final int GETGROUPS= 30;
	static final int ADDGROUP= 31;
	static final int GETGROUP= 32;
	static final int POSTGROUP = 33;
	static final int RENAMEGROUP = 34;
	static final int DELETEGROUP = 35;
	static final int COPYGROUP = 36;
	
	static final int GETUSERS= 37;
	static final int ADDSYSUSER= 38;
	static final int GETSYSUSER= 39;
	static final int POSTSYSUSER = 40;
	static final int RENAMESYSUSER = 41;
	static final int DELETESYSUSER = 42;
	static final int COPYSYSUSER = 43;
	
	static final int ADDPRIVATEUSER= 44;
	static final int GETPRIVATEUSER= 45;
	static final int POSTPRIVATEUSER = 46;
	static final int RENAMEPRIVATEUSER = 47;
	static final int DELETEPRIVATEUSER = 48;
	
	/**
	 * Macro tasks 49 to 55 are routed to MacroManager.
	 */
	static final int GETMACROINDEX = 49;
	static final int GETMACRO= 50;
	static final int ADDMACRO= 51;
    static final int POSTMACRO = 52;
	static final int DELETEMACRO = 53;
	static final int RENAMEMACRO = 54;
	static final int COPYMACRO = 55;
	
	//Miscelleneous tasks
	static final int ADMINEXIT = 56;
	/**
	 * IDs 56 to 63, starting with ADMINEXIT above, are all routed to MiscManager.
	 */
	static final int GETPASSMANFILE= 57;
	static final int POSTPASSMANFILE = 58;
	static final int GETECOMESFILE = 59;
	static final int POSTECOMESFILE = 60;
	static final int REGENERATESESSIONLIST = 61;
	static final int REGENERATESESSIONPROFILES = 62;
	static final int REGENERATEUSERHTMLFILE = 63;
	
	//Security Task
    static final int GETUSERSECURITY= 64;
	/**
	 * SecurityManager handles 64 to 67 and reads the user or group name as the first line after
	 * the message name.
	 */
	static final int POSTUSERSECURITY = 65;
	static final int GETGROUPSECURITY= 66;
	static final int POSTGROUPSECURITY = 67;

	//Event Logger Task
	public static final int GETACTIONLOGINDEX = 68;
	/**
	 * IDs 68 to 72 are routed to LogManager.
	 */
	public static final int GETACTIONLOG = 69;
	public static final int RESETACTIONLOG = 70;
	public static final int GETACTIONLOGINFO = 71;
	public static final int SAVEACTIONLOGINFO = 72;
	
	//Metering Task
	public static final int POSTACQUIRESESSION = 73;	
	/**
	 * IDs 73 to 82 go to the object returned by MeteringManager.getInstance(), not to a handler
	 * created for each request.
	 */
	public static final int POSTRELEASESESSION = 74;
	public static final int POSTKEEPSESSIONALIVE = 75;
	public static final int POSTKEEPALIVETIME = 76;
	public static final int POSTSESSIONCOUNT = 77;
	public static final int GETSESSIONUSAGE = 78;
	public static final int GETLICENSEDUSER = 79;	
	public static final int ADDLICENSEDUSER = 80;
	public static final int RENAMELICENSEDUSER = 81;
	public static final int DELETELICENSEDUSER = 82;

}
