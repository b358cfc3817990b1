/*
 * Pins how ColorUtil rewrites legacy & and § codes, hex forms and rgb() into MiniMessage tags, and
 * how parse and parseColor render the result back as section codes.
 */
package org.bralevan.axograves.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.junit.jupiter.api.Test;

class ColorUtilTest {

    @Test
    void textWithoutLegacyMarkersPassesThrough() {
        assertEquals("<red>Hi</red> 100%", ColorUtil.toMiniMessage("<red>Hi</red> 100%"));
    }

    @Test
    void colourCodesResetWhileFormatCodesStackInEitherCaseAndSign() {
        // &c gives reset then red, uppercase &L still gives bold with no reset, and &r leaves a
        // lone reset.
        assertEquals("<reset><red>A<bold>B<reset><green>C<reset>D", ColorUtil.toMiniMessage("&cA&LB§aC&rD"));
    }

    @Test
    void codesWithoutAMappingStayAsText() {
        assertEquals("&pX", ColorUtil.toMiniMessage("&pX"));
    }

    @Test
    void spigotHexIsNotReadAsSingleCodes() {
        // The &x run with six digit codes becomes one colour, ff00aa.
        assertEquals("<reset><color:#ff00aa>X", ColorUtil.toMiniMessage("&x&f&f&0&0&a&aX"));
    }

    @Test
    void sixDigitHexFormsBecomeColours() {
        assertEquals("<reset><color:#12abef>A<reset><color:#00FF00>B", ColorUtil.toMiniMessage("&#12abefA{#00FF00}B"));
    }

    @Test
    void threeDigitHexDoublesEachDigit() {
        // Each digit is doubled, so f0a becomes ff00aa, and &#123 converts even at the end of the
        // text.
        assertEquals("<reset><color:#ff00aa>A <reset><color:#112233>", ColorUtil.toMiniMessage("{#f0a}A &#123"));
        assertEquals("<reset><color:#ff00aa>Word", ColorUtil.toMiniMessage("&#f0aWord"));
    }

    @Test
    void rgbValuesAreClampedToAByte() {
        // 300 clamps to 255, giving ff, while 16 gives 10.
        assertEquals("<reset><color:#ff0010>X", ColorUtil.toMiniMessage("rgb(300, 0, 16)X"));
    }

    @Test
    void parseAppliesTheConvertedStyles() {
        assertEquals("\u00a7c\u00a7lHi", LegacyComponentSerializer.legacySection().serialize(ColorUtil.parse("&c&lHi")));
    }

    @Test
    void parseColorKeepsHexColours() {
        assertEquals("\u00a7x\u00a71\u00a72\u00a7a\u00a7b\u00a7e\u00a7fX", ColorUtil.parseColor("&#12abefX"));
    }
}
