// Stand-in for the Hytale server API (not the real server): renders a Message as the plain text a client would show.
package standin;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MessageText {
    private static final Pattern PARAM = Pattern.compile("\\{(\\w+)[^}]*}");

    private MessageText() {}

    public static String render(Message message) {
        return message == null ? "" : render(message.getFormattedMessage());
    }

    public static String render(FormattedMessage m) {
        if (m == null) return "";
        StringBuilder out = new StringBuilder();
        if (m.rawText != null) out.append(m.rawText);
        if (m.messageId != null) {
            I18nModule i18n = I18nModule.get();
            // Only the en-US table is read, and a missing key prints as the key itself; in the
            // game the client translates messageId in the player's own language.
            String text = i18n == null ? null : i18n.getMessage("en-US", m.messageId);
            if (text == null) text = m.messageId;
            Matcher matcher = PARAM.matcher(text);
            StringBuilder sb = new StringBuilder();
            while (matcher.find()) {
                String key = matcher.group(1);
                String value;
                if (m.messageParams != null && m.messageParams.containsKey(key)) value = render(m.messageParams.get(key));
                else if (m.params != null && m.params.containsKey(key)) value = String.valueOf(m.params.get(key));
                else value = matcher.group();
                matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            matcher.appendTail(sb);
            out.append(sb);
        }
        if (m.children != null) for (FormattedMessage c : m.children) out.append(render(c));
        return out.toString();
    }
}
