/*
 * Posts and reads back security settings for a user and a group, and also checks the group's .zse
 * file under Groups directly.
 */
package com.belvotix.ecomes.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecurityManagerTest extends ServerFixture {
	@Test
	public void securityIsPostedAndReadBackForUsersAndGroups() throws Exception {
		assertEquals("Accept\n", post("PostUserSecurity", "guest", "", "[SECURITY]", "AllowCopy=1"));
		assertEquals("Accept\n[SECURITY]\nAllowCopy=1\n", post("GetUserSecurity", "guest"));
		assertEquals("Accept\n", post("PostGroupSecurity", "Everyone", "", "[SECURITY]", "AllowPrint=0"));
		assertEquals("[SECURITY]\nAllowPrint=0\n", read("Groups/Everyone.zse"));
		assertEquals("Accept\n[SECURITY]\nAllowPrint=0\n", post("GetGroupSecurity", "Everyone"));
	}

	@Test
	public void badRequestsAreRejected() throws Exception {
		assertEquals("Reject\nNo name exists in the message!\n", post("GetGroupSecurity"));
		// A user name that climbs into Groups is refused, and the read below confirms that no
		// x.zse was written there.
		assertEquals("Reject\nInvalid name in the message!\n", post("PostUserSecurity", "../Groups/x", "", "[SECURITY]"));
		assertEquals(null, read("Groups/x.zse"));
	}
}
