/*
 * Tests the lock-file helper. A lock that another process holds through
 * TestSupport.lockInOtherProcess counts as active only while that process lives. Generating the
 * client's own lock deletes unheld lock files with the helper's prefix and keeps held ones. The
 * files live in a "lock" folder relative to the working directory, and each test deletes what it
 * creates.
 */
package de.dalredor.EVAClient.helpers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static de.dalredor.EVAClient.TestSupport.lockInOtherProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class EVAClientLockHelperTest {

    private final Logger logger = Logger.getAnonymousLogger();

    @Test
    void lockOfAnotherProcessIsActiveUntilItEnds() throws Exception {
        File archivLock = new File("lock", "evaarchiv-test.lck");
        Files.createDirectories(archivLock.toPath().getParent());
        // The child process holds the file lock. The helper must find it only through the name
        // prefix "evaarchiv-".
        Process archiv = lockInOtherProcess(archivLock.toPath());
        try {
            assertTrue(EVAClientLockHelper.existsActiveLock(logger, "evaarchiv-"));
        } finally {
            // Waiting for the process to end makes sure the operating system has released the lock
            // before the next check. Otherwise that check could still see it held.
            archiv.destroy();
            archiv.waitFor();
        }
        // The file outlives its process, so existsActiveLock has to judge by whether the lock is
        // held, not by whether the file exists.
        assertTrue(archivLock.exists());
        assertFalse(EVAClientLockHelper.existsActiveLock(logger, "evaarchiv-"));
        Files.delete(archivLock.toPath());
    }

    @Test
    void generateClearsStaleLocksKeepsHeldOnesAndReleaseFreesOwn() throws Exception {
        File stale = new File("lock", EVAClientLockHelper.prefix + "alt.lck");
        File held = new File("lock", EVAClientLockHelper.prefix + "anderer.lck");
        Files.createDirectories(stale.toPath().getParent());
        // An empty prefixed file that no process holds is the stale lock that generation is
        // expected to delete.
        Files.writeString(stale.toPath(), "");
        Process other = lockInOtherProcess(held.toPath());
        try {
            EVAClientLockHelper.generateEVAClientLock(logger);
            File own = EVAClientLockHelper.getLockFile();
            assertTrue(own.exists());
            assertFalse(stale.exists());
            assertTrue(held.exists());
            other.destroy();
            other.waitFor();
            assertFalse(EVAClientLockHelper.existsActiveLock(logger, EVAClientLockHelper.prefix)); // die eigene zählt nicht
            EVAClientLockHelper.releaseEVAClientLock(logger);
            assertFalse(own.exists());
        } finally {
            // Destroying again covers an assertion that failed before the process was ended above.
            // The held file is removed here because its owner never deletes it.
            other.destroy();
            Files.deleteIfExists(held.toPath());
        }
    }
}
