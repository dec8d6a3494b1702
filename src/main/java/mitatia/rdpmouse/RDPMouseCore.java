/*
 * On Windows only, init extracts a bundled GLFW library for the running CPU architecture into the
 * temp directory. It then points LWJGL at that file through both its Configuration setting and the
 * matching system property. Finally it rewrites or creates config/fml.toml so that
 * earlyWindowControl is false. The synchronized method and the flag make the body run at most
 * once. Errors are printed to stderr instead of being thrown to the caller.
 */
package mitatia.rdpmouse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.lwjgl.system.Configuration;
import org.slf4j.Logger;

public class RDPMouseCore {
    /**
     * The flag is set before any work is done, so a failed extraction is never retried on later
     * calls.
     */
    private static volatile boolean initialized = false;

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;

        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("win")) {
            return;
        }

        String arch = System.getProperty("os.arch", "").toLowerCase();
        String archDir;
        // ARM is checked first because "aarch64" also contains "64" and would otherwise get x64;
        // for example, "amd64" gives x64 and "x86" gives x86.
        if (arch.contains("arm") || arch.contains("aarch64")) {
            archDir = "arm64";
        } else if (arch.contains("64")) {
            archDir = "x64";
        } else {
            archDir = "x86";
        }

        try {
            String resourcePath = "/natives/windows/" + archDir + "/glfw.dll";
            try (InputStream in = RDPMouseCore.class.getResourceAsStream(resourcePath)) {
                // A missing resource returns early, which also skips the fml.toml change further
                // down.
                if (in == null) {
                    System.err.println("[MR True RDP Fix] Bundled GLFW native not found for: " + resourcePath);
                    return;
                }

                // Extract the DLL into a per-architecture directory under the temp directory
                Path cacheDir = Paths.get(System.getProperty("java.io.tmpdir"), "mrrdpfix-natives", "windows", archDir);
                Files.createDirectories(cacheDir);
                Path targetDll = cacheDir.resolve("glfw-3.4.2-rdpfix.dll");

                // Always overwrite the extracted DLL with the bundled one
                try {
                    Files.copy(in, targetDll, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    // If overwrite fails because file is being used (e.g. already loaded), just continue if it exists
                    if (!Files.exists(targetDll)) throw e;
                }

                String absoluteDll = targetDll.toAbsolutePath().toString();

                // Inject the backported 3.4+ GLFW library into LWJGL
                Configuration.GLFW_LIBRARY_NAME.set(absoluteDll);
                System.setProperty("org.lwjgl.glfw.libname", absoluteDll);

                log("[MR True RDP Fix] Backported GLFW 3.4+ native library loaded for RDP fix: " + absoluteDll);
            }

            // Disable NeoForge's early window control in config/fml.toml
            try {
                // This relative path is resolved against the process working directory.
                Path configDir = Paths.get("config");
                Path fmlConfig = configDir.resolve("fml.toml");
                if (Files.exists(fmlConfig)) {
                    String content = Files.readString(fmlConfig);
                    // Only this exact single-spaced text matches, so any other spacing leaves the
                    // file unchanged.
                    if (content.contains("earlyWindowControl = true")) {
                        content = content.replace("earlyWindowControl = true", "earlyWindowControl = false");
                        Files.writeString(fmlConfig, content);
                        log("[MR True RDP Fix] Disabled NeoForge earlyWindowControl in config/fml.toml for GLFW compatibility.");
                    }
                } else {
                    // Create fml.toml with earlyWindowControl = false
                    if (!Files.exists(configDir)) {
                        Files.createDirectories(configDir);
                    }
                    Files.writeString(fmlConfig, "earlyWindowControl = false\n");
                    log("[MR True RDP Fix] Created config/fml.toml with earlyWindowControl = false for GLFW compatibility.");
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            // Only copy, resource or path failures reach here; config-file errors are swallowed by
            // the inner catch.
            System.err.println("[MR True RDP Fix] Failed to inject GLFW 3.4+ native library:");
            t.printStackTrace();
        }
    }

    /**
     * Prints to stdout and, when the game's LogUtils class exists, also logs through its logger
     * via reflection, so there is no compile-time dependency on it; any reflection failure is
     * ignored.
     */
    private static void log(String message) {
        System.out.println(message);
        try {
            Class<?> logUtils = Class.forName("com.mojang.logging.LogUtils");
            Logger logger = (Logger) logUtils.getMethod("getLogger").invoke(null);
            logger.info(message);
        } catch (Throwable ignored) {
        }
    }
}
