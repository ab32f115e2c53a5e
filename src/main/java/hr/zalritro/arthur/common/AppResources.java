package hr.zalritro.arthur.common;

/**
 * String resources that the app reads by name.
 */
public final class AppResources {
    /**
     * These hold resource ids, not text. Read the strings with Resources.getString(id).
     */
    public static final int appGroup = R.string.app_group;
    public static final int appTitle = R.string.app_title;
    public static final int windowedOrientations = R.string.windowed_orientations;
    public static final int deviceOrderKey = R.string.device_order;
    public static final int locationLabel = R.string.location_label;
    public static final int locationDescription = R.string.location_description;
    public static final int permissionsMessage = R.string.permissions_message;
    public static final int permissionsTitle = R.string.permissions_title;
}
