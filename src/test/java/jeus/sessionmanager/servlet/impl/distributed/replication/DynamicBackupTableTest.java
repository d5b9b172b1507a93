/*
 * Checks how DynamicBackupTable picks each server's backup from a list of name@host entries. A
 * server on another host is preferred, and ties go by name order whatever the input order. A lone
 * server gets no backup, the version rises only when the set of servers changes, and backups from
 * earlier tables stay listed after the current one.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfo;

public class DynamicBackupTableTest {
    private static List<ServerLocationInfo> servers(String... nameAtHost) {
        List<ServerLocationInfo> list = new ArrayList<>();
        for (String server : nameAtHost) {
            // Each entry must contain an @; an entry without one makes the [1] index throw
            // ArrayIndexOutOfBoundsException.
            list.add(new ServerLocationInfo(server.split("@")[0], server.split("@")[1]));
        }
        return list;
    }

    private static List<String> list(Iterator<String> iterator) {
        List<String> list = new ArrayList<>();
        iterator.forEachRemaining(list::add);
        return list;
    }

    @Test(timeout = 5000)
    public void prefersAnotherHostInNameOrder() {
        DynamicBackupTable table = new DynamicBackupTable();
        assertNotNull(table.makeBackupTable(servers("b1@h2", "a2@h1", "a1@h1")));
        // a1 and a2 share h1, so their only other-host choice is b1; b1 gets a1, the first h1
        // server by name.
        assertEquals("b1", table.getBackupServer("a1"));
        assertEquals("b1", table.getBackupServer("a2"));
        assertEquals("a1", table.getBackupServer("b1"));
        table.makeBackupTable(servers("s3@h", "s1@h", "s2@h"));
        // On a single host each server takes the next name, and the last one, s3, wraps around to
        // s1.
        assertEquals("s2", table.getBackupServer("s1"));
        assertEquals("s1", table.getBackupServer("s3"));
    }

    @Test(timeout = 5000)
    public void loneServerHasNoBackup() {
        DynamicBackupTable table = new DynamicBackupTable();
        table.makeBackupTable(servers("s1@h"));
        assertNull(table.getBackupServer("s1"));
        assertEquals(1, table.getBackupTableVersion());
    }

    @Test(timeout = 5000)
    public void versionGrowsOnlyOnChange() {
        DynamicBackupTable table = new DynamicBackupTable();
        table.makeBackupTable(servers("s1@h", "s2@h"));
        // The same two servers in another order build no new table, so null is returned and the
        // version stays 1.
        assertNull(table.makeBackupTable(servers("s2@h", "s1@h")));
        assertEquals(1, table.getBackupTableVersion());
        assertNotNull(table.makeBackupTable(servers("s1@h", "s2@h", "s3@h")));
        assertEquals(2, table.getBackupTableVersion());
    }

    @Test(timeout = 5000)
    public void keepsPreviousBackupsMostRecentFirst() {
        DynamicBackupTable table = new DynamicBackupTable();
        table.makeBackupTable(servers("a1@h1", "a2@h1", "b1@h2"));
        table.makeBackupTable(servers("a1@h1", "a2@h1"));
        // After b1 leaves, a1's current backup a2 comes first, followed by the earlier b1.
        assertEquals(Arrays.asList("a2", "b1"), list(table.getBackupServerIterator("a1")));
        // b1 left the table; its backups stay known for its return
        assertNull(table.getBackupServer("b1"));
        assertEquals(Arrays.asList("a1"), list(table.getBackupServerIterator("b1")));
        // A server never seen in any table gives a null iterator, not an empty one.
        assertNull(table.getBackupServerIterator("c1"));
    }
}
