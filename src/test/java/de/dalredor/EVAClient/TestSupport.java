package de.dalredor.EVAClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;

/**
 * Hilfen der Tests: Daten des Stand-in-Servers schreiben, Komponenten finden, modale Dialoge bedienen.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Schreibt die Knoten (ZWRITE-Zeilen) in eine Datendatei des Stand-in-Servers und liefert ihren Pfad. */
    public static String writeData(Path dir, String... lines) throws Exception {
        // Always the same file name. Each test gets a fresh TempDir.
        Path file = dir.resolve("eva.zwr");
        // UTF-8 keeps the umlauts in patient names.
        Files.write(file, List.of(lines), StandardCharsets.UTF_8);
        return file.toString();
    }

    /**
     * Macht den Stand-in der Installationsprogramme (stubs/jre) im Arbeitsordner (Surefire: target/test-run)
     * als jre/ auffindbar, wie der Client ihn sucht, und liefert die Datei, in die er jeden Aufruf schreibt.
     */
    public static Path standInPrograms() throws Exception {
        Path jre = Path.of("jre");
        // NOFOLLOW_LINKS makes a dangling link from an earlier run count as present, because
        // createSymbolicLink would throw FileAlreadyExistsException on it.
        if (!Files.exists(jre, LinkOption.NOFOLLOW_LINKS)) {
            // Needs the basedir system property. Without it Path.of receives null and throws.
            Files.createSymbolicLink(jre, Path.of(System.getProperty("basedir"), "stubs", "jre").toAbsolutePath());
        }
        // Relative to the working directory unless EVA_STANDIN_LOG is set.
        return Path.of(System.getenv().getOrDefault("EVA_STANDIN_LOG", "stand-in-calls.log"));
    }

    /** Der andere Prozess von {@link #lockInOtherProcess}: sperrt die Datei args[0], meldet "gesperrt" und hält die Sperre bis zum Ende. */
    public static void main(String[] args) throws Exception {
        try (FileChannel channel = FileChannel.open(Path.of(args[0]), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // Blocks until the lock is acquired, and is released when the channel closes.
            channel.lock();
            System.out.println("gesperrt");
            // Holds the lock until stdin closes or the process is killed.
            System.in.read();
        }
    }

    /** Startet einen anderen Prozess, der die Datei gesperrt hält, bis er beendet wird (z. B. ein laufendes EVA Archiv). */
    public static Process lockInOtherProcess(Path file) throws Exception {
        // The same JVM and class path run main of this class in the child.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), TestSupport.class.getName(), file.toString()).start();
        // Returns only once the child holds the lock. If the child fails, readLine gives null and
        // the assertion fails.
        assertEquals("gesperrt", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        return process;
    }

    /** Sucht eine Komponente nach Typ und Name (bei Knöpfen und Menüeinträgen: Beschriftung); null für jede. */
    public static <T extends Component> T find(Container root, Class<T> type, String name) {
        // Takes the first match in depth-first order, parents before children.
        List<T> all = findAll(root, type, name);
        return all.isEmpty() ? null : all.get(0);
    }

    public static <T extends Component> List<T> findAll(Container root, Class<T> type, String name) {
        List<T> result = new ArrayList<>();
        // A JMenu keeps its items in its popup, not among its components.
        Component[] children = root instanceof javax.swing.JMenu menu ? menu.getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (type.isInstance(c) && (name == null || name.equals(c.getName())
                    || c instanceof AbstractButton b && name.equals(b.getText()))) {
                result.add(type.cast(c));
            }
            if (c instanceof Container container) {
                result.addAll(findAll(container, type, name));
            }
        }
        return result;
    }

    /** Führt aus und liefert das Ergebnis im Swing-Thread. */
    public static <T> T onEDT(Callable<T> callable) throws Exception {
        // Arrays carry the result and error out of the lambda.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        // Must not be called on the Swing thread itself, where invokeAndWait throws an Error.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            // Rethrows the callable's exception on the calling thread.
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Wartet bis zu zehn Sekunden, bis die Bedingung (im Swing-Thread geprüft) gilt. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for at most 10 s, then fails with the description.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (onEDT(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Nicht eingetreten: " + what);
    }

    /** Ein EVADirectListener, der die empfangenen Befehle in die Liste schreibt. */
    public static EVADirectListener recorder(List<String> commands) {
        return new EVADirectListener() {
            @Override
            public void showMessage(String message) {
            }

            @Override
            public void informAboutShutdown() {
            }

            @Override
            public void sendCommand(String command) {
                commands.add(command);
            }
        };
    }

    /** Bedient den nächsten sichtbaren Dialog des Typs, sobald er sich zeigt (für modale Dialoge). */
    public static <T extends Window> void whenShown(Class<T> type, Consumer<T> action) {
        // A Swing timer fires on the Swing thread, which keeps dispatching while a modal dialog
        // waits.
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    // Stopped first, so only one dialog is handled, and the action never runs
                    // twice.
                    timer.stop();
                    action.accept(type.cast(window));
                    return;
                }
            }
        });
        timer.start();
    }
}
