package tv.bellalia;

/**
 * The list of the user's projects.
 */
public class ActivityProjects extends ActivityIAPBase {
}
