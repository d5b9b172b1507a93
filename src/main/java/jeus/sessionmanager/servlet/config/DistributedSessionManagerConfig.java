package jeus.sessionmanager.servlet.config;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.scf.SCFContext;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;

/**
 * The session cluster settings of one server, read from the domain's sessioncluster.* keys.
 * Delays and timeouts are in ms, the max inactive interval in seconds. The manager is named after
 * the server, and the share and network scopes are the cluster's name.
 */
public class DistributedSessionManagerConfig {
    public enum FAIL_OVER_TYPE { NONE, UPGRADE, HANOVER }

    private static final Map<String, Object> PROPERTY_DEFAULTS = new HashMap<String, Object>();
    static {
        PROPERTY_DEFAULTS.put("jeus.sessionmanager.cluster.stable.waiting.sec", 0);
        PROPERTY_DEFAULTS.put("jeus.sessionmanager.dumpbackup.max", 100);
    }

    private final JEUSDomainDescriptor domain;
    private final String serverName;
    private volatile long connectTimeout, readTimeout, passivationTimeout;

    public DistributedSessionManagerConfig(JEUSDomainDescriptor domain, String serverName) {
        this.domain = domain;
        this.serverName = serverName;
        connectTimeout = getLong("connectTimeout", 5000);
        readTimeout = getLong("readTimeout", 20000);
        passivationTimeout = getLong("file.passivationTimeout", 600000);
    }

    private String get(String key, String defaultValue) {
        return domain.getProperty("sessioncluster." + key, defaultValue);
    }

    private long getLong(String key, long defaultValue) {
        return domain.getLong("sessioncluster." + key, defaultValue);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return domain.getBoolean("sessioncluster." + key, defaultValue);
    }

    /** A named property, an Integer when one is asked for, or its default when it is not set. */
    public Object getProperty(String name, Class<?> type) {
        String value = domain.getProperty(name, "");
        if (value.isEmpty()) {
            return PROPERTY_DEFAULTS.get(name);
        }
        return type == Integer.class ? Integer.valueOf(value) : value;
    }

    public String getServerName() {
        return serverName;
    }

    public String getSessionManagerName() {
        return serverName;
    }

    public String getClusterName() {
        return domain.getSessionClusterDescriptor().getClusterName();
    }

    public String getSessionShareScope() {
        return getClusterName();
    }

    public String getNetworkScope() {
        return getClusterName();
    }

    /** The session cluster's servers; all the domain's servers when the cluster is domain-wide. */
    public List<String> getClusterServers() {
        SessionClusterConfigType cluster =
                domain.getSessionClusterDescriptor().getSpecificScopeClusterConfigJaxb(getClusterName());
        return cluster == null ? domain.getServerNames() : cluster.getServers();
    }

    public SCFContext getClusterSCF(String scope) {
        return new SCFContext(JeusEnvironment.currentServerContext().getSCFBase(), getClusterServers());
    }

    public SCFContext getDomainSCF() {
        return new SCFContext(JeusEnvironment.currentServerContext().getSCFBase(), null);
    }

    /** The configured host and session port of the server; null for a server not in the domain. */
    public InetSocketAddress getServerINetSocketAddress(String server) {
        if (!domain.hasServer(server)) {
            return null;
        }
        return new InetSocketAddress(domain.getServerHost(server), domain.getSessionPort(server));
    }

    public FAIL_OVER_TYPE getFailOverStrategy() {
        return FAIL_OVER_TYPE.valueOf(get("failover", "NONE").toUpperCase());
    }

    /** 1: full copy when an attribute changed, 2: also after a GET access, 3: always, 4: access times only. */
    public int getBackupLevelInt() {
        return (int) getLong("backupLevel", 1);
    }

    public boolean excludeDasInCluster() {
        return getBoolean("excludeAdminServer", true);
    }

    public String getPrimaryServerName() {
        return get("loginManager.primary", null);
    }

    public String getSecondaryServerName() {
        return get("loginManager.secondary", null);
    }

    public boolean allowFailBack() {
        return getBoolean("allowFailBack", true);
    }

    public long getFailOverDelay() {
        return getLong("failoverDelay", 3000);
    }

    public long getRestartDelay() {
        return getLong("restartDelay", 60000);
    }

    public boolean useFile() {
        return getBoolean("file.use", false);
    }

    /** This server's folder of passivation files. */
    /** The file a passivated session is kept in, shared by the local and the backup station. */
    public File getPassivationFile(String internalId) {
        return new File(new File(get("file.folder", "logs/passivation"), serverName), internalId);
    }

    public long getPassivationTimeout() {
        return passivationTimeout;
    }

    public void setPassivationTimeout(long passivationTimeout) {
        this.passivationTimeout = passivationTimeout;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getMaxInactiveInterval() {
        return (int) getLong("maxInactiveInterval", 1800);
    }

    /** The scavenger's period. */
    public long getScavengePeriod() {
        return getLong("scavengePeriod", 30000);
    }
}
