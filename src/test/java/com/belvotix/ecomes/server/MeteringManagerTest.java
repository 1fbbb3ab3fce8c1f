/*
 * Checks how the session-metering messages behave with the shipped data, which holds no license
 * code. Messages that need a license are rejected with a reason, naming the client where the
 * message has one, while release, keep-alive time, session count and usage report are accepted.
 */
package com.belvotix.ecomes.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeteringManagerTest extends ServerFixture {
	@Test
	public void withoutALicenceTheCheckedMessagesAreRejected() throws Exception {
		// The line after the message name is the client host, and it is echoed in the rejection.
		assertEquals("Reject\nhostA requests a PASSPORT Web-to-Host session: No license code\n", post("PostAcquireSession", "hostA"));
		assertEquals("Reject\nhostA Post Keep Alive - No license code, contact system administrator\n",
				post("PostKeepSessionAlive", "hostA"));
		assertEquals("Reject\nNo license code\n", post("GetLicensedUser"));
		assertEquals("Reject\nNo license code\n", post("AddLicensedUser", "hostA"));
		assertEquals("Reject\nNo license code\n", post("RenameLicensedUser", "hostA", "", "hostB"));
		assertEquals("Reject\nNo license code\n", post("DeleteLicensedUser", "hostA"));
	}

	@Test
	public void uncheckedMessagesAreAccepted() throws Exception {
		assertEquals("Accept\n", post("PostReleaseSession", "hostA", "True"));
		assertEquals("Accept\n", post("PostKeepAliveTime", "hostA"));
		assertEquals("Accept\n", post("PostSessionCount", "hostA", "1"));
		String usage = post("GetSessionUsage");
		// The usage report comes back as an HTML page after Accept.
		assertTrue(usage, usage.startsWith("Accept\n<html> ") && usage.contains("Max Usage Count"));
	}

	@Test
	public void messagesWithoutAClientAreRejected() throws Exception {
		// Even a message that needs no license is refused when the client line is missing.
		assertEquals("Reject\nNo Client IP in the message!\n", post("PostReleaseSession"));
	}
}
