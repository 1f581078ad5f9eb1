package dsp.common;

/**
 * Process-wide test and debug settings, and the assertion used by the model code.
 * <p>
 * Settings are Java system properties, read on every call:
 * <ul>
 * <li>{@code dsp.debugDir}: root directory for debug output ("tensors", "FinalResults" go under
 * it). Default "debug".</li>
 * <li>{@code dsp.debugMode}: "true" turns on the debug dumps. Default false.</li>
 * </ul>
 */
public class TestOptions {
    private static final TestOptions instance = new TestOptions();

    public final Logger logger = new Logger();

    private TestOptions() {
    }

    public static TestOptions getInstance() {
        return instance;
    }

    /**
     * Throws a RuntimeException with msg when cond is false.
     */
    public void assertion(boolean cond, String msg) {
        if (!cond) {
            throw new RuntimeException(msg);
        }
    }

    /**
     * Throws a RuntimeException with msg and where when cond is false.
     */
    public void assertion(boolean cond, String msg, String where) {
        if (!cond) {
            throw new RuntimeException(msg + " (at " + where + ")");
        }
    }

    public String getDebugDir() {
        return System.getProperty("dsp.debugDir", "debug");
    }

    public boolean isDebugMode() {
        return Boolean.getBoolean("dsp.debugMode");
    }

    /**
     * Writes messages to stdout.
     */
    public static class Logger {
        public void info(String msg) {
            System.out.println(msg);
        }

        /**
         * Logs the failure, then fails like assertion when cond is false.
         */
        public void assertLog(boolean cond, String msg, String where) {
            if (!cond) {
                System.out.println("assertion failed: " + msg + " (at " + where + ")");
                getInstance().assertion(false, msg, where);
            }
        }
    }
}
