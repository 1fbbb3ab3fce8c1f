/*
 * Declares the two handler steps: parse a request for a task ID, then write its response.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.PrintWriter;

interface MessageObjectInterface {
	
	void parseRequestMessage( int taskID, BufferedReader theBufferedReader) 
		throws Exception;
	
	void getResponseMessage( int taskID, PrintWriter theOut ) 
		throws Exception;

}
