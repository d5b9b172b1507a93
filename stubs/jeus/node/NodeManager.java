package jeus.node;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the node manager: instead of asking the agent of the server's node, it starts the
 * server's process on this machine with this program's class path (target/classes and
 * target/lib/* of the project home: the system property jeus.home, else the working directory),
 * its output appended to logs/<server>.log.
 */
public class NodeManager {
	private static volatile File domainFile;

	/** The domain.properties the servers are started with. */
	public static void setDomainFile(File file) {
		domainFile = file.getAbsoluteFile();
	}

	public static Process startServer(String serverName, boolean standby, boolean force) throws IOException {
		String home = System.getProperty("jeus.home", System.getProperty("user.dir"));
		String classPath = home + "/target/classes" + File.pathSeparator + home + "/target/lib/*";
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.util.logging.manager=jeus.util.logging.JeusLogManager",
				"-Djava.util.logging.SimpleFormatter.format=%1$tT.%1$tL %4$s %3$s: %5$s%6$s%n", "-cp", classPath,
				"jeus.server.JeusServer", domainFile.getPath(), serverName));
		if (standby) {
			command.add("-standby");
		}
		if (force) {
			command.add("-force");
		}
		File log = new File(home, "logs/" + serverName + ".log");
		log.getParentFile().mkdirs();
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
	}
}
