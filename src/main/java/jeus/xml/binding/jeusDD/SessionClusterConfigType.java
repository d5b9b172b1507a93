package jeus.xml.binding.jeusDD;

import java.util.List;

/**
 * A session cluster of a specific scope: its servers.
 */
public class SessionClusterConfigType {
	private final List<String> servers;

	public SessionClusterConfigType(List<String> servers) {
		this.servers = servers;
	}

	public List<String> getServers() {
		return servers;
	}
}
