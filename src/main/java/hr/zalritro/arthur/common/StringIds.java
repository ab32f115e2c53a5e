package hr.zalritro.arthur.common;

public final class StringIds {
    /**
     * Compile-time constants, so code that reads them gets the values inlined.
     */
    public static final int titleId = 2131099753;
    public static final int messageId = 2131099754;
}
