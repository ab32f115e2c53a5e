/*
 * Stand-in for the desugar runtime's ThrowableExtension, which no registry serves: the helper
 * that desugared code calls in place of Throwable methods. Only printStackTrace is needed.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    /** Prints the throwable and its stack trace to standard error. */
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
