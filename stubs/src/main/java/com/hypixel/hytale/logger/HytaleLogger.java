// Stand-in for the Hytale server API (not the real server): a logger printing "[LEVEL] [name] message" to stdout.
package com.hypixel.hytale.logger;

import java.util.Arrays;

public class HytaleLogger {
    private final String name;

    private HytaleLogger(String name) { this.name = name; }

    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        while (caller.getEnclosingClass() != null) caller = caller.getEnclosingClass();
        return new HytaleLogger(caller.getSimpleName());
    }

    public static HytaleLogger get(String name) { return new HytaleLogger(name); }

    public String getName() { return name; }

    public Api atInfo() { return new Api("INFO", null); }

    public Api atWarning() { return new Api("WARNING", null); }

    public Api atSevere() { return new Api("SEVERE", null); }

    public final class Api {
        private final String level;
        private final Throwable cause;

        private Api(String level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable cause) { return new Api(level, cause); }

        public void log(String message) { emit(message, cause); }

        public void log(String format, Object... args) {
            String text;
            try {
                text = String.format(format, args);
            } catch (RuntimeException e) {
                text = format + " " + Arrays.toString(args);
            }
            Throwable t = cause;
            if (args != null) for (Object a : args) if (a instanceof Throwable th) t = th;
            emit(text, t);
        }

        private void emit(String text, Throwable t) {
            synchronized (System.out) {
                System.out.println("[" + level + "] [" + name + "] " + text);
                if (t != null) t.printStackTrace(System.out);
            }
        }
    }
}
