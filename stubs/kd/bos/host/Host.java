// Stand-in for the host platform: what a user would see is printed here, one line an event,
// and kept so that a test can read it.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class Host {
    private static final List<String> LINES = new ArrayList<>();
    private static PrintStream out = System.out;
    private static boolean quiet;

    private Host() {
    }

    public static synchronized void print(String kind, String text) {
        String line = "  [" + kind + "] " + text;
        LINES.add(line);
        if (!quiet) {
            out.println(line);
        }
    }

    /** The printed lines since the last reset. */
    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized String text() {
        return String.join("\n", LINES);
    }

    /** Forgets the printed lines, the store, the caches, locks, tasks and open forms. */
    public static synchronized void reset() {
        LINES.clear();
        Store.clear();
        Caches.clear();
        Mutexes.clear();
        Tasks.clear();
        Forms.clear();
    }

    public static void setQuiet(boolean value) {
        quiet = value;
    }
}
