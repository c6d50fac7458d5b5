package de.dalredor.EVAClient.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class EVAClientLockHelperTest {

    private final Logger logger = Logger.getAnonymousLogger();

    /** Ein anderer Prozess: sperrt die Datei args[0], meldet "gesperrt" und hält die Sperre bis zum Ende. */
    public static void main(String[] args) throws Exception {
        try (FileChannel channel = FileChannel.open(Path.of(args[0]), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            channel.lock();
            System.out.println("gesperrt");
            System.in.read();
        }
    }

    private static Process lockInOtherProcess(File file) throws Exception {
        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("java.class.path"), EVAClientLockHelperTest.class.getName(), file.getPath()).start();
        assertEquals("gesperrt", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        return process;
    }

    @Test
    void lockOfAnotherProcessIsActiveUntilItEnds() throws Exception {
        File archivLock = new File("lock", "evaarchiv-test.lck");
        Files.createDirectories(archivLock.toPath().getParent());
        Process archiv = lockInOtherProcess(archivLock);
        try {
            assertTrue(EVAClientLockHelper.existsActiveLock(logger, "evaarchiv-"));
        } finally {
            archiv.destroy();
            archiv.waitFor();
        }
        assertTrue(archivLock.exists());
        assertFalse(EVAClientLockHelper.existsActiveLock(logger, "evaarchiv-"));
        Files.delete(archivLock.toPath());
    }

    @Test
    void generateClearsStaleLocksKeepsHeldOnesAndReleaseFreesOwn() throws Exception {
        File stale = new File("lock", EVAClientLockHelper.prefix + "alt.lck");
        File held = new File("lock", EVAClientLockHelper.prefix + "anderer.lck");
        Files.createDirectories(stale.toPath().getParent());
        Files.writeString(stale.toPath(), "");
        Process other = lockInOtherProcess(held);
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
            other.destroy();
            Files.deleteIfExists(held.toPath());
        }
    }
}
