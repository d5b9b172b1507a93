/*
 * Settings shared by the multicast receiver and sender: the member name each side stamps on or
 * matches against datagrams, the group address and port, the interface, the time to live and the
 * receiver's listener thread count.
 */
package jeus.transport.rmc;

public class ReliableMulticastTransportConfig {
	private String group;
	private String name;
	private int port;
	private String address;
	private int timeToLive;
	private String interfaceAddress;
	/**
	 * One listener thread by default, so messages reach the listener one at a time in arrival
	 * order.
	 */
	private int executorSize = 1;

	public void setGroup(String group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public String getInterfaceAddress() {
		return interfaceAddress;
	}

	public void setInterfaceAddress(String interfaceAddress) {
		this.interfaceAddress = interfaceAddress;
	}

	public int getExecutorSize() {
		return executorSize;
	}

	public void setExecutorSize(int executorSize) {
		this.executorSize = executorSize;
	}
}
