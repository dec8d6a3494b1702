/*
 * Launches the example, or this class's own main, in a child JVM and checks its output and the
 * files it leaves. Each child runs in the JUnit temp folder, used both as working directory and as
 * java.io.tmpdir, with os.name and os.arch faked through system properties. run fails the case on
 * a non-zero exit and uses the captured output as the message. extracted checks that the file
 * written under tmpdir matches the bundled resource byte for byte.
 */
package mitatia.rdpmouse;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each case starts the mod through the example in a fresh JVM, in its own folder. */
class RDPMouseTest {
    /**
     * Children reuse this JVM's classpath, so they see the same classes and resources.
     */
    static final String CP = System.getProperty("java.class.path");

    @TempDir
    Path dir;

    String run(String cp, String main, String... props) throws Exception {
        // The current java executable is reused; tmpdir points at dir so anything extracted lands
        // under the temp folder.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(), "-Djava.io.tmpdir=" + dir, "-cp", cp));
        // Properties must come before the main class, or the JVM would pass them to main as
        // program arguments.
        cmd.addAll(List.of(props));
        cmd.add(main);
        // Merging stderr into stdout means log lines from either stream reach out; reading all
        // output before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    String windows(String arch) throws Exception {
        return run(CP, "mitatia.rdpmouse.Example", "-Dos.name=Windows 11", "-Dos.arch=" + arch);
    }

    Path extracted(String arch) throws Exception {
        // The arch folder name is chosen by the code under test, e.g. os.arch amd64 gives x64.
        Path dll = dir.resolve("mrrdpfix-natives/windows/" + arch + "/glfw-3.4.2-rdpfix.dll");
        assertArrayEquals(getClass().getResourceAsStream("/natives/windows/" + arch + "/glfw.dll").readAllBytes(), Files.readAllBytes(dll));
        return dll;
    }

    @Test
    void windowsStartSwapsGlfwAndTurnsEarlyWindowOff() throws Exception {
        String out = windows("amd64");
        Path dll = extracted("x64");
        assertTrue(out.contains("LogUtils - [MR True RDP Fix] Backported GLFW 3.4+ native library loaded for RDP fix: " + dll), out);
        assertTrue(out.contains("GLFW library: " + dll), out);
        // With no prior file, it must contain exactly this one line.
        assertEquals("earlyWindowControl = false\n", Files.readString(dir.resolve("config/fml.toml")));
        assertTrue(new String(getClass().getResourceAsStream("/fabric.mod.json").readAllBytes()).contains("\"id\": \"" + RDPMouse.MOD_ID + "\""));
    }

    @Test
    void archPicksNativeFolder() throws Exception {
        // aarch64 maps to arm64 and i386 to x86.
        windows("aarch64");
        extracted("arm64");
        windows("i386");
        extracted("x86");
    }

    @Test
    void existingFmlTomlKeepsOtherLines() throws Exception {
        Path toml = Files.createDirectory(dir.resolve("config")).resolve("fml.toml");
        Files.writeString(toml, "a = 1\nearlyWindowControl = true\n");
        windows("amd64");
        // Only the earlyWindowControl value changes; other lines and their order stay.
        assertEquals("a = 1\nearlyWindowControl = false\n", Files.readString(toml));
    }

    @Test
    void offWindowsDoesNothing() throws Exception {
        // With no overrides the child sees the host's real properties; a null library name means
        // the option was never set.
        assertTrue(run(CP, "mitatia.rdpmouse.Example").contains("GLFW library: null"));
        assertFalse(Files.exists(dir.resolve("mrrdpfix-natives")));
        assertFalse(Files.exists(dir.resolve("config")));
    }

    @Test
    void missingNativeLogsPathAndLeavesConfig() throws Exception {
        Path classes = Path.of(RDPMouse.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path copy = dir.resolve("classes");
        // Files.walk yields each directory before its contents, so copying it first creates the
        // folder; the root relativizes to "", creating dir/classes itself.
        for (Path f : (Iterable<Path>) Files.walk(classes).filter(f -> !f.toString().contains("natives"))::iterator) {
            Files.copy(f, copy.resolve(classes.relativize(f).toString()));
        }
        // Swapping the classes entry hides every resource under natives from the child.
        String out = run(CP.replace(classes.toString(), copy.toString()), "mitatia.rdpmouse.Example", "-Dos.name=Windows 11", "-Dos.arch=amd64");
        assertTrue(out.contains("Bundled GLFW native not found for: /natives/windows/x64/glfw.dll"), out);
        // The missing library must be logged, not thrown, and config must stay absent.
        assertFalse(out.contains("Exception"), out);
        assertFalse(Files.exists(dir.resolve("config")));
    }

    @Test
    void secondStartDoesNothing() throws Exception {
        run(CP, "mitatia.rdpmouse.RDPMouseTest", "-Dos.name=Windows 11");
        // config was deleted after the first start, so its absence shows the second start wrote
        // nothing.
        assertFalse(Files.exists(dir.resolve("config")));
    }

    /** Child JVM of secondStartDoesNothing: starts the mod twice, clearing config/ between. */
    public static void main(String[] args) throws Exception {
        Example.main(args);
        // Relative paths resolve against the child's working directory, the test's temp folder;
        // the file goes first because Files.delete fails on a non-empty directory.
        Files.delete(Path.of("config/fml.toml"));
        Files.delete(Path.of("config"));
        Example.main(args);
    }
}
