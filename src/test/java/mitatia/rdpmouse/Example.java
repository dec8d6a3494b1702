/*
 * Reads fabric.mod.json from the classpath, builds each preLaunch class with its no-argument
 * constructor and calls onPreLaunch, then invokes each main entry, so every preLaunch entry runs
 * before any main entry. Finally it prints the GLFW library name LWJGL is configured to load.
 */
package mitatia.rdpmouse;

import java.io.InputStreamReader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import org.lwjgl.system.Configuration;

/** Example start doing Fabric's part: the preLaunch entrypoints of fabric.mod.json, then main. */
public class Example {
    public static void main(String[] args) throws Exception {
        JsonObject entrypoints = JsonParser.parseReader(new InputStreamReader(Example.class.getResourceAsStream("/fabric.mod.json")))
                .getAsJsonObject().getAsJsonObject("entrypoints");
        // The preLaunch and main arrays must both exist; getAsJsonArray returns null for a missing
        // key and the loop then throws.
        for (JsonElement entry : entrypoints.getAsJsonArray("preLaunch")) {
            ((PreLaunchEntrypoint) Class.forName(entry.getAsString()).getConstructor().newInstance()).onPreLaunch();
        }
        for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
            // "Class::method" names a static method
            String[] ref = entry.getAsString().split("::");
            // An entry without "::" fails on ref[1]; getMethod finds only a public no-argument
            // method, and invoke(null) needs it to be static.
            Class.forName(ref[0]).getMethod(ref[1]).invoke(null);
        }
        // Prints "null" when nothing has set the option, which the tests look for.
        System.out.println("GLFW library: " + Configuration.GLFW_LIBRARY_NAME.get());
    }
}
