/*
 * Drives the action-log messages: the shared server logger writes entries directly, and
 * GetActionLog returns them as HTML table cells. ResetActionLog given two names keeps the log
 * under the second; given one, it removes that log.
 */
package com.belvotix.ecomes.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogManagerTest extends ServerFixture {
	@Test
	public void actionLogIsWrittenListedRenamedAndReset() throws Exception {
		eComesServerServlet.logger.log("Probe", "entry one");
		assertTrue(post("GetActionLog").contains("<td width=\"15%\">Probe</td><td width=\"53%\">entry one</td>"));
		assertEquals("Accept\n[LOGFILES]\nNumberOfLogFiles=1\nLogFile1=Default\n", post("GetActionLogIndex"));
		// Resetting Default into Old keeps the earlier entry readable under the name Old.
		assertEquals("Accept\n", post("ResetActionLog", "Default", "Old"));
		assertTrue(post("GetActionLog", "Old").contains("entry one"));
		assertEquals("Accept\n", post("ResetActionLog", "Old"));
		// After Old is removed, no saved log files are listed.
		assertEquals("Accept\n[LOGFILES]\nNumberOfLogFiles=0\n", post("GetActionLogIndex"));
	}

	@Test
	public void savedSettingsAreReadBackAndObeyed() throws Exception {
		// These values come from the shipped data copy.
		assertEquals("Accept\nActionLogEnable=1\nActionLogFileSize=128\n", post("GetActionLogInfo"));
		assertEquals("Accept\n", post("SaveActionLogInfo", "ActionLogEnable=0", "ActionLogFileSize=64"));
		assertEquals("Accept\nActionLogEnable=0\nActionLogFileSize=64\n", post("GetActionLogInfo"));
		// The log is reset first, so the check below sees only what is logged after it.
		post("ResetActionLog");
		eComesServerServlet.logger.log("Probe", "not written");
		assertTrue(!post("GetActionLog").contains("not written"));
		// Logging is switched back on because the other tests in the class share this setting.
		post("SaveActionLogInfo", "ActionLogEnable=1");
	}

	@Test
	public void logNameOutsideTheLogFolderIsRejected() throws Exception {
		// The rejection shows the name with .log appended, so the extension is added before the
		// check.
		assertEquals("Reject\nInvalid log name: ../x.log\n", post("GetActionLog", "../x"));
	}
}
