/*
 * Exercises the group and user messages by posting them through the fixture's router into a
 * per-class temporary copy of the data directory, then checks both the reply text and the files
 * left under eClient. All tests in the class share that copy, so each uses names of its own, and
 * the index test deletes the groups it adds. Every reply starts with Accept or Reject, followed by
 * the payload or a reason line.
 */
package com.belvotix.ecomes.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class GroupUserManagerTest extends ServerFixture {
	@Test
	public void groupsAreAddedRenamedCopiedAndDeletedWithTheirMacroFolders() throws Exception {
		assertEquals("Accept\n", post("AddGroup", "Sales", "", "", "[Group]", "[USERS]", "NumberOfUsers=0"));
		// Adding a group also creates its macro folder under a display-type folder, not only the
		// group file.
		assertTrue(new File(eclient, "Vtdsp/Macros/Sales").isDirectory());
		assertEquals("Accept\n", post("PostGroup", "Sales", "", "", "", "[Group]", "Description=S", "[USERS]", "NumberOfUsers=0"));
		assertEquals("Accept\n[Group]\nDescription=S\n[USERS]\nNumberOfUsers=0\n", post("GetGroup", "Sales"));
		// The new name follows the empty line; the check below looks in another display folder, so
		// the macro folders are renamed there too.
		assertEquals("Accept\n", post("RenameGroup", "Sales", "", "Ops"));
		assertTrue(new File(eclient, "3270dsp/Macros/Ops").isDirectory());
		assertEquals("Accept\n", post("CopyGroup", "Ops", "", "Ops2"));
		assertEquals("Accept\n", post("DeleteGroup", "Ops2"));
		// Deleting the copy removes its macro folder as well.
		assertFalse(new File(eclient, "5250dsp/Macros/Ops2").exists());
		String groups = post("GetGroups");
		// Groups are listed as indexed key=name lines, so "=Ops\n" matches the whole entry, while
		// the other two names must not appear at all.
		assertTrue(groups, groups.contains("=Ops\n") && !groups.contains("Ops2") && !groups.contains("Sales"));
	}

	@Test
	public void usersAreKeptInStepWithTheirGroups() throws Exception {
		post("AddGroup", "Team", "", "", "[Group]", "[USERS]", "NumberOfUsers=0");
		// Adding a user lists it in the named group: the group file's count goes from 0 to 1 and
		// User1 names the user.
		assertEquals("Accept\n", post("AddSysUser", "bob", "", "Team", "", "[User]", "SecurityType=User"));
		assertEquals("[Group]\n[USERS]\nNumberOfUsers=1\nUser1=bob\n", read("Groups/Team.zgp"));
		// The reply puts a [GROUPS] section built from the groups that list the user, then a blank
		// line, then the stored user file.
		assertEquals("Accept\n[GROUPS]\nNumberOfGroups=1\nGroup1=Team\n\n[User]\nSecurityType=User\n", post("GetSysUser", "bob"));
		// The group lines before the body move bob from Team to Everyone: Team's count drops back
		// to 0, and bob is appended to Everyone after its existing member, as User2.
		assertEquals("Accept\n", post("PostSysUser", "bob", "", "Everyone", "", "Team", "", "[User]", "SecurityType=Group"));
		assertEquals("[Group]\n[USERS]\nNumberOfUsers=0\n", read("Groups/Team.zgp"));
		assertTrue(read("Groups/Everyone.zgp").contains("User2=bob\n"));
		assertEquals("Accept\n", post("RenameSysUser", "bob", "", "Everyone", "", "rob"));
		// Renaming rewrites the entry in place, so guest stays User1 and rob takes bob's slot as
		// User2.
		assertTrue(read("Groups/Everyone.zgp").contains("NumberOfUsers=2\nUser1=guest\nUser2=rob\n"));
		assertEquals("Accept\n", post("CopySysUser", "rob", "", "Team", "", "tom"));
		assertEquals("[User]\nSecurityType=Group\n", read("Users/tom.zur"));
		assertEquals("Accept\n", post("DeleteSysUser", "tom", "", "Team", ""));
		// read gives null for a missing file, so this proves the user file was removed.
		assertEquals(null, read("Users/tom.zur"));
		String users = post("GetUsers");
		// In the user index each name is followed by its group count and groups, so rob must show
		// exactly one group, Everyone.
		assertTrue(users, users.contains("=rob\nNumberOfGroups=1\nGroup1=Everyone\n") && !users.contains("tom"));
	}

	@Test
	public void usersIndexGoesOnPastAGroupWithoutAUsersSection() throws Exception {
		// Every fixture group lists guest except NoUsers, which has no [USERS] section; the index
		// must still go on to the groups after it.
		addGuestGroups();
		String users = post("GetUsers");
		for (String g : GUEST_GROUPS) {
			// Each group but NoUsers must appear in the index; deleting each one afterwards keeps
			// it out of the other tests.
			assertEquals(users, !g.equals("NoUsers"), users.contains("=" + g + "\n"));
			post("DeleteGroup", g);
		}
	}

	@Test
	public void badRequestsAreRejected() throws Exception {
		// Rejections cover a missing name, no empty line before the body, a name with a path step,
		// and reading or deleting a group that does not exist.
		assertEquals("Reject\nNo group name exists in the message!\n", post("GetGroup"));
		assertEquals("Reject\nOne empty line is needed in the message\n", post("AddSysUser", "x", "y"));
		assertEquals("Reject\nInvalid name in the message: ../x\n", post("GetSysUser", "../x"));
		assertTrue(post("GetGroup", "None").startsWith("Reject\nError to read the file :"));
		assertTrue(post("DeleteGroup", "None").startsWith("Reject\nError to delete the file :"));
	}
}
