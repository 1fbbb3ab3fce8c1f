/*
 * Dispatches one request. The constructor reads the first line as the message name, and
 * PerformTask turns it into a task ID, creates the handler for that ID, lets it parse the rest of
 * the same reader and then has it write its response. Parsing must come first, because handlers
 * fill the fields the response uses while parsing. Any exception in these steps is sent back as a
 * Reject status carrying the exception message, and is logged when the task ID is above zero.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;

public class MessageRouter {

	
	private BufferedReader bufferedReader;
	private MessageName messageName;

	/**
	 * The name line is consumed here, so the reader a handler gets starts at the line after it. A
	 * failing readLine or lookup propagates, and no router is built.
	 */
	public MessageRouter(BufferedReader theReader) throws Exception {
		bufferedReader = theReader;
		initTask();
	}

	protected void initTask() throws Exception {
		messageName = MessageName.getMessageNameforString(bufferedReader.readLine());
	}

	public void PerformTask(PrintWriter theWriter) {

		MessageObject  theMessageManager=null;
		// Starts at -1 so that if getting the index throws, the catch block skips logging.
		int taskID = -1;
		try {
			taskID= messageName.getMessageNameIndex();
			// A task ID with no case leaves theMessageManager null. The parse call then throws a
			// NullPointerException, which the catch block reports as a Reject.
			switch (taskID) {
			case MessageNameEnum.GETSYSSESSIONPROFILE:
			case MessageNameEnum.POSTSYSSESSIONPROFILE:
				theMessageManager = new SessionProfileManager();
				break;
			case MessageNameEnum.GETSYSSESSIONINDEX:
			case MessageNameEnum.GETSYSSESSION:
			case MessageNameEnum.POSTSYSSESSION:
			case MessageNameEnum.ADDSYSSESSION:
			case MessageNameEnum.RENAMESYSSESSION:
			case MessageNameEnum.DELETESYSSESSION:
			case MessageNameEnum.COPYSYSSESSION:
			case MessageNameEnum.GETSYSATTRIBUTEINDEX:
			case MessageNameEnum.GETSYSATTRIBUTE:
			case MessageNameEnum.ADDSYSATTRIBUTE:
			case MessageNameEnum.POSTSYSATTRIBUTE:
			case MessageNameEnum.DELETESYSATTRIBUTE:
			case MessageNameEnum.RENAMESYSATTRIBUTE:
			case MessageNameEnum.COPYSYSATTRIBUTE:
			case MessageNameEnum.GETSYSKEYBOARDINDEX:
			case MessageNameEnum.GETSYSKEYBOARD:
			case MessageNameEnum.ADDSYSKEYBOARD:
			case MessageNameEnum.POSTSYSKEYBOARD:
			case MessageNameEnum.DELETESYSKEYBOARD:
			case MessageNameEnum.RENAMESYSKEYBOARD:
			case MessageNameEnum.COPYSYSKEYBOARD:
				theMessageManager = new SessionManager();
				break;
			case MessageNameEnum.GETGROUPS:
			case MessageNameEnum.ADDGROUP:
			case MessageNameEnum.GETGROUP:
			case MessageNameEnum.POSTGROUP:
			case MessageNameEnum.RENAMEGROUP:
			case MessageNameEnum.DELETEGROUP:
			case MessageNameEnum.COPYGROUP:
			case MessageNameEnum.GETUSERS:
			case MessageNameEnum.ADDSYSUSER:
			case MessageNameEnum.GETSYSUSER:
			case MessageNameEnum.POSTSYSUSER:
			case MessageNameEnum.RENAMESYSUSER:
			case MessageNameEnum.DELETESYSUSER:
			case MessageNameEnum.COPYSYSUSER:
			case MessageNameEnum.ADDPRIVATEUSER:
			case MessageNameEnum.GETPRIVATEUSER:
			case MessageNameEnum.POSTPRIVATEUSER:
			case MessageNameEnum.DELETEPRIVATEUSER:
				theMessageManager = new GroupUserManager();
				break;
			case MessageNameEnum.GETMACROINDEX:
			case MessageNameEnum.GETMACRO:
			case MessageNameEnum.ADDMACRO:
			case MessageNameEnum.POSTMACRO:
			case MessageNameEnum.DELETEMACRO:
			case MessageNameEnum.RENAMEMACRO:
			case MessageNameEnum.COPYMACRO:
				theMessageManager = new MacroManager();
				break;
			case MessageNameEnum.ADMINEXIT:
			case MessageNameEnum.GETPASSMANFILE:
			case MessageNameEnum.POSTPASSMANFILE:
			case MessageNameEnum.GETECOMESFILE:
			case MessageNameEnum.POSTECOMESFILE:
			case MessageNameEnum.REGENERATESESSIONLIST:
			case MessageNameEnum.REGENERATESESSIONPROFILES:
			case MessageNameEnum.REGENERATEUSERHTMLFILE:
				theMessageManager = new MiscManager();
				break;
			case MessageNameEnum.GETUSERSECURITY:
			case MessageNameEnum.POSTUSERSECURITY:
			case MessageNameEnum.GETGROUPSECURITY:
			case MessageNameEnum.POSTGROUPSECURITY:
				theMessageManager = new SecurityManager();
				break;
			case MessageNameEnum.GETACTIONLOGINDEX:
			case MessageNameEnum.GETACTIONLOG:
			case MessageNameEnum.RESETACTIONLOG:
			case MessageNameEnum.GETACTIONLOGINFO:
			case MessageNameEnum.SAVEACTIONLOGINFO:
				theMessageManager = new LogManager();
				break;
			case MessageNameEnum.POSTACQUIRESESSION:
			case MessageNameEnum.POSTRELEASESESSION:
			case MessageNameEnum.POSTKEEPSESSIONALIVE:
			case MessageNameEnum.POSTKEEPALIVETIME:
			case MessageNameEnum.POSTSESSIONCOUNT:
			case MessageNameEnum.GETSESSIONUSAGE:
			case MessageNameEnum.GETLICENSEDUSER:
			case MessageNameEnum.ADDLICENSEDUSER:
			case MessageNameEnum.RENAMELICENSEDUSER:
			case MessageNameEnum.DELETELICENSEDUSER:
				// Metering uses one shared instance, so its fields persist between requests,
				// unlike the other handlers, which are created fresh for each request.
				theMessageManager = MeteringManager.getInstance();
				break;
			}

			//get the request information resulte from decoding request message
			theMessageManager.parseRequestMessage(taskID, bufferedReader);

			//get the response message and write to client
			theMessageManager.getResponseMessage(taskID, theWriter);

		} catch (Exception e) {
             
			
			 //***************************************************************
			//    Catch the exception thrown during processing incoming request, write the exception message to the
			//    output stream, the exception message will be received by user's client
			//    and decoded so that exception message will be displayed to the user.
			//***************************************************************

			MessageObject.setResponseStatus(MessageObject.REJECT,e.getMessage());
			// Sends a line such as Reject and then the exception message, each ended by a carriage
			// return and line feed.
			theWriter.print(MessageObject.getResponseStatus());
			// Task ID 0 is excluded along with -1, so a failure of that task is reported to the
			// client but not logged.
			if (taskID > 0)
			   eComesServerServlet.logger.log (MessageName.messageNames[taskID].toString(),e.getMessage());
			
		}

	}

	/**
	 * Reads a sample request from getSessionProfile.txt in the working directory. The flush is
	 * needed because this PrintWriter does not flush automatically, and close also closes
	 * System.out.
	 */
	public static void main(String[] args) {
		try {
			FileReader fr = new FileReader("getSessionProfile.txt");
			BufferedReader br = new BufferedReader(fr);
			MessageRouter sp = new MessageRouter(br);
			System.out.println("The output Result --------------");
			PrintWriter pw = new PrintWriter(System.out);
			sp.PerformTask(pw);
			pw.flush();
			pw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
