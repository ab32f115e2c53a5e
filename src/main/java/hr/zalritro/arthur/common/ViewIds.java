package hr.zalritro.arthur.common;

public final class ViewIds {
    /**
     * Compile-time constant, so code that reads it gets the value inlined.
     */
    public static final int viewId = 2130968634;

    // View ids of the permission screen and its rows.
    public static final int messageView = R.id.message_view;
    public static final int permissionList = R.id.permission_list;
    public static final int titleView = R.id.title_view;
    public static final int subtitleView = R.id.subtitle_view;
    public static final int checkBoxView = R.id.check_box_view;
}
