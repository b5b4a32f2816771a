/*
 * Offers verbose, debug, info and error log calls whose bodies are empty, so every call discards
 * its tag and text.
 */
package jp.co.solnevan.mtl.camerancollage.app;

public class Logger {

    public static final void logVerbose(String tag, String text) {
    }

    public static final void logDebug(String tag, String text) {
    }

    public static final void logInfo(String tag, String text) {
    }

    public static final void logError(String tag, String text) {
    }
}
