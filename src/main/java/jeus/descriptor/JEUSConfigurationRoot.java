/*
 * Reads a properties file into a domain descriptor and publishes it as the process-wide
 * configuration. Call load before getInstance, because getInstance returns null until then. Each
 * later load replaces the published root.
 */
package jeus.descriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the domain configuration that this process runs with, read from domain.properties.
 */
public class JEUSConfigurationRoot {
	private static volatile JEUSConfigurationRoot instance;

	private final JEUSDomainDescriptor domainDescriptor;

	private JEUSConfigurationRoot(JEUSDomainDescriptor domainDescriptor) {
		this.domainDescriptor = domainDescriptor;
	}

	public static JEUSConfigurationRoot load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		// The volatile field lets other threads see the new root without locking. A failed read
		// throws before this line, so any earlier root stays in place.
		instance = new JEUSConfigurationRoot(new JEUSDomainDescriptor(properties));
		return instance;
	}

	public static JEUSConfigurationRoot getInstance() {
		return instance;
	}

	public JEUSDomainDescriptor getRuntimeDomainDescriptor() {
		return domainDescriptor;
	}
}
