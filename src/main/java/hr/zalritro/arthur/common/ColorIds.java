package hr.zalritro.arthur.common;

public final class ColorIds {
    /**
     * Compile-time constants, so code that reads them gets the values inlined.
     */
    public static final int permissionsLayout = 2131296284;
    public static final int permissionRowLayout = 2131296300;
}
