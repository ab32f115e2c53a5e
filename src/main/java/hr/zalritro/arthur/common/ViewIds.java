package hr.zalritro.arthur.common;

public final class ViewIds {
    public static final int viewId = 2130968634;
}
