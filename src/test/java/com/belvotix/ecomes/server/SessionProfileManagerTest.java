/*
 * Tests the combined session profile messages, which take a page URL ending in sessionprofile= and
 * a session path, optionally followed by +username=. Get returns the security of the user's groups
 * first, as numbered sections, then the profile; Post splits the keyboard and attributes sections
 * into their own files, and Get joins them back.
 */
package com.belvotix.ecomes.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionProfileManagerTest extends ServerFixture {
	/**
	 * The session path, and an optional user name, go after this prefix.
	 */
	static final String PAGE = "../Ecomes.asp?sessionprofile=";

	@Test
	public void getMergesTheUsersGroupSecurityBeforeTheSession() throws Exception {
		post("PostGroupSecurity", "Everyone", "", "[SECURITY]", "AllowCopy=1");
		// Each group's security becomes a numbered [SECURITYn] section, counted in [SECURITY],
		// ahead of the session's own profile.
		assertEquals("Accept\n[SECURITY]\nNumberOfSecurity=1\n\n[SECURITY1]\nAllowCopy=1\n\n"
				+ "[Session Profile]\nDescription=Sample 3270 display session\nKeyboard=Default\nAttributes=Default\n",
				post("GetSysSessionProfile", PAGE + "3270dsp/Sessions/Sample+username=guest"));
	}

	@Test
	public void groupSecurityGoesOnPastAGroupWithoutAUsersSectionAndAnUnreadableGroupIsRejected() throws Exception {
		addGuestGroups();
		// Every guest group gets its own From value, so the profile shows which groups were read.
		for (String g : GUEST_GROUPS)
			post("PostGroupSecurity", g, "", "[SECURITY]", "From=" + g);
		String profile = post("GetSysSessionProfile", PAGE + "3270dsp/Sessions/Sample+username=guest");
		for (String g : GUEST_GROUPS)
			assertEquals(profile, !g.equals("NoUsers"), profile.contains("From=" + g + "\n"));
		// A group with [USERS] but no user count makes the group scan fail, and the whole request
		// is rejected.
		post("AddGroup", "Cut", "", "", "[Group]", "[USERS]");
		assertTrue(post("GetSysSessionProfile", PAGE + "3270dsp/Sessions/Sample+username=guest").startsWith("Reject\nError to read the group files :"));
		// The added groups are removed so that the other tests see only the shipped ones.
		post("DeleteGroup", "Cut");
		for (String g : GUEST_GROUPS)
			post("DeleteGroup", g);
	}

	@Test
	public void postSplitsKeyboardAndAttributesIntoTheirFilesAndGetJoinsThem() throws Exception {
		String[] profile = { "[Session Profile]", "Keyboard=Kp", "Attributes=Ap", "[Keyboard]", "F1=PF1", "[Attributes]", "Color=Blue" };
		String[] message = new String[profile.length + 2];
		message[0] = "PostSysSessionProfile";
		message[1] = PAGE + "3270dsp/Sessions/Prof";
		// The message is the name, the page URL and the profile lines, with no empty line between
		// them.
		System.arraycopy(profile, 0, message, 2, profile.length);
		assertEquals("Accept\n", post(message));
		assertEquals("[Keyboard]\nF1=PF1\n", read("3270dsp/Keyboards/Kp.zkb"));
		assertEquals("[Attributes]\nColor=Blue\n", read("3270dsp/Attributes/Ap.zat"));
		// Get returns the same lines in the same order.
		assertEquals("Accept\n" + String.join("\n", profile) + "\n", post("GetSysSessionProfile", PAGE + "3270dsp/Sessions/Prof"));
	}

	@Test
	public void badRequestsAreRejected() throws Exception {
		assertEquals("Reject\nNo session name exists in the message!\n", post("GetSysSessionProfile"));
		assertEquals("Reject\nInvalid session name in the message!\n", post("GetSysSessionProfile", PAGE + "../../x"));
		assertTrue(post("GetSysSessionProfile", PAGE + "3270dsp/Sessions/None").startsWith("Reject\nError to read the session file"));
		// A keyboard reference that leaves its folder fails the post, and no keyboard file is
		// written at the top of eClient.
		assertTrue(post("PostSysSessionProfile", PAGE + "3270dsp/Sessions/Bad", "[Session Profile]", "Keyboard=../../x")
				.startsWith("Reject\nError to open the session file"));
		assertEquals(null, read("x.zkb"));
	}
}
