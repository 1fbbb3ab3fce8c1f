package com.belvotix.ecomes.server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class eComesServerServlet extends HttpServlet
{
	// The servlet instance.
	public static eComesServerServlet servlet = null;
	// The shared logger.
	public static Logger logger = null;
	// Identifies the server session.
	public String strSessionID = new String("UnknownSession");
	private boolean bDebug = false;
	protected ResourceBundle DBResourceBundle = ResourceBundle.getBundle("com.belvotix.ecomes.server.db");
	public static String strEClientHtmlPageDir = "";
	
	private String strFS = System.getProperty("file.separator");
	
	// Servlet initialize.
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		strEClientHtmlPageDir = DBResourceBundle.getString("eClientHtmlPageDir");
		// Normalize the file separators.
		strEClientHtmlPageDir = strEClientHtmlPageDir.replace('\\', strFS.charAt(0));
		strEClientHtmlPageDir = strEClientHtmlPageDir.replace('/', strFS.charAt(0));
		if (this.logger == null)
			this.logger = new Logger();
		servlet = this;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException
	{
		try {
			// Set the response content type
			res.setContentType("text/html; charset=UTF-8");
			// Get an input stream
			ServletInputStream in = req.getInputStream();
			BufferedInputStream bufInputStream = new BufferedInputStream(in);
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(bufInputStream, "UTF-8"));
			String strLine = null;
			// Now this is a line buffer, to clean up the EOL.
			String strLineBuffer = "";
			while ((strLine = inputReader.readLine()) != null)
			{
				// Put the array out
				strLineBuffer += strLine + "\r\n";
			}
			// Give it a reader to form the BufferedReader.
			StringReader strReader = new StringReader(strLineBuffer);
			BufferedReader buffReader = new BufferedReader(strReader);
			// The following code is just for the debugging environment.
			if (bDebug)
			{
				// Open the local file.
				FileReader fileReader = new FileReader("D:/VSource/eComes/eComesServer/TestScript/GetSysSessionIndex.txt");
				buffReader = new BufferedReader(fileReader);
			}
			// Get a writer
			PrintWriter printWriter = res.getWriter();
	    
			// Try to process this message.
			try {
				if (buffReader != null && printWriter != null)
				{
					// Heart of this servlet. All the process are done in it.
					MessageRouter msgRouter = new MessageRouter(buffReader);
					msgRouter.PerformTask(printWriter);
				}
			} catch (Exception e) {
				MessageObject.setResponseStatus(MessageObject.REJECT, e.getMessage());
				printWriter.print(MessageObject.getResponseStatus());
				logger.log(e);
			}
		
			// Close the reader and the writer.
			if (buffReader != null)
				buffReader.close();
			if (printWriter != null)
				printWriter.close();
		} catch (Exception e) {
			String strMessage = e.getMessage();
			logger.log(e);
			throw new ServletException(strMessage);
		}
	}

	// Return a short description of this servlet.
	public String getServletInfo()
	{
		return "com.belvotix.ecomes.server.eComesServerServlet Information";
	}
}
