/*
 * Fabric pre-launch entrypoint that runs the GLFW native setup early.
 */
package mitatia.rdpmouse;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public class RDPMousePreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        RDPMouseCore.init();
    }
}
