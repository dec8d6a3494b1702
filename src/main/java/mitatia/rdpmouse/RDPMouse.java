/*
 * Holds the mod identifier and a logger named after it; init does nothing.
 */
package mitatia.rdpmouse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RDPMouse {
    public static final String MOD_ID = "mrtruerdpfix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static void init() {
    }
}
