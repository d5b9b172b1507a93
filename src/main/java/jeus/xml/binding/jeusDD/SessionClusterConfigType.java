package jeus.xml.binding.jeusDD;

import java.util.List;

/**
 * A session cluster of a specific scope: its name and its servers.
 */
public class SessionClusterConfigType {
	private final String clusterName;
	private final List<String> servers;

	public SessionClusterConfigType(String clusterName, List<String> servers) {
		this.clusterName = clusterName;
		this.servers = servers;
	}

	public String getClusterName() {
		return clusterName;
	}

	public List<String> getServers() {
		return servers;
	}
}
