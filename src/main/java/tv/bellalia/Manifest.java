/*
 * Holds the name of the app's own C2D_MESSAGE permission as a constant.
 */
package tv.bellalia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tv.bellalia.permission.C2D_MESSAGE";
    }
}
