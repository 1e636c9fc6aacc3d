package tv.bellalia;

public final class Manifest$permission {
    /**
     * Follows the <package>.permission.C2D_MESSAGE naming pattern for cloud-to-device messages.
     */
    public static final String C2D_MESSAGE = "tv.bellalia.permission.C2D_MESSAGE";
}
