/*
 * Uses operating-system file locks in a relative lock directory to mark running client instances.
 * generateEVAClientLock first deletes stale lock files that no process holds, then creates a
 * randomly named lock file and keeps an exclusive lock on it in static fields until
 * releaseEVAClientLock frees and deletes it. existsActiveLock lets a process ask whether another
 * instance still holds a file, and it skips the file this JVM holds. All state is static, so it is
 * shared across the whole JVM.
 */
package de.dalredor.EVAClient.helpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EVAClientLockHelper {

    /**
     * Kept open while the lock is held, because closing its channel would also release the lock.
     */
    private static RandomAccessFile lockRandomAccessFile;
    private static FileLock lock;
    private static File lockFile;

    /**
     * Relative to the working directory, as is the lock/ path built in generateEVAClientLock.
     */
    private static final File lockDir = new File("lock");

    public static final String prefix = "EVAClient-";

    public static void generateEVAClientLock(final Logger logger) throws IOException {

        if (!lockDir.exists()) {
            if (!lockDir.mkdirs()) {
                throw new IOException("Error creating Lock-Directory!");
            }
        } else {
            if (!lockDir.isDirectory()) {
                throw new IOException(lockDir.getAbsolutePath() + " exists but is no directory!");
            }

        }
        // Alle Locks mit Prefix: prefix. und .lck:
        final File[] fileList = lockDir.listFiles();
        if (fileList != null) {
            for (final File f : fileList) {
                if (f.getName().startsWith(EVAClientLockHelper.prefix) && f.getName().endsWith(".lck")) {
                    // hasLock tries to lock the file itself; a file it can lock is held by no
                    // running process and is deleted, and a failed delete is only logged.
                    if (!hasLock(f, logger)) { // delete all unlocked lockfiles
                        if (!f.delete()) {
                            logger.log(Level.FINER, "Error removing unlocked lock-file " + f.getAbsolutePath());
                        }
                    }
                }
            }
        }

        lock = null;
        // Seeded from nanoTime, so instances that start at almost the same moment draw different
        // name sequences.
        final Random rnd = new Random(System.nanoTime());

        // Loops until a lock is obtained: an existing name is skipped, and a new file that another
        // process locked first makes tryLock return null and forces another round. A draw of
        // 0x1a2b, for example, gives lock/EVAClient-1a2b.lck.
        do {
            lockFile = new File("lock/" + EVAClientLockHelper.prefix + Integer.toHexString(rnd.nextInt()) + ".lck");

            if (!lockFile.exists()) {
                lockRandomAccessFile = new RandomAccessFile(lockFile, "rws");
                final FileChannel channel = lockRandomAccessFile.getChannel();
                lock = channel.tryLock();
            }
        } while (lock == null);

    }

    /**
     * The prefix parameter hides the class constant, so callers can test for locks with any
     * prefix; unlike the cleanup in generateEVAClientLock, no .lck suffix is required here.
     */
    public static boolean existsActiveLock(final Logger logger, final String prefix) {
        if (!lockDir.exists() || !lockDir.isDirectory()) {
            return false;
        }
        // Alle Locks:
        final File[] fileList = lockDir.listFiles();
        if (fileList != null) {
            for (final File f : fileList) {
                if (f.isFile() && f.getName().startsWith(prefix)) {
                    // The file this JVM locks is skipped, because tryLock on a file already locked
                    // within the same JVM throws OverlappingFileLockException instead of returning
                    // null.
                    if ((lockFile != null) && lockFile.getAbsolutePath().equals(f.getAbsolutePath())) {     // unsere eigene Lockdatei
                        continue;
                    }
                    try {
                        if (hasLock(f, logger)) {
                            return true;
                        }
                    } catch (final IOException e) {
                        // A file whose state cannot be read is logged and the scan continues with
                        // the next one.
                        logger.log(Level.WARNING, "Error determining lock-state of " + f.getAbsolutePath(), e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when another process holds the file: a successful tryLock shows that nobody
     * does, and that lock is released at once in finally. Opening in rws mode creates the file if
     * it is missing.
     */
    private static boolean hasLock(final File f, final Logger logger) throws IOException {
        RandomAccessFile raf = null;
        FileLock myLock = null;
        try {
            raf = new RandomAccessFile(f, "rws");
            final FileChannel channel = raf.getChannel();
            myLock = channel.tryLock();
            if (myLock != null) {
                return false;
            }
        } finally {
            if (myLock != null) {
                try {
                    myLock.release();
                } catch (final IOException e) {
                    logger.log(Level.WARNING, "Error releasing lock " + f.getAbsolutePath(), e);
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (final IOException e) {
                    logger.log(Level.WARNING, "Error closing lockfile " + f.getAbsolutePath(), e);
                }
            }
        }
        // Reached only when tryLock returned null, since any exception propagates to the caller.
        return true;
    }

    public static File getLockFile() {
        return lockFile;
    }

    /**
     * Does nothing unless generateEVAClientLock succeeded. The lock is released before the file is
     * closed, and the file is then deleted, or scheduled for deletion at JVM exit if it cannot be
     * removed now.
     */
    public static void releaseEVAClientLock(final Logger logger) {

        if ((lockFile != null) && (lock != null) && (lockRandomAccessFile != null)) {

            try {
                lock.release();
            } catch (final IOException e) {
                logger.log(Level.WARNING, "Error releasing lock", e);
            }
            try {
                lockRandomAccessFile.close();
            } catch (final IOException e) {
                logger.log(Level.WARNING, "Error closing lockfile", e);
            }

            if (!lockFile.delete()) {
                lockFile.deleteOnExit();
            }
        }
    }
}
