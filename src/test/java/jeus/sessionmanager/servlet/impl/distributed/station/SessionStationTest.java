/*
 * Exercises the two session stores: AdvancedLocalSessionStation for sessions owned by this server,
 * and AdvancedBackupSessionStation for replicated copies filed under the server that sent them.
 * Each test builds a domain with server1 and server2 and a fresh temporary passivation folder.
 * File passivation can be switched on, with a timeout of 0, so a session created just before a
 * scavenge is already passivated by it. The tests follow sessions through expiry, passivation and
 * activation, removal, batch serialisation for migration, a single owner per backup copy, and the
 * upgrade lists kept per server.
 */
package jeus.sessionmanager.servlet.impl.distributed.station;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.util.ByteArray;

public class SessionStationTest {
    static DistributedSessionManagerConfig config(boolean useFile) throws Exception {
        Properties p = new Properties();
        p.setProperty("domain.servers", "server1,server2");
        p.setProperty("sessioncluster.file.use", String.valueOf(useFile));
        // Each call makes a new temporary folder, so tests never share passivation files.
        p.setProperty("sessioncluster.file.folder", Files.createTempDirectory("passivation").toString());
        p.setProperty("sessioncluster.file.passivationTimeout", "0");
        return new DistributedSessionManagerConfig(new JEUSDomainDescriptor(p), "server1");
    }

    static JeusDistributableWebSession session(String id, long accessed, Object count) {
        JeusDistributableWebSession s = new JeusDistributableWebSession();
        s.setSessionId(id);
        // All three times are set to accessed; the tests pair an age of 61000 ms with a session
        // that must expire and an age of 0 with one that must not.
        s.initializeTimes(accessed, accessed, accessed, 60);
        s.setAttribute("count", count);
        return s;
    }

    static MemoryReplicateSession backup(String id, long accessed) {
        // A backup is taken from a live session holding count 1, through its replicated form.
        return session(id, accessed, 1).getMemoryReplicatedSession();
    }

    @Test(timeout = 10000)
    public void localScavengeRemovesAndReturnsExpiredSessions() throws Exception {
        AdvancedLocalSessionStation station = new AdvancedLocalSessionStation(null, config(false));
        long now = System.currentTimeMillis();
        station.putSession("old", session("old", now - 61000, 1));
        station.putSession("new", session("new", now, 1));
        // scavenge returns the expired sessions it removed; only old is past its age, so it is the
        // first entry and one session remains.
        assertEquals("old", station.scavenge(null).get(0).getInternalId());
        assertEquals(1, station.getTotalSessionCount());
        assertNotNull(station.getSession("new", true));
    }

    @Test(timeout = 10000)
    public void idleSessionIsPassivatedToFileAndActivatedBack() throws Exception {
        DistributedSessionManagerConfig config = config(true);
        AdvancedLocalSessionStation station = new AdvancedLocalSessionStation(null, config);
        JeusDistributableWebSession s = session("a", System.currentTimeMillis(), 7);
        station.putSession("a", s);
        // The fresh session is not expired, so scavenge returns nothing. With file use on and a
        // timeout of 0, it still writes the session to its file and clears its attributes in
        // memory.
        assertTrue(station.scavenge(null).isEmpty());
        File file = config.getPassivationFile("a");
        assertTrue(file.exists());
        assertEquals(1, station.getPassivatedSessionCount());
        assertNull(s.getAttribute("count"));
        // getSession with true reads the attributes back and deletes the file, so the session
        // counts as active again.
        assertEquals(7, station.getSession("a", true).getAttribute("count"));
        assertFalse(file.exists());
        assertEquals(1, station.getActiveSessionCount());
    }

    @Test(timeout = 10000)
    public void passivatedSessionsLeaveWithTheirAttributes() throws Exception {
        DistributedSessionManagerConfig config = config(true);
        AdvancedLocalSessionStation local = new AdvancedLocalSessionStation(null, config);
        local.putSession("a", session("a", System.currentTimeMillis(), 7));
        local.scavenge(null);
        // Removing a passivated session is expected to load its attributes first and delete its
        // file, so the copy made below still sees count 7.
        JeusDistributableWebSession removed = (JeusDistributableWebSession) local.removeSession("a");
        assertFalse(removed.isFilePassivated());
        assertFalse(config.getPassivationFile("a").exists());
        JeusDistributableWebSession copy = new JeusDistributableWebSession();
        copy.initByMemoryReplicateSession(removed.getMemoryReplicatedSession());
        copy.activate(null);
        assertEquals(7, copy.getAttribute("count"));

        AdvancedBackupSessionStation backups = new AdvancedBackupSessionStation(config);
        backups.addBackupSession("server2", "b", backup("b", System.currentTimeMillis()));
        backups.addBackupSession("server2", "c", backup("c", System.currentTimeMillis()));
        backups.scavenge(null);
        // Deleting c's file by hand leaves a passivated backup with nothing to load.
        // getSessionFromServer then returns only b, loaded and no longer marked passivated.
        config.getPassivationFile("c").delete();
        List<MemoryReplicateSession> sent = new ArrayList<MemoryReplicateSession>(backups.getSessionFromServer("server2"));
        assertEquals(1, sent.size());
        assertFalse(sent.get(0).isFilePassivated());
        assertTrue(sent.get(0).getAttributes().length > 0);
    }

    @Test(timeout = 10000)
    public void batchIsReadOneSessionAtATimeAndRoundTrips() throws Exception {
        List<ByteArray> batch = new ArrayList<ByteArray>();
        for (String id : Arrays.asList("x", "y", "z")) {
            session(id, System.currentTimeMillis(), id + "!").serializeSessionForMigration(batch);
        }
        // Reading from the batch consumes the first session's entries, so x is taken out.
        // addBackupSessions, given 2 for the remaining y and z, then empties the list.
        assertEquals("x", MemoryReplicateSession.getMemoryReplicateSession(batch).getInternalId());
        AdvancedBackupSessionStation station = new AdvancedBackupSessionStation(config(false));
        station.addBackupSessions(2, batch, "server2");
        assertTrue(batch.isEmpty());
        assertEquals(new HashSet<String>(Arrays.asList("y", "z")), new HashSet<String>(station.getSessionIdFromServer("server2")));
        JeusDistributableWebSession copy = new JeusDistributableWebSession();
        copy.initByMemoryReplicateSession(station.getSession("z", true));
        copy.activate(null);
        assertEquals("z!", copy.getAttribute("count"));
        // Taking z with true leaves one of the two stored backups.
        assertEquals(1, station.getTotalSessionCount());
    }

    @Test(timeout = 10000)
    public void backupStationKeepsOnePrimaryPerSessionAndTheUpgradeLists() throws Exception {
        AdvancedBackupSessionStation station = new AdvancedBackupSessionStation(config(false));
        long now = System.currentTimeMillis();
        station.addBackupSession("server2", "s", backup("s", now));
        // The same id sent from server3 moves the copy there, so server2 ends with an empty list.
        station.addBackupSession("server3", "s", backup("s", now));
        station.addBackupSession("server3", "old", backup("old", now - 61000));
        assertTrue(station.getSessionFromServer("server2").isEmpty());
        // scavenge drops the expired old, leaving only s under server3.
        station.scavenge(null);
        assertEquals(Arrays.asList("s"), station.getSessionIdFromServer("server3"));
        station.addUpgradeSessionListFromServer("server3", new ArrayList<String>(Arrays.asList("s", "t")));
        // Revoking t removes it from the upgrade list, so only s remains.
        station.revokeFailBackList("t");
        assertEquals(Arrays.asList("s"), station.getUpgradeSessionListFromServer("server3"));
        assertEquals("s", station.getSessionWithPassivation("server3", "s").getInternalId());
        // getSessionWithPassivation hands s out, and getSession no longer finds it afterwards.
        assertNull(station.getSession("s", false));
        station.removeUpgradeSessionListFromServer("server3");
        // After removal the upgrade list reads as empty, not null.
        assertTrue(station.getUpgradeSessionListFromServer("server3").isEmpty());
    }

    @Test(timeout = 10000)
    public void passivatedBackupKeepsItsFileOnlyForAnUpgrade() throws Exception {
        DistributedSessionManagerConfig config = config(true);
        AdvancedBackupSessionStation station = new AdvancedBackupSessionStation(config);
        long now = System.currentTimeMillis();
        station.addBackupSession("server2", "u", backup("u", now));
        station.addBackupSession("server2", "v", backup("v", now));
        station.scavenge(null);
        assertEquals(2, station.getPassivatedSessionCount());
        // Reading u without taking it still returns its attributes, even though scavenge
        // passivated both backups.
        assertTrue(station.getSession("u", false).getAttributes().length > 0);
        MemoryReplicateSession mark = station.getSessionWithPassivation("server2", "u");
        // Unlike the plain get, getSessionWithPassivation returns u still marked passivated, and
        // its file stays in place.
        assertTrue(mark.isFilePassivated());
        assertTrue(config.getPassivationFile("u").exists());
        station.clearServerBackup("server2");
        // Clearing server2's backups deletes v's passivation file.
        assertFalse(config.getPassivationFile("v").exists());
    }
}
