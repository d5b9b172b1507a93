/*
 * Answers typed lookups over the domain properties, building per-server and per-node keys such as
 * "server.<name>.host". Every getter goes through getProperty, which trims values. Defaults
 * therefore apply to blank keys as well as missing ones, and lists drop empty items.
 */
package jeus.descriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jeus.descriptor.sessioncluster.SessionClusterDescriptor;

/**
 * The domain as domain.properties describes it: servers, nodes and clustering settings.
 */
public class JEUSDomainDescriptor {
	private final Properties properties;

	public JEUSDomainDescriptor(Properties properties) {
		this.properties = properties;
	}

	public String getProperty(String key) {
		String value = properties.getProperty(key);
		// Trimming lets a value such as " 8080 " still parse as 8080 in getLong.
		return value == null ? null : value.trim();
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// A blank value counts as missing, so a line "key=" yields the default.
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	public long getLong(String key, long defaultValue) {
		// A value that is not a number makes Long.parseLong throw NumberFormatException. The
		// default takes the same path, parsed back from its own string form.
		return Long.parseLong(getProperty(key, String.valueOf(defaultValue)));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		// Any value other than "true" (case ignored) reads as false, so "yes" gives false even
		// when the default is true.
		return Boolean.parseBoolean(getProperty(key, String.valueOf(defaultValue)));
	}

	/** A comma separated value as a list; empty when the key is missing or blank. */
	public List<String> getList(String key) {
		List<String> list = new ArrayList<String>();
		// For "a, ,b," the split gives "a", " ", "b", and the result is [a, b].
		for (String item : getProperty(key, "").split(",")) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	public String getDomainName() {
		return getProperty("domain.name");
	}

	public String getAdminServerName() {
		return getProperty("domain.adminServer");
	}

	public List<String> getServerNames() {
		return getList("domain.servers");
	}

	public boolean hasServer(String serverName) {
		// The server list is rebuilt from the property on every call.
		return getServerNames().contains(serverName);
	}

	public String getServerNode(String serverName) {
		return getProperty("server." + serverName + ".node");
	}

	public String getServerHost(String serverName) {
		return getProperty("server." + serverName + ".host", "127.0.0.1");
	}

	public int getSessionPort(String serverName) {
		// Defaults to 0 when unset. The cast truncates a value outside int range.
		return (int) getLong("server." + serverName + ".sessionPort", 0);
	}

	public int getHttpPort(String serverName) {
		return (int) getLong("server." + serverName + ".httpPort", 0);
	}

	public List<String> getNodeNames() {
		return getList("domain.nodes");
	}

	public List<String> getServersOfNode(String nodeName) {
		return getList("node." + nodeName + ".servers");
	}

	public SessionClusterDescriptor getSessionClusterDescriptor() {
		return new SessionClusterDescriptor(this);
	}
}
