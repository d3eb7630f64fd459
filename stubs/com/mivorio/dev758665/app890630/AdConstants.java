/*
 * Holds a single placement constant, CONTENT = 1, in classes that cannot be instantiated.
 */
package com.mivorio.dev758665.app890630;

/**
 * Stand-in for the ad service's constants (the ad service is not part of this build).
 */
public final class AdConstants {

    private AdConstants() {
    }

    /** Where an ad would be placed. */
    public static final class Placement {
        public static final int CONTENT = 1;

        private Placement() {
        }
    }
}
