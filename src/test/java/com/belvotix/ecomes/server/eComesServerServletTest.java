/*
 * Sends messages through the servlet's own doPost, with the request and response built as dynamic
 * proxies that answer only getInputStream and getWriter and return null for every other call. init
 * runs once with a proxy config; because it sets the eClient folder from the bundle, the fixture's
 * temporary folder is put back afterwards and the logger is set up again against it.
 */
package com.belvotix.ecomes.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class eComesServerServletTest extends ServerFixture {
	/**
	 * One servlet instance is shared by every test in the class.
	 */
	static eComesServerServlet servlet = new eComesServerServlet();

	@BeforeClass
	public static void initServlet() throws Exception {
		// Saved because init overwrites the folder the fixture pointed at its temporary copy.
		String copy = eComesServerServlet.strEClientHtmlPageDir;
		servlet.init((ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
				new Class<?>[] { ServletConfig.class }, (p, m, a) -> null));
		// init() read the bundle: the shipped data directory.
		assertEquals("data" + File.separator + "eClient" + File.separator, eComesServerServlet.strEClientHtmlPageDir);
		eComesServerServlet.strEClientHtmlPageDir = copy;
		// The logger is initialised again against the restored folder.
		eComesServerServlet.logger.init();
	}

	static String doPost(String body) throws Exception {
		// The body is served byte by byte from this array.
		ByteArrayInputStream bytes = new ByteArrayInputStream(body.getBytes());
		ServletInputStream in = new ServletInputStream() {
			public int read() { return bytes.read(); }
			// The stream counts as finished once every byte has been read.
			public boolean isFinished() { return bytes.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getInputStream") ? in : null);
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? writer : null);
		servlet.doPost(req, res);
		return out.toString().replace("\r\n", "\n");
	}

	@Test
	public void postedMessageIsAnsweredByItsManager() throws Exception {
		assertEquals("Accept\n[GROUPS]\nNumberOfGroups=1\nGroup1=Everyone\n", doPost("GetGroups\r\n"));
	}

	@Test
	public void bodyIsReadAsUtf8() throws Exception {
		// Both the name and the body hold non-ASCII characters, and the group file must keep them
		// unchanged, so the body has to be decoded as UTF-8.
		assertEquals("Accept\n", doPost("AddGroup\r\nZ\u00fcrich\r\n\r\n\r\n[Group]\r\nDescription=Stra\u00dfe\r\n"));
		assertEquals("[Group]\nDescription=Stra\u00dfe\n", read("Groups/Z\u00fcrich.zgp"));
		// Removed so that the GetGroups test in this class still sees only Everyone.
		doPost("DeleteGroup\r\nZ\u00fcrich\r\n");
	}

	@Test
	public void statusIsKeptPerRequestThread() throws Exception {
		// The status is set on this thread and another thread then sets its own; reading here must
		// still give this thread's Reject and reason, joined with CRLF.
		MessageObject.setResponseStatus(MessageObject.REJECT, "mine");
		Thread other = new Thread(() -> MessageObject.setResponseStatus(MessageObject.ACCEPT, null));
		other.start();
		other.join();
		assertEquals("Reject\r\nmine\r\n", MessageObject.getResponseStatus());
	}

	@Test
	public void unknownMessageNameIsRejected() throws Exception {
		// A name that no manager handles is rejected with a message-encoding error.
		assertEquals("Reject\nMessage encode Error: No MsgName is defined!\n", doPost("GetNothing\r\n"));
	}
}
