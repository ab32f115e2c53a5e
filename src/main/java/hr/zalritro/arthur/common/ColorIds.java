package hr.zalritro.arthur.common;

public final class ColorIds {
    public static final int cancelId = 2131296284;
    public static final int okId = 2131296300;
}
