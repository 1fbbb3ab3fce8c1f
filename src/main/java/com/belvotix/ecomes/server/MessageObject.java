/*
 * Base class for request handlers, which parse a request for a task ID and then write its
 * response. It keeps one status per request thread that setResponseStatus sets and
 * getResponseStatus turns into the status text sent to the client.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.PrintWriter;

public abstract class MessageObject implements MessageObjectInterface {

	//Variables for keeping message status
	public static final int ACCEPT = 0;
	public static final int REJECT = 1;
	public static final int EXCEPTION = 2;

	//Message status code
	public static final String messageStatusCode[] = { "Accept", "Reject", "Exception" };
	/**
	 * Kept per thread, so concurrent requests do not share a status; each setResponseStatus call
	 * replaces the status of its own thread.
	 */
	static ThreadLocal<Integer> messageStatus = ThreadLocal.withInitial(() -> MessageObject.ACCEPT);
	static ThreadLocal<String> strStatus = new ThreadLocal<String>();

	//set and get message status
	public static void setResponseStatus(int theStatus, String theStrStatus) {
		messageStatus.set(theStatus);
		strStatus.set(String.valueOf(theStrStatus));
	}

	/**
	 * For ACCEPT only the line Accept is returned, and strStatus is ignored. For REJECT or
	 * EXCEPTION the code name is followed by strStatus, e.g. Reject then No name exists in the
	 * message!, each line ended by a carriage return and line feed. Any other value gives
	 * strStatus alone.
	 */
	public static  String getResponseStatus() {
		int messageStatus = MessageObject.messageStatus.get();
		String strStatus = MessageObject.strStatus.get();
		String strReturn= new String();
		switch(messageStatus ) {
		case MessageObject.ACCEPT:
			strReturn =  strReturn + messageStatusCode[messageStatus] + "\r\n";
			break;
		case MessageObject.REJECT:
		case MessageObject.EXCEPTION:
			strReturn =  strReturn + messageStatusCode[messageStatus]+ "\r\n";
			strReturn =  strReturn + strStatus + "\r\n";
			break;
		default:
			strReturn =  strReturn + strStatus + "\r\n";
		}
		
		return strReturn;
	}
	
	
	//abstract methods implemented in classes extending this class
	public abstract void parseRequestMessage( int taskID, BufferedReader theBufferedReader ) 
		throws Exception;
	
	public abstract  void getResponseMessage( int taskID, PrintWriter theOut )
		throws Exception; 


}
