package tv.bellalia;

/**
 * The settings screen.
 */
public class ActivitySettings extends ActivityIAPBase {
}
