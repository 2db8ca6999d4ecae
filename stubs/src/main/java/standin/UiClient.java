// Stand-in for the Hytale server API (not the real server): the client side of one page or HUD: prints what it receives and checks documents, selectors and textures.
package standin;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiClient {
    private static final Pattern ID = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)");
    private static final Pattern TEXTURE = Pattern.compile("TexturePath\\s*:\\s*\"([^\"]+)\"");
    private final String prefix;
    private final StringBuilder known = new StringBuilder();

    public UiClient(String prefix) { this.prefix = prefix; }

    /** Forgets the documents and markup received so far (a page or HUD shown anew). */
    public synchronized void reset() { known.setLength(0); }

    public synchronized void send(String what, UICommandBuilder commands, UIEventBuilder events) {
        ClientOutput.print(prefix + " " + what);
        if (commands != null) for (UICommandBuilder.Command c : commands.getCommands()) apply(c);
        if (events != null) for (UIEventBuilder.Binding b : events.getBindings()) {
            ClientOutput.print(prefix + " bind " + b.type() + " " + b.selector() + " " + new Gson().toJson(b.data() == null ? null : b.data().getData()));
            checkSelector(b.selector());
        }
    }

    private void apply(UICommandBuilder.Command c) {
        String sel = c.selector();
        switch (c.type()) {
            case "append" -> {
                ClientOutput.print(prefix + " append " + (sel != null ? sel + " " : "") + c.value());
                if (sel != null) checkSelector(sel);
                Path doc = AssetPacks.findCommon("UI/Custom/" + c.value());
                if (doc == null) {
                    ClientOutput.error("missing UI document UI/Custom/" + c.value() + " (" + prefix + ")");
                    return;
                }
                try {
                    known.append(Files.readString(doc, StandardCharsets.UTF_8)).append('\n');
                } catch (IOException e) {
                    ClientOutput.error("unreadable UI document " + doc + ": " + e);
                }
            }
            case "appendInline" -> {
                String markup = (String) c.value();
                ClientOutput.print(prefix + " appendInline " + sel + " " + markup.replaceAll("\\s*\\n\\s*", " ").trim());
                checkSelector(sel);
                checkTextures(markup);
                known.append(markup).append('\n');
            }
            case "set" -> {
                ClientOutput.print(prefix + " set " + sel + " = " + format(c.value()));
                checkSelector(sel);
                Object v = c.value();
                if (v instanceof String s) checkTextures(s);
                else if (v instanceof PatchStyle p) checkTexture(p.getTexturePath());
                else if (v instanceof BsonValue b) checkBsonTextures(b);
            }
            default -> {
                ClientOutput.print(prefix + " " + c.type() + " " + sel);
                checkSelector(sel);
            }
        }
    }

    private void checkSelector(String selector) {
        if (selector == null) return;
        Matcher m = ID.matcher(selector);
        while (m.find()) {
            // A selector counts as known if the text "#Id" appears anywhere in the documents or
            // markup received since the last reset; the game client builds a real element tree
            // instead of searching text.
            if (!Pattern.compile("#" + m.group(1) + "(?![A-Za-z0-9_])").matcher(known).find()) {
                ClientOutput.error("unknown selector #" + m.group(1) + " in '" + selector + "' (" + prefix + ")");
            }
        }
    }

    private void checkTextures(String text) {
        Matcher m = TEXTURE.matcher(text);
        while (m.find()) checkTexture(m.group(1));
    }

    private void checkBsonTextures(BsonValue value) {
        if (value instanceof BsonDocument d) {
            d.forEach((k, v) -> {
                if (k.equals("TexturePath") && v.isString()) checkTexture(v.asString().getValue());
                else checkBsonTextures(v);
            });
        } else if (value instanceof BsonArray a) {
            a.forEach(this::checkBsonTextures);
        }
    }

    private void checkTexture(String path) {
        if (path == null || path.isBlank()) return;
        if (AssetPacks.findCommon("UI/Custom/" + path) == null) {
            ClientOutput.error("missing texture UI/Custom/" + path + " (" + prefix + ")");
        }
    }

    static String format(Object v) {
        if (v == null) return "null";
        if (v instanceof String s) return new Gson().toJson(s);
        if (v instanceof Message m) return new Gson().toJson(MessageText.render(m));
        if (v instanceof PatchStyle p) return json(p.toBson());
        if (v instanceof ItemGridSlot[] slots) {
            BsonArray a = new BsonArray();
            for (ItemGridSlot s : slots) a.add(ItemGridSlot.CODEC.encode(s));
            return json(a);
        }
        if (v instanceof BsonValue b) return json(b);
        return String.valueOf(v);
    }

    public static String json(BsonValue value) {
        String s = new BsonDocument("v", value).toJson();
        return s.substring(s.indexOf(':') + 1, s.length() - 1).trim();
    }
}
