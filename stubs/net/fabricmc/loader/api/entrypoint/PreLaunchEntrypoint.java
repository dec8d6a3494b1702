// Stand-in for Fabric Loader's pre-launch entrypoint type, which no reachable registry serves.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
