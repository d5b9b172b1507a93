package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.servlet.impl.distributed.network.JeusMessage_SessionNetwork;
import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfo;

/**
 * Each alive server's backup server. The servers stand in a ring in name order; a server's backup
 * is the next one in the ring on another host, else the next one; a lone server has none.
 */
public class DynamicBackupTable {
    private String tableScope;
    // server -> backup server (null for a lone server); replaced whole on each change
    private volatile Map<String, String> table = Collections.emptyMap();
    // server -> the backup servers it had, most recent first; kept after the server leaves
    private final Map<String, List<String>> history = new ConcurrentHashMap<>();
    private volatile int version;

    public void setTableScope(String tableScope) {
        this.tableScope = tableScope;
    }

    /** Returns the log text of the change, or null when the table stays as it was. */
    public synchronized String makeBackupTable(List<ServerLocationInfo> servers) {
        List<ServerLocationInfo> ring = new ArrayList<>(servers);
        Collections.sort(ring, new Comparator<ServerLocationInfo>() {
            public int compare(ServerLocationInfo first, ServerLocationInfo second) {
                return first.getServerName().compareTo(second.getServerName());
            }
        });
        int size = ring.size();
        Map<String, String> newTable = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            ServerLocationInfo server = ring.get(i);
            String backup = size > 1 ? ring.get((i + 1) % size).getServerName() : null;
            for (int next = 1; next < size; next++) {
                ServerLocationInfo candidate = ring.get((i + next) % size);
                if (!Objects.equals(candidate.getHost(), server.getHost())) {
                    backup = candidate.getServerName();
                    break;
                }
            }
            newTable.put(server.getServerName(), backup);
        }
        if (newTable.equals(table)) {
            return null;
        }
        for (Map.Entry<String, String> entry : newTable.entrySet()) {
            List<String> previous = new ArrayList<>(history.getOrDefault(entry.getKey(), Collections.<String>emptyList()));
            if (entry.getValue() != null) {
                previous.remove(entry.getValue());
                previous.add(0, entry.getValue());
            }
            history.put(entry.getKey(), previous);
        }
        table = newTable;
        version++;
        return MessageFormat.format(JeusMessage_SessionNetwork._110, printSimpleTable());
    }

    public int getBackupTableVersion() {
        return version;
    }

    public String getBackupServer(String server) {
        return table.get(server);
    }

    /** The server's backup servers so far, most recent first; null when it never had an entry. */
    public Iterator<String> getBackupServerIterator(String server) {
        List<String> previous = history.get(server);
        return previous == null ? null : previous.iterator();
    }

    public String printSimpleTable() {
        StringBuilder text = new StringBuilder(tableScope + " version " + version + " [");
        for (Map.Entry<String, String> entry : table.entrySet()) {
            text.append(' ').append(entry.getKey()).append("->").append(entry.getValue());
        }
        return text.append(" ]").toString();
    }
}
