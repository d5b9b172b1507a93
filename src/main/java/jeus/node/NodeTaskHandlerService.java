/*
 * Answers node membership questions from the published domain descriptor, fetched anew on every
 * call, so results follow the latest JEUSConfigurationRoot.load. Without a prior load, getInstance
 * returns null and each lookup throws NullPointerException. Unknown nodes and servers with no node
 * raise NoSuchNodeException.
 */
package jeus.node;

import java.util.List;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.node.exception.NoSuchNodeException;

/**
 * The domain's nodes and the servers each holds, from the configuration.
 */
public class NodeTaskHandlerService {
	private static final NodeTaskHandlerService instance = new NodeTaskHandlerService();

	public static NodeTaskHandlerService getInstance() {
		return instance;
	}

	private JEUSDomainDescriptor domain() {
		return JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
	}

	public boolean nodeExist(String nodeName) {
		return domain().getNodeNames().contains(nodeName);
	}

	public List<String> getServerListMappedNode(String nodeName) {
		// Checked first, so a node absent from domain.nodes fails even when a node.<name>.servers
		// key exists for it.
		if (!nodeExist(nodeName)) {
			throw new NoSuchNodeException("The node " + nodeName + " is not in the domain.");
		}
		return domain().getServersOfNode(nodeName);
	}

	public String getNodeName(String serverName) {
		String nodeName = domain().getServerNode(serverName);
		if (nodeName == null) {
			throw new NoSuchNodeException("The server " + serverName + " is on no node.");
		}
		return nodeName;
	}
}
