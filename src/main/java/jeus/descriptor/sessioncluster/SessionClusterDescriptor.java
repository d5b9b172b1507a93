package jeus.descriptor.sessioncluster;

import java.util.List;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;

/**
 * The session cluster of domain.properties (sessioncluster.*). Without sessioncluster.servers the
 * cluster is domain-wide; with them it is a cluster of that specific scope.
 */
public class SessionClusterDescriptor {
	private final JEUSDomainDescriptor domain;

	public SessionClusterDescriptor(JEUSDomainDescriptor domain) {
		this.domain = domain;
	}

	public String getClusterName() {
		return domain.getProperty("sessioncluster.name", domain.getDomainName());
	}

	public boolean isDomainWideSessionCluster() {
		return domain.getList("sessioncluster.servers").isEmpty();
	}

	/** The configuration of the named cluster when it has a specific scope, else null. */
	public SessionClusterConfigType getSpecificScopeClusterConfigJaxb(String clusterName) {
		List<String> servers = domain.getList("sessioncluster.servers");
		if (servers.isEmpty() || !getClusterName().equals(clusterName)) {
			return null;
		}
		return new SessionClusterConfigType(servers);
	}
}
