// Stand-in for the game's text renderer metrics (net.minecraft.client.gui.Font): fixed-width 5x7 glyphs, measuring and wrapping.
package net.minecraft.client.gui;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Every character advances 6 pixels (a 5-pixel glyph and a 1-pixel gap), 7 when bold. Lines are 9
 * pixels high and glyphs fill the top 7.
 */
public class Font
{
    public static final int CHAR_WIDTH = 6;
    public static final int BOLD_CHAR_WIDTH = 7;
    /** Each glyph is 7 rows of 5 pixels, written as 7 hex bytes; bit 4 is the leftmost pixel. */
    private static final String GLYPH_TABLE = """
            ! 04040404000004
            " 0A0A0A00000000
            # 0A0A1F0A1F0A0A
            $ 040F140E051E04
            % 18190204081303
            & 0C12140815120D
            ' 0C040800000000
            ( 02040808080402
            ) 08040202020408
            * 0004150E150400
            + 0004041F040400
            , 000000000C0408
            - 0000001F000000
            . 00000000000C0C
            / 00010204081000
            0 0E11131519110E
            1 040C040404040E
            2 0E11010204081F
            3 1F02040201110E
            4 02060A121F0202
            5 1F101E0101110E
            6 0608101E11110E
            7 1F010204080808
            8 0E11110E11110E
            9 0E11110F01020C
            : 000C0C000C0C00
            ; 000C0C000C0408
            < 02040810080402
            = 00001F001F0000
            > 08040201020408
            ? 0E110102040004
            @ 0E11010D15150E
            A 0E1111111F1111
            B 1E11111E11111E
            C 0E11101010110E
            D 1C12111111121C
            E 1F10101E10101F
            F 1F10101E101010
            G 0E11101711110F
            H 1111111F111111
            I 0E04040404040E
            J 0702020202120C
            K 11121418141211
            L 1010101010101F
            M 111B1515111111
            N 11111915131111
            O 0E11111111110E
            P 1E11111E101010
            Q 0E11111115120D
            R 1E11111E141211
            S 0F10100E01011E
            T 1F040404040404
            U 1111111111110E
            V 11111111110A04
            W 1111111515150A
            X 11110A040A1111
            Y 1111110A040404
            Z 1F01020408101F
            [ 0E08080808080E
            \\ 00100804020100
            ] 0E02020202020E
            ^ 040A1100000000
            _ 0000000000001F
            ` 08040200000000
            a 00000E010F110F
            b 1010161911111E
            c 00000E1010110E
            d 01010D1311110F
            e 00000E111F100E
            f 0609081C080808
            g 000F11110F010E
            h 10101619111111
            i 04000C0404040E
            j 0200060202120C
            k 10101214181412
            l 0C04040404040E
            m 00001A15151111
            n 00001619111111
            o 00000E1111110E
            p 00001E111E1010
            q 00000D130F0101
            r 00001619101010
            s 00000E100E011E
            t 08081C08080906
            u 0000111111130D
            v 00001111110A04
            w 0000111115150A
            x 0000110A040A11
            y 000011110F010E
            z 00001F0204081F
            { 02040408040402
            | 04040404040404
            } 08040402040408
            ~ 00000815020000
            \u2026 00000000000015
            \u2039 00020408040200
            \u203A 00080402040800
            \u00AB 00050A140A0500
            \u00BB 00140A050A1400
            \u2013 0000001F000000
            \u2014 0000001F000000
            \u2022 00000E0E0E0000
            \u00B7 00000004000000
            \u00D7 00110A040A1100
            \u2018 04080C00000000
            \u2019 0C040800000000
            \u201C 0A141E00000000
            \u201D 1E0A1400000000
            \u20AC 06091C081C0906
            """;
    private static final long MISSING_GLYPH = 0x1F11111111111FL;
    private static final Map<Integer, Long> GLYPHS = new HashMap<>();

    static
    {
        for (String line : GLYPH_TABLE.split("\n"))
        {
            if (line.isBlank()) continue;
            int space = line.lastIndexOf(' ');
            String name = line.substring(0, space);
            GLYPHS.put(name.codePointAt(0), Long.parseLong(line.substring(space + 1), 16));
        }
    }

    public final int lineHeight = 9;

    /**
     * Takes no arguments and loads no font resources, whereas the game's Font is built from a
     * font-set lookup and a flag for filtering glyphs.
     */
    public Font()
    {
    }

    public int width(String text)
    {
        // Counts 6 pixels for every code point, section-sign formatting codes included, whereas
        // the game's Font uses each glyph's own advance and skips those codes.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text)
    {
        return width(sequence(text));
    }

    public int width(FormattedCharSequence text)
    {
        int width = 0;
        // Uses one fixed advance per run, 6, or 7 when bold, whereas in the game each glyph has
        // its own width and bold adds one pixel to it.
        for (FormattedCharSequence.Run run : text.runs()) width += run.text().codePointCount(0, run.text().length()) * advance(run.style());
        return width;
    }

    /** The longest start of the text, measured in its styles, that is at most maxWidth wide. */
    public Component substrByWidth(Component text, int maxWidth)
    {
        // The result is one unstyled literal, so colour and bold are dropped, whereas the game's
        // version returns formatted text that keeps each run's style.
        StringBuilder kept = new StringBuilder();
        int width = 0;
        for (FormattedCharSequence.Run run : sequence(text).runs())
        {
            for (int point : run.text().codePoints().toArray())
            {
                width += advance(run.style());
                if (width > maxWidth) return Component.literal(kept.toString());
                kept.appendCodePoint(point);
            }
        }
        return Component.literal(kept.toString());
    }

    /**
     * Wraps the text into lines at most maxWidth wide, breaking after the last space that fits
     * (the space itself is dropped) or, in a word longer than a line, between characters. A line
     * feed always breaks. Every line holds at least one character, and an empty text gives one
     * empty line.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth)
    {
        List<Integer> points = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        for (FormattedCharSequence.Run run : sequence(text).runs())
        {
            run.text().codePoints().forEach(point ->
            {
                points.add(point);
                styles.add(run.style());
            });
        }
        int count = points.size();
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (true)
        {
            int width = 0;
            int lastSpace = -1;
            int end = count;
            int next = -1;
            for (int i = start; i < count; i++)
            {
                int point = points.get(i);
                if (point == '\n')
                {
                    end = i;
                    next = i + 1;
                    break;
                }
                int advance = advance(styles.get(i));
                if (width + advance > maxWidth && i > start)
                {
                    if (point == ' ')
                    {
                        end = i;
                        next = i + 1;
                    }
                    else if (lastSpace > start)
                    {
                        end = lastSpace;
                        next = lastSpace + 1;
                    }
                    else
                    {
                        end = i;
                        next = i;
                    }
                    // A break that consumes the rest of the text leaves no further line.
                    if (next >= count) next = -1;
                    break;
                }
                if (point == ' ') lastSpace = i;
                width += advance;
            }
            lines.add(slice(points, styles, start, end));
            if (next < 0) return lines;
            start = next;
        }
    }

    /** The text of a component and its siblings as styled runs; a sibling inherits unset style from its parent. */
    static FormattedCharSequence sequence(Component text)
    {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        flatten(text, Style.EMPTY, runs);
        return new FormattedCharSequence(runs);
    }

    private static void flatten(Component text, Style parent, List<FormattedCharSequence.Run> runs)
    {
        Style own = text.getStyle() == null ? Style.EMPTY : text.getStyle();
        Style style = new Style(own.color() != null ? own.color() : parent.color(), own.bold() || parent.bold());
        if (text instanceof MutableComponent mutable)
        {
            if (!mutable.contents().isEmpty()) runs.add(new FormattedCharSequence.Run(mutable.contents(), style));
            for (Component sibling : mutable.getSiblings()) flatten(sibling, style, runs);
        }
        else if (!text.getString().isEmpty())
        {
            runs.add(new FormattedCharSequence.Run(text.getString(), style));
        }
    }

    private static FormattedCharSequence slice(List<Integer> points, List<Style> styles, int start, int end)
    {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Style current = null;
        for (int i = start; i < end; i++)
        {
            if (current != null && !styles.get(i).equals(current))
            {
                runs.add(new FormattedCharSequence.Run(text.toString(), current));
                text.setLength(0);
            }
            current = styles.get(i);
            text.appendCodePoint(points.get(i));
        }
        if (current != null) runs.add(new FormattedCharSequence.Run(text.toString(), current));
        return new FormattedCharSequence(runs);
    }

    static int advance(Style style)
    {
        return style != null && style.bold() ? BOLD_CHAR_WIDTH : CHAR_WIDTH;
    }

    /**
     * The 7 rows of a character's glyph, top row in the highest byte. Accented letters use their
     * base letter; a space is blank and an unknown character is a hollow box.
     */
    static long glyph(int codePoint)
    {
        if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) return 0L;
        Long glyph = GLYPHS.get(codePoint);
        if (glyph != null) return glyph;
        String base = Normalizer.normalize(Character.toString(codePoint), Normalizer.Form.NFD);
        if (!base.isEmpty() && base.codePointAt(0) != codePoint)
        {
            glyph = GLYPHS.get(base.codePointAt(0));
            if (glyph != null) return glyph;
        }
        return MISSING_GLYPH;
    }
}
