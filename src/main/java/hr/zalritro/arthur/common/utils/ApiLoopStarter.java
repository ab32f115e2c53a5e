package hr.zalritro.arthur.common.utils;

/**
 * Holds the single API background loop and starts it.
 */
public class ApiLoopStarter {

    /**
     * There is one shared loop. Repeated start() calls are ignored while it is running.
     */
    private static ApiLoop apiLoop = new ApiLoop();

    public static void start() {
        apiLoop.start();
    }
}
