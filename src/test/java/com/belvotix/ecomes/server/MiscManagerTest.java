/*
 * Covers the passman and program settings files, the rebuilding of session profiles, session-list
 * pages and user pages, and the admin exit message. The rebuilt files are read back from the
 * eClient copy, so the tests check their content and not only the reply.
 */
package com.belvotix.ecomes.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiscManagerTest extends ServerFixture {
	@Test
	public void passmanAndProgramFilesArePostedAndReadBack() throws Exception {
		assertEquals("Accept\n", post("PostPassmanFile", "Admin", "", "Name=Ann", "Email=a@b.c"));
		assertEquals("Accept\nName=Ann\nEmail=a@b.c\n", post("GetPassmanFile", "Admin"));
		// Posting the passman file also rewrites the support page, turning the Email value into a
		// mailto link.
		assertTrue(read("Supportmain.htm").contains("<a href=mailto:a@b.c>a@b.c</a>"));
		assertEquals("Accept\n", post("PosteComesFile", "Ecomes", "", "KeepAliveTime=30"));
		assertEquals("Accept\nKeepAliveTime=30\n", post("GeteComesFile", "Ecomes"));
	}

	@Test
	public void regenerateWritesTheSessionListAndUserPages() throws Exception {
		post("AddSysSession", "5250dsp/Sessions/Coded", "", "[Session Profile]", "Code=old", "[Keyboard]", "F1=x");
		// Rebuilding with "new" rewrites the Coded profile's Code value and drops the [Keyboard]
		// section it was added with.
		assertEquals("Accept\n", post("RegenerateSessionProfiles", "new"));
		assertEquals("[Session Profile]\nCode=new\n", read("5250dsp/Sessions/Coded.zwh"));
		assertEquals("Accept\n", post("RegenerateSessionList", "5250dsp/Eclientsessionlist"));
		// The list page links each session in the folder by its path without the extension.
		assertTrue(read("5250dsp/Eclientsessionlist.htm").contains("sessionprofile=5250dsp/Sessions/Coded\""));
		assertEquals("Accept\n", post("RegenerateUserHtmlFile", "guest"));
		// A user page links the user's sessions with the user name added after the profile path.
		assertTrue(read("Users/guest.htm").contains("sessionprofile=3270dsp/Sessions/Sample+username=guest"));
		assertEquals("Accept\n", post("AdminExit"));
		// After AdminExit, the 3270dsp list page links the Sample session by name.
		assertTrue(read("3270dsp/Eclientsessionlist.htm").contains(">Sample</a>"));
	}

	@Test
	public void badRequestsAreRejected() throws Exception {
		assertEquals("Reject\nNo file name exists in the message!\n", post("RegenerateSessionList"));
		assertEquals("Reject\nOne empty line is needed in the message\n", post("PosteComesFile", "Ecomes", "x"));
		assertEquals("Reject\nInvalid file name in the message!\n", post("GeteComesFile", "../../x"));
		assertTrue(post("GetPassmanFile", "None").startsWith("Reject\nError to read the file :"));
	}
}
