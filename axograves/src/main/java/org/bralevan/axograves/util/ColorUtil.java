/*
 * Turns chat text written with legacy & or § codes, rgb(r,g,b) calls and several hex notations
 * into MiniMessage markup, then into Adventure components. toMiniMessage rewrites the string
 * through a fixed order of regex passes, and parse deserialises the result. parseColor,
 * toItemComponent and broadcastPlayers build on parse to give a section-coded string, a non-italic
 * item text, or a message sent to each online player. MiniMessage tags already present in the
 * input pass through unchanged.
 */
package org.bralevan.axograves.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ColorUtil {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Writes hex colours in the server's §x§r§r§g§g§b§b form instead of reducing them to the
     * nearest legacy colour.
     */
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR).hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    /**
     * Each channel takes one to three digits, so values up to 999 match here and are clamped later
     * in toMiniMessage.
     */
    private static final Pattern RGB_PATTERN = Pattern.compile("(?i)rgb\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)");
    /**
     * Matches the &x&r&r&g&g&b&b form with & and § mixed freely; the six captured digits are
     * joined into one hex colour.
     */
    private static final Pattern SPIGOT_HEX_PATTERN = Pattern.compile("(?i)[&§]x[&§]([0-9a-fA-F])[&§]([0-9a-fA-F])[&§]([0-9a-fA-F])[&§]([0-9a-fA-F])[&§]([0-9a-fA-F])[&§]([0-9a-fA-F])");
    private static final Pattern HEX_AMPERSAND_PATTERN = Pattern.compile("(?i)[&§]#([0-9a-fA-F]{6})");
    private static final Pattern HEX_BRACKET_PATTERN = Pattern.compile("(?i)\\{#([0-9a-fA-F]{6})\\}");
    /**
     * Short form {#abc}; each digit is doubled, so {#f0a} becomes #ff00aa.
     */
    private static final Pattern HEX_THREE_BRACKET_PATTERN = Pattern.compile("(?i)\\{#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])\\}");
    /**
     * The trailing lookahead stops this from matching the first three digits of a six-digit or
     * longer hex run, while a word may follow directly.
     */
    private static final Pattern HEX_THREE_AMPERSAND_PATTERN = Pattern.compile("(?i)[&§]#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])(?![0-9a-fA-F])");
    /**
     * Accepts k to r, but toMiniMessage gives a tag only to k, l, m, n, o and r.
     */
    private static final Pattern LEGACY_CODE_PATTERN = Pattern.compile("(?i)[&§]([0-9a-fA-Fk-rK-R])");

    public static String parseColor(String message) {
        if (message == null || message.isEmpty()) {
            return "";
        }

        // Goes through a Component so every accepted notation comes out as section codes, hex
        // colours included.
        return LEGACY_SECTION.serialize(parse(message));
    }

    public static Component parse(String message) {
        if (message == null || message.isEmpty()) {
            return Component.empty();
        }

        // Any failure in conversion or deserialisation falls back to the raw message as plain
        // text, so codes then show literally instead of the call throwing.
        try {
            String miniMessageFormat = toMiniMessage(message);
            return MINI_MESSAGE.deserialize(miniMessageFormat);
        } catch (Exception ignored) {
            return Component.text(message);
        }
    }

    public static Component toItemComponent(String message) {
        if (message == null || message.isEmpty()) {
            return Component.empty();
        }

        // Item names and lore render italic by default; the explicit false on the empty parent is
        // inherited by the parsed children unless they set italic themselves.
        return Component.empty()
                .decoration(TextDecoration.ITALIC, false)
                .append(parse(message));
    }

    public static String toMiniMessage(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        // Fast path: text with no & or §, no lowercase or uppercase rgb( and no {# is returned as
        // given.
        if (input.indexOf('&') == -1
                && input.indexOf('§') == -1
                && !input.contains("rgb(")
                && !input.contains("RGB(")
                && !input.contains("{#")) {
            return input;
        }

        String result = input;

        Matcher rgbMatcher = RGB_PATTERN.matcher(result);
        if (rgbMatcher.find()) {
            StringBuilder sb = new StringBuilder();
            do {
                try {
                    int r = Integer.parseInt(rgbMatcher.group(1));
                    int g = Integer.parseInt(rgbMatcher.group(2));
                    int b = Integer.parseInt(rgbMatcher.group(3));
                    // Clamp each channel to 0..255; for example rgb(300, 20, 5) becomes #ff1405.
                    r = Math.min(255, Math.max(0, r));
                    g = Math.min(255, Math.max(0, g));
                    b = Math.min(255, Math.max(0, b));

                    String hex = String.format("%02x%02x%02x", r, g, b);
                    // The leading <reset> stops earlier bold or italic from carrying over, as a
                    // legacy colour code clears formatting.
                    rgbMatcher.appendReplacement(sb, "<reset><color:#" + hex + ">");
                } catch (NumberFormatException ignored) {
                    // If a channel fails to parse, the matched text is kept as written, quoted so
                    // its characters are inserted literally.
                    rgbMatcher.appendReplacement(sb, Matcher.quoteReplacement(rgbMatcher.group(0)));
                }
            } while (rgbMatcher.find());

            rgbMatcher.appendTail(sb);
            result = sb.toString();
        }

        // Runs before the six-digit and legacy passes; otherwise &x&1&2 and the rest would be read
        // as separate legacy colour codes.
        result = SPIGOT_HEX_PATTERN.matcher(result).replaceAll("<reset><color:#$1$2$3$4$5$6>");
        result = HEX_AMPERSAND_PATTERN.matcher(result).replaceAll("<reset><color:#$1>");
        result = HEX_BRACKET_PATTERN.matcher(result).replaceAll("<reset><color:#$1>");
        // The six-digit &# pass has already run, so &#aabbcc is never cut down to the three-digit
        // &#aab form.
        result = HEX_THREE_BRACKET_PATTERN.matcher(result).replaceAll("<reset><color:#$1$1$2$2$3$3>");
        result = HEX_THREE_AMPERSAND_PATTERN.matcher(result).replaceAll("<reset><color:#$1$1$2$2$3$3>");

        Matcher legacyMatcher = LEGACY_CODE_PATTERN.matcher(result);
        if (legacyMatcher.find()) {
            StringBuilder code = new StringBuilder();
            do {
                // Lowercased so &A and &a select the same case.
                char colourCode = Character.toLowerCase(legacyMatcher.group(1).charAt(0));
                String replacement;
                switch (colourCode) {
                    case '0':
                        replacement = "<reset><black>";
                        break;
                    case '1':
                        replacement = "<reset><dark_blue>";
                        break;
                    case '2':
                        replacement = "<reset><dark_green>";
                        break;
                    case '3':
                        replacement = "<reset><dark_aqua>";
                        break;
                    case '4':
                        replacement = "<reset><dark_red>";
                        break;
                    case '5':
                        replacement = "<reset><dark_purple>";
                        break;
                    case '6':
                        replacement = "<reset><gold>";
                        break;
                    case '7':
                        replacement = "<reset><gray>";
                        break;
                    case '8':
                        replacement = "<reset><dark_gray>";
                        break;
                    case '9':
                        replacement = "<reset><blue>";
                        break;
                    case 'a':
                        replacement = "<reset><green>";
                        break;
                    case 'b':
                        replacement = "<reset><aqua>";
                        break;
                    case 'c':
                        replacement = "<reset><red>";
                        break;
                    case 'd':
                        replacement = "<reset><light_purple>";
                        break;
                    case 'e':
                        replacement = "<reset><yellow>";
                        break;
                    case 'f':
                        replacement = "<reset><white>";
                        break;
                    // Formatting codes add a tag without <reset>, so they stack on the current
                    // colour.
                    case 'l':
                        replacement = "<bold>";
                        break;
                    case 'm':
                        replacement = "<strikethrough>";
                        break;
                    case 'n':
                        replacement = "<underlined>";
                        break;
                    case 'o':
                        replacement = "<italic>";
                        break;
                    case 'r':
                        replacement = "<reset>";
                        break;
                    case 'k':
                        replacement = "<obfuscated>";
                        break;
                    default:
                        // Codes with no mapping, such as &p or &q, keep their original text.
                        replacement = legacyMatcher.group(0);
                        break;
                }

                // Quoted so the replacement is inserted literally rather than read for group
                // references.
                legacyMatcher.appendReplacement(code, Matcher.quoteReplacement(replacement));
            } while (legacyMatcher.find());

            legacyMatcher.appendTail(code);
            result = code.toString();
        }

        return result;
    }

    public static String escapeTags(String message) {
        // Null is treated as an empty string; the escaped result shows its MiniMessage tags as
        // plain text when deserialised.
        return MINI_MESSAGE.escapeTags(message == null ? "" : message);
    }

    public static void broadcastPlayers(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }

        // Parsed once and the same Component is sent to each online player; null or empty messages
        // send nothing.
        Component coloredMessage = parse(message);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null) {
                continue;
            }
            player.sendMessage(coloredMessage);
        }
    }
}
