/*
 * Tests the session, attribute and keyboard messages; each kind is kept as files with its own
 * extension in its own folder under a display-type folder. Most tests loop over KINDS and build
 * the message names from each kind's word, so the same steps run for all three kinds. Renames and
 * deletes are checked beyond the file itself: user and group session lists, the session profiles
 * that name an attribute or keyboard, and the generated pages that are removed.
 */
package com.belvotix.ecomes.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionManagerTest extends ServerFixture {
	/** Each kind: its folder, file extension and the word in its message names. */
	static final String[][] KINDS = { { "3270dsp/Sessions/", ".zwh", "SysSession" },
			{ "3270dsp/Attributes/", ".zat", "SysAttribute" }, { "3270dsp/Keyboards/", ".zkb", "SysKeyBoard" } };

	@Test
	public void addThenGetThenPostEachKind() throws Exception {
		for (String[] k : KINDS) {
			// Each kind gets a "New" file with one section; the later post replaces the whole
			// body.
			assertEquals("Accept\n", post("Add" + k[2], k[0] + "New", "", "[New]", "A=1"));
			assertEquals("Accept\n[New]\nA=1\n", post("Get" + k[2], k[0] + "New"));
			assertEquals("Accept\n", post("Post" + k[2], k[0] + "New", "", "[New]", "A=2"));
			// The extension comes from the kind, so this also checks where the server stores each
			// kind.
			assertEquals("[New]\nA=2\n", read(k[0] + "New" + k[1]));
		}
	}

	@Test
	public void indexIsRebuiltFromTheFolder() throws Exception {
		// Idx names only a keyboard.
		post("AddSysSession", "5250dsp/Sessions/Idx", "", "[Session Profile]", "Keyboard=Kb");
		// The index lists the folder of the given path; each session also gets its own section
		// with Keyboard and Attributes, and the missing Attributes key is filled in as Default.
		assertEquals("Accept\n[SESSIONS]\nNumberOfSessions=1\nSession1=Idx\n\n[Idx]\nKeyboard=Kb\nAttributes=Default\n\n",
				post("GetSysSessionIndex", "5250dsp/Sessions/x"));
		post("AddSysAttribute", "5250dsp/Attributes/Red", "", "[Attributes]");
		// Attribute and keyboard indexes list names only; the keyboard index message spells
		// Keyboard with a lowercase b, unlike AddSysKeyBoard.
		assertEquals("Accept\n[ATTRIBUTES]\nNumberOfAttributes=1\nAttribute1=Red\n", post("GetSysAttributeIndex", "5250dsp/Attributes/x"));
		post("AddSysKeyBoard", "5250dsp/Keyboards/Kb", "", "[Keyboard]");
		assertEquals("Accept\n[KEYBOARDS]\nNumberOfKeyboards=1\nKeyboard1=Kb\n", post("GetSysKeyboardIndex", "5250dsp/Keyboards/x"));
	}

	@Test
	public void copyKeepsTheSourceAndDropsTheSessionListPage() throws Exception {
		for (String[] k : KINDS) {
			post("Add" + k[2], k[0] + "Src", "", "[Src]");
			// The list page is rebuilt each round so that its removal after the copy can be seen.
			post("RegenerateSessionList", "3270dsp/Eclientsessionlist");
			assertTrue(read("3270dsp/Eclientsessionlist.htm") != null);
			assertEquals("Accept\n", post("Copy" + k[2], k[0] + "Src", "", k[0] + "Dst"));
			assertEquals("[Src]\n", read(k[0] + "Src" + k[1]));
			assertEquals("[Src]\n", read(k[0] + "Dst" + k[1]));
			// A copy of any kind deletes the 3270dsp session list page.
			assertNull(read("3270dsp/Eclientsessionlist.htm"));
		}
	}

	@Test
	public void renameSessionRenamesItInUserAndGroupListsAndDropsTheUserPage() throws Exception {
		// The user page must exist first so that the rename's removal of it can be seen.
		post("RegenerateUserHtmlFile", "guest");
		assertTrue(read("Users/guest.htm") != null);
		assertEquals("Accept\n", post("RenameSysSession", "3270dsp/Sessions/Sample", "", "3270dsp/Sessions/Renamed"));
		assertNull(read("3270dsp/Sessions/Sample.zwh"));
		assertTrue(read("3270dsp/Sessions/Renamed.zwh") != null);
		// Sessions are listed in per-display sections of the user and group files; Sample becomes
		// Renamed in both, in the same place.
		assertTrue(read("Users/guest.zur").endsWith("[3270 DISPLAY]\nNumberOfSessions=1\nSession1=Renamed\n"));
		assertTrue(read("Groups/Everyone.zgp").endsWith("[3270 DISPLAY]\nNumberOfSessions=1\nSession1=Renamed\n"));
		assertNull(read("Users/guest.htm"));
	}

	@Test
	public void renameSessionToAnotherMachineMovesItBetweenTheUsersSections() throws Exception {
		post("AddSysSession", "3270dsp/Sessions/Mv", "", "[Session Profile]");
		post("AddSysUser", "mia", "", "", "[User]", "[3270 DISPLAY]", "NumberOfSessions=1", "Session1=Mv", "[VT DISPLAY]", "NumberOfSessions=1", "Session1=Keep");
		// Moving the session to Vtdsp takes it out of the user's [3270 DISPLAY] list, leaving a
		// count of 0, and appends it under its new name to [VT DISPLAY] after Keep, as Session2.
		assertEquals("Accept\n", post("RenameSysSession", "3270dsp/Sessions/Mv", "", "Vtdsp/Sessions/Mv2"));
		assertEquals("[User]\n[3270 DISPLAY]\nNumberOfSessions=0\n[VT DISPLAY]\nNumberOfSessions=2\nSession1=Keep\nSession2=Mv2\n", read("Users/mia.zur"));
	}

	@Test
	public void deleteSessionRemovesItFromUserLists() throws Exception {
		post("AddSysSession", "Vtdsp/Sessions/Old", "", "[Session Profile]");
		post("AddSysUser", "vic", "", "", "[User]", "[VT DISPLAY]", "NumberOfSessions=1", "Session1=Old");
		assertEquals("Accept\n", post("DeleteSysSession", "Vtdsp/Sessions/Old"));
		assertNull(read("Vtdsp/Sessions/Old.zwh"));
		// The VT count falls from 1 to 0 and the entry is gone.
		assertEquals("[User]\n[VT DISPLAY]\nNumberOfSessions=0\n", read("Users/vic.zur"));
	}

	@Test
	public void renameAndDeleteOfAttributesAndKeyboardsRewriteTheSessionProfiles() throws Exception {
		post("AddSysAttribute", "3270prt/Attributes/A", "", "[Attributes]");
		post("AddSysKeyBoard", "3270prt/Keyboards/K", "", "[Keyboard]");
		post("AddSysSession", "3270prt/Sessions/P", "", "[Session Profile]", "Keyboard=K", "Attributes=A");
		// Renaming an attribute or keyboard rewrites the matching Keyboard or Attributes value in
		// profiles in the same display folder.
		assertEquals("Accept\n", post("RenameSysAttribute", "3270prt/Attributes/A", "", "3270prt/Attributes/B"));
		assertEquals("Accept\n", post("RenameSysKeyBoard", "3270prt/Keyboards/K", "", "3270prt/Keyboards/L"));
		assertEquals("[Session Profile]\nKeyboard=L\nAttributes=B\n", read("3270prt/Sessions/P.zwh"));
		// Renaming a keyboard into another display's folder is refused.
		assertTrue(post("RenameSysKeyBoard", "3270prt/Keyboards/L", "", "5250dsp/Keyboards/L").startsWith("Reject\n"));
		assertEquals("Accept\n", post("DeleteSysAttribute", "3270prt/Attributes/B"));
		assertEquals("Accept\n", post("DeleteSysKeyBoard", "3270prt/Keyboards/L"));
		// Deleting them resets the profile's references to Default.
		assertEquals("[Session Profile]\nKeyboard=Default\nAttributes=Default\n", read("3270prt/Sessions/P.zwh"));
		assertNull(read("3270prt/Keyboards/L.zkb"));
	}

	@Test
	public void badRequestsAreRejected() throws Exception {
		// Rejections cover a missing name, no empty line before the body, paths that leave eClient
		// or are absolute, and reading or deleting a missing file; the failed add leaves no X file
		// behind.
		assertEquals("Reject\nNo file name exists in the message!\n", post("GetSysSession"));
		assertEquals("Reject\nOne empty line is needed in the message\n", post("AddSysSession", "3270dsp/Sessions/X", "[x]"));
		assertEquals("Reject\nInvalid file name in the message!\n", post("GetSysAttribute", "3270dsp/../../x"));
		assertEquals("Reject\nInvalid file name in the message!\n", post("PostSysKeyBoard", "/etc/x", "", "x"));
		assertTrue(post("GetSysKeyBoard", "3270dsp/Keyboards/None").startsWith("Reject\nError to read the file :"));
		assertTrue(post("DeleteSysSession", "3270dsp/Sessions/None").startsWith("Reject\nError to delete the file :"));
		assertNull(read("3270dsp/Sessions/X.zwh"));
	}
}
