// Stand-in for the Hytale server API (not the real server): what a client would receive, printed one line each and kept for tests.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class ClientOutput {
    private static final List<String> LINES = new ArrayList<>();
    private static final List<String> ERRORS = new ArrayList<>();

    private ClientOutput() {}

    public static synchronized void print(String line) {
        System.out.println(line);
        LINES.add(line);
    }

    public static synchronized void error(String message) {
        print("CLIENT ERROR " + message);
        ERRORS.add(message);
    }

    public static synchronized List<String> lines() { return new ArrayList<>(LINES); }

    public static synchronized List<String> errors() { return new ArrayList<>(ERRORS); }

    public static synchronized void clear() { LINES.clear(); ERRORS.clear(); }
}
