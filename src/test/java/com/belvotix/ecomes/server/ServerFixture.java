package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Test support: each test class works on its own temporary copy of the shipped data directory,
 * and posts requests through MessageRouter as eComesServerServlet.doPost joins it.
 */
public abstract class ServerFixture {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	protected static File data;
	protected static File eclient;

	@BeforeClass
	public static void copyData() throws Exception {
		data = tmp.newFolder("data");
		Path src = Paths.get("data");
		try (Stream<Path> paths = Files.walk(src)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = data.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target);
			}
		}
		eclient = new File(data, "eClient");
		eComesServerServlet.strEClientHtmlPageDir = eclient.getPath() + File.separator;
		if (eComesServerServlet.logger == null)
			eComesServerServlet.logger = new Logger();
		eComesServerServlet.logger.init();
	}

	/** Posts the lines as one message and returns the reply with plain line ends. */
	protected static String post(String... lines) throws Exception {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		BufferedReader in = new BufferedReader(new StringReader(String.join("\r\n", lines) + "\r\n"));
		new MessageRouter(in).PerformTask(writer);
		writer.flush();
		return out.toString().replace("\r\n", "\n");
	}

	/** Groups holding guest; the one named NoUsers, in the middle, has no [USERS] section. */
	protected static final String[] GUEST_GROUPS = { "Ga", "Gb", "Gc", "NoUsers", "Gd", "Ge", "Gf" };

	protected static void addGuestGroups() throws Exception {
		for (String g : GUEST_GROUPS)
			post("AddGroup", g, "", "", "[Group]", g.equals("NoUsers") ? "" : "[USERS]", "NumberOfUsers=1", "User1=guest");
	}

	/** The content of a file under the eClient directory, or null when it does not exist. */
	protected static String read(String path) throws Exception {
		File f = new File(eclient, path);
		return f.exists() ? new String(Files.readAllBytes(f.toPath())).replace("\r\n", "\n") : null;
	}
}
