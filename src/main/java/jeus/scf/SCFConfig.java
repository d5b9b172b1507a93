/*
 * Reads one member's clustering settings once from the domain descriptor, using defaults for unset
 * or blank keys. The group is the domain name, so all members of a domain share one group. Values
 * are fixed after construction. A non-numeric port, TTL or timeout makes the constructor throw
 * NumberFormatException.
 */
package jeus.scf;

import jeus.descriptor.JEUSDomainDescriptor;

/**
 * The clustering settings of one member, from the domain configuration.
 */
public class SCFConfig {
	private final String instanceName;
	private final String groupName;
	private final String multicastAddr;
	private final int multicastPort;
	private final int multicastTimeToLive;
	private final String interfaceAddress;
	private final long detectionTimeout;
	private final long verificationTimeout;
	private final long discoveryTimeout;

	public SCFConfig(JEUSDomainDescriptor domain, String instanceName) {
		this.instanceName = instanceName;
		// AbstractTransport.handleMessage drops messages whose sender group differs from this one,
		// so this name keeps domains apart.
		this.groupName = domain.getDomainName();
		this.multicastAddr = domain.getProperty("clustering.multicast.address", "239.255.30.1");
		// The int casts truncate a configured value outside int range.
		this.multicastPort = (int) domain.getLong("clustering.multicast.port", 3030);
		this.multicastTimeToLive = (int) domain.getLong("clustering.multicast.ttl", 0);
		this.interfaceAddress = domain.getProperty("clustering.interface.address", "127.0.0.1");
		this.detectionTimeout = domain.getLong("clustering.detection.timeout", 3000);
		this.verificationTimeout = domain.getLong("clustering.verification.timeout", 3000);
		this.discoveryTimeout = domain.getLong("clustering.discovery.timeout", 2000);
	}

	public String getInstanceName() {
		return instanceName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getMulticastAddr() {
		return multicastAddr;
	}

	public int getMulticastPort() {
		return multicastPort;
	}

	public int getMulticastTimeToLive() {
		return multicastTimeToLive;
	}

	public String getInterfaceAddress() {
		return interfaceAddress;
	}

	public long getDetectionTimeout() {
		return detectionTimeout;
	}

	public long getVerificationTimeout() {
		return verificationTimeout;
	}

	public long getDiscoveryTimeout() {
		return discoveryTimeout;
	}
}
