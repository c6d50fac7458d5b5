/*
 * Checks how ArchivHelper starts EVA Archiv for an EVAClient built over a data file in the temp
 * directory. The cases are: launching the program, closing the wait dialog while the launched
 * process keeps running, building no archive file from an unreadable source, and sending commands
 * over the connector when another process already holds the lock. Each test gets a fresh client in
 * start, and stop disposes it again on the event dispatch thread. Several tests also use paths
 * relative to the working directory (evaarchivpat.cmd, jre, lock), not only the temp dir.
 */
package de.dalredor.EVAClient.evaarchiv;

import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;

class ArchivHelperTest {

    @TempDir
    Path dir;

    private EVAClient client;

    @BeforeEach
    void start() throws Exception {
        // The client is built and later disposed on the event dispatch thread through onEDT.
        String data = TestSupport.writeData(dir, "^PRM(\"ARCHIV\",\"MISC\",\"AUTO_CALL_APPLICATION\")=\"X\"");
        client = onEDT(() -> new EVAClient(data));
    }

    @AfterEach
    void stop() throws Exception {
        onEDT(() -> {
            client.dispose();
            return null;
        });
    }

    @Test
    void startsTheProgramWhenAutoCallIsSet() throws Exception {
        Path log = TestSupport.standInPrograms();
        Files.deleteIfExists(log);
        // Stores the PARAM entry for this client's EIO through the connector; the assertion below
        // expects exactly -eio 1 after -jar evaarchiv.jar, so this value ends up on the launched
        // command line.
        client.getEVAConnector().executeCommand("EVA", "S ^PRM(\"DEVVT\"," + client.getEIO() + ",\"ARCHIV\",\"PARAM\")=\"-eio 1\"");
        // invokeLater rather than onEDT keeps the test thread free to poll with waitFor while
        // startEvaArchiv runs on the event dispatch thread.
        SwingUtilities.invokeLater(() -> ArchivHelper.startEvaArchiv(client, "ARCHIV", "EVA", "4711", "12", "EKD"));
        waitFor("Programm gestartet", () -> Files.exists(log));
        waitFor("Wartemeldung geschlossen", () -> List.of(Window.getWindows()).stream().noneMatch(w -> w instanceof JDialog && w.isShowing()));
        assertTrue(Files.readString(log).endsWith("\t-jar evaarchiv.jar -eio 1\n"), Files.readString(log));
        // The five arguments are joined by ^ with a trailing ^: ARCHIV, EVA, 4711, 12, EKD gives
        // ARCHIV^EVA^4711^12^EKD^.
        assertEquals("ARCHIV^EVA^4711^12^EKD^", Files.readString(Path.of("evaarchivpat.cmd")));
        // A fresh launch sends nothing over the connector.
        assertEquals(List.of(), client.getEVAConnector().getSentMessages());
    }

    @Test
    void waitMessageClosesWhileEvaArchivKeepsRunning() throws Exception {
        // ein EVA Archiv, das wie das echte weiterläuft, bis es beendet wird
        Path pid = dir.resolve("evaarchiv.pid");
        // A shell script named java writes its own PID and then blocks on read, so the process
        // keeps running after it starts.
        Path java = Files.createDirectories(dir.resolve("jre/evaclient/bin")).resolve("java");
        Files.writeString(java, "#!/bin/sh\necho $$ > '" + pid + "'\nread x\n");
        java.toFile().setExecutable(true);
        TestSupport.standInPrograms();
        // createSymbolicLink fails if the path already exists, so the jre entry left by
        // standInPrograms is removed first.
        Files.delete(Path.of("jre"));
        Files.createSymbolicLink(Path.of("jre"), dir.resolve("jre"));
        try {
            SwingUtilities.invokeLater(() -> ArchivHelper.startEvaArchiv(client, "ARCHIV", "EVA", "4711", "12", "EKD"));
            waitFor("EVA Archiv gestartet", () -> Files.exists(pid));
            waitFor("Wartemeldung geschlossen", () -> List.of(Window.getWindows()).stream().noneMatch(w -> w instanceof JDialog && w.isShowing()));
        } finally {
            Files.delete(Path.of("jre")); // standInPrograms() legt den Link auf den Stand-in wieder an
            // Ends the blocked script by its recorded PID so it does not outlive the test.
            ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).ifPresent(ProcessHandle::destroy);
        }
    }

    @Test
    void noArchiveFileWhenASourceFileCannotBeRead() throws Exception {
        // TMP must stay empty, which shows that no partial archive is left behind when fehlt.pdf
        // does not exist.
        Path tmp = Files.createDirectories(dir.resolve("ARCHIV/TMP"));
        Path seite = Files.writeString(dir.resolve("seite1.txt"), "Seite 1");
        File archiv = ArchivHelper.makeArchiveFile(List.of(seite.toFile(), dir.resolve("fehlt.pdf").toFile()), dir.toString(), "1", client.getLogger());
        assertNull(archiv);
        assertEquals(List.of(), List.of(tmp.toFile().list()));
    }

    @Test
    void sendsTheCommandToARunningEvaArchiv() throws Exception {
        // The test part of the lock name matches the suffix of the listener name registered below.
        Path lock = Path.of("lock", "evaarchiv-test.lck");
        // ein laufendes EVA Archiv: ein anderer Prozess hält lock/evaarchiv-….lck gesperrt
        Process evaArchiv = TestSupport.lockInOtherProcess(lock);
        try {
            List<String> received = new ArrayList<>();
            client.getEVAConnector().registerListener("EVAArchiv-" + client.getEIO() + "-test", TestSupport.recorder(received));
            onEDT(() -> {
                // Both calls run in one EDT task, so received is complete once onEDT returns. With
                // 0 and an empty string as third and fourth arguments, ARCHIV is expected to send
                // ARCHIV_TO_FRONT with blank middle fields.
                ArchivHelper.startEvaArchiv(client, "ARCHIV", "EVA", "0", "", "EKD");
                ArchivHelper.startEvaArchiv(client, "ANZEIGEN", "EVA", "4711", "12", "EKD");
                return null;
            });
            assertEquals(List.of("ARCHIV_TO_FRONT^^^^EKD^", "ANZEIGEN^EVA^4711^12^EKD^"), received);
            assertEquals(received, client.getEVAConnector().getSentMessages());
        } finally {
            // waitFor makes sure the other process has ended and let go of the lock before the
            // file is deleted.
            evaArchiv.destroy();
            evaArchiv.waitFor();
            Files.deleteIfExists(lock);
        }
    }
}
