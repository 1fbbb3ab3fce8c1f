/*
 * Runs the macro messages in the Everyone macro folder of 3270dsp, where macros are .zmc files
 * addressed by a path relative to eClient without the extension. Given a name in that folder,
 * GetMacroIndex lists the macros there by name alone.
 */
package com.belvotix.ecomes.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MacroManagerTest extends ServerFixture {
	/**
	 * The server adds the .zmc extension, as the direct file read below shows.
	 */
	static final String DIR = "3270dsp/Macros/Everyone/";

	@Test
	public void macrosAreAddedCopiedRenamedDeletedAndIndexed() throws Exception {
		assertEquals("Accept\n[MACROS]\nNumberOfMacros=0\n", post("GetMacroIndex", DIR + "Macros"));
		assertEquals("Accept\n", post("AddMacro", DIR + "Login", "", "SEND a"));
		assertEquals("Accept\n", post("PostMacro", DIR + "Login", "", "SEND b"));
		assertEquals("Accept\nSEND b\n", post("GetMacro", DIR + "Login"));
		assertEquals("Accept\n", post("CopyMacro", DIR + "Login", "", DIR + "Copy"));
		assertEquals("Accept\n", post("RenameMacro", DIR + "Copy", "", DIR + "Logout"));
		assertEquals("SEND b\n", read(DIR + "Logout.zmc"));
		assertEquals("Accept\n", post("DeleteMacro", DIR + "Login"));
		// Login was deleted and Copy renamed, so Logout is the only macro left.
		assertEquals("Accept\n[MACROS]\nNumberOfMacros=1\nMacro1=Logout\n", post("GetMacroIndex", DIR + "Macros"));
	}

	@Test
	public void badRequestsAreRejected() throws Exception {
		assertEquals("Reject\nNo file name exists in the message!\n", post("GetMacro"));
		assertEquals("Reject\nOne empty line is needed in the message\n", post("AddMacro", DIR + "X", "SEND"));
		// A name that climbs out of eClient with .. is refused.
		assertEquals("Reject\nInvalid file name in the message!\n", post("GetMacro", "../../x"));
		assertTrue(post("GetMacro", DIR + "None").startsWith("Reject\nError to read the file :"));
	}
}
