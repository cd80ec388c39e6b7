package com.ibm.jsse2;

/*
 * Debug output of the handshake, on when the javax.net.debug system property is set.
 */
final class SSLLogger {
    /**
     * Read once at class load. isOn is not final, so tests can switch it on without the property.
     */
    private static final String property = System.getProperty("javax.net.debug");
    static boolean isOn = property != null;

    private SSLLogger() {
    }

    // Each checkpoint named, separated by commas, must be named in javax.net.debug, or it says "all".
    static boolean isOn(String checkpoints) {
        if (!isOn) {
            return false;
        }
        // When isOn is forced on with no property, enabled is empty and every non-empty checkpoint
        // fails.
        String enabled = property == null ? "" : property.toLowerCase();
        if (enabled.contains("all")) {
            return true;
        }
        // Plain substring match: a checkpoint counts if it appears anywhere in the property.
        for (String checkpoint : checkpoints.toLowerCase().split(",")) {
            if (!enabled.contains(checkpoint.trim())) {
                return false;
            }
        }
        return true;
    }

    static void fine(String message, Object... params) {
        log("FINE", message, params);
    }

    static void finest(String message, Object... params) {
        log("FINEST", message, params);
    }

    static void warning(String message, Object... params) {
        log("WARNING", message, params);
    }

    private static void log(String level, String message, Object... params) {
        StringBuilder builder = new StringBuilder(level).append(": ").append(message);
        for (Object param : params) {
            // Each parameter goes on its own line.
            builder.append(System.lineSeparator()).append(param);
        }
        System.err.println(builder);
    }
}
