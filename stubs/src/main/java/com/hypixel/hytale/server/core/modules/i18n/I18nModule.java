// Stand-in for the Hytale server API (not the real server): translations from the packs' Server/Languages/<locale>/<file>.lang files.
package com.hypixel.hytale.server.core.modules.i18n;

import standin.AssetPacks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class I18nModule {
    private static final I18nModule INSTANCE = new I18nModule();
    private volatile Map<String, String> messages;

    public static I18nModule get() { return INSTANCE; }

    /** The en-US translation of the key, null when there is none. */
    public String getMessage(String locale, String key) {
        if (messages == null) reload();
        return key == null ? null : messages.get(key);
    }

    /** Re-reads the language files of the loaded packs. */
    public synchronized void reload() {
        Map<String, String> out = new ConcurrentHashMap<>();
        for (Path file : AssetPacks.languageFiles()) {
            String name = file.getFileName().toString();
            String prefix = name.endsWith(".lang") ? name.substring(0, name.length() - 5) + "." : "";
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (line.isBlank() || line.strip().startsWith("#") || eq < 0) continue;
                    out.put(prefix + line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                }
            } catch (IOException e) {
                System.out.println("[WARNING] [I18nModule] cannot read " + file + ": " + e);
            }
        }
        messages = out;
    }
}
