// Stand-in for the game's 2D drawing context (net.minecraft.client.gui.GuiGraphics): paints fills and text into a BufferedImage of the window.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * One frame of the window, one GUI unit per pixel, starting opaque black. Fills and glyphs go
 * through the pose (translation and scale) and are clipped to the window and to the innermost
 * scissor; colours are ARGB and blended over what is already there. Every string drawn at least
 * partly inside the clip is kept, so a test can read the screen's text.
 */
public class GuiGraphics
{
    static
    {
        System.setProperty("java.awt.headless", "true");
    }

    private final int width;
    private final int height;
    private final BufferedImage image;
    private final int[] pixels;
    private final PoseStack pose = new PoseStack();
    /** Clip rectangles in window pixels as {x1, y1, x2, y2}; each is already inside the one below it. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(int width, int height)
    {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        Arrays.fill(pixels, 0xFF000000);
    }

    /** The painted window. */
    public BufferedImage image()
    {
        return image;
    }

    public PoseStack pose()
    {
        return pose;
    }

    /** The strings drawn so far that are at least partly visible, in order. */
    public List<String> texts()
    {
        return List.copyOf(texts);
    }

    /** Fills the rectangle between the two corners (the far edges excluded). */
    public void fill(int x1, int y1, int x2, int y2, int color)
    {
        fillLocal(x1, y1, x2, y2, color);
    }

    /** Clips later drawing to the rectangle (in current pose units) and to any scissor already on. */
    public void enableScissor(int x1, int y1, int x2, int y2)
    {
        int[] area = toWindow(x1, y1, x2, y2);
        int[] outer = clip();
        scissors.push(new int[]{Math.max(area[0], outer[0]), Math.max(area[1], outer[1]),
                Math.max(Math.max(area[0], outer[0]), Math.min(area[2], outer[2])),
                Math.max(Math.max(area[1], outer[1]), Math.min(area[3], outer[3]))});
    }

    /** Removes the innermost scissor. */
    public void disableScissor()
    {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** Draws the text with its top-left at (x, y) and returns the x after it. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow)
    {
        return drawText(FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow)
    {
        return drawText(Font.sequence(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow)
    {
        return drawText(text, x, y, color, dropShadow);
    }

    /** Draws a tooltip box with the lines beside the mouse, kept inside the window. */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY)
    {
        if (lines.isEmpty()) return;
        int boxWidth = 0;
        for (FormattedCharSequence line : lines) boxWidth = Math.max(boxWidth, font.width(line));
        int boxHeight = lines.size() * 10 - 2;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + boxWidth + 4 > width) x = Math.max(4, mouseX - 16 - boxWidth);
        y = Math.max(4, Math.min(y, height - boxHeight - 4));
        fill(x - 3, y - 3, x + boxWidth + 3, y + boxHeight + 3, 0xF0100010);
        fill(x - 3, y - 3, x + boxWidth + 3, y - 2, 0x505000FF);
        fill(x - 3, y + boxHeight + 2, x + boxWidth + 3, y + boxHeight + 3, 0x505000FF);
        fill(x - 3, y - 2, x - 2, y + boxHeight + 2, 0x505000FF);
        fill(x + boxWidth + 2, y - 2, x + boxWidth + 3, y + boxHeight + 2, 0x505000FF);
        for (FormattedCharSequence line : lines)
        {
            drawText(line, x, y, 0xFFFFFFFF, true);
            y += 10;
        }
    }

    private int drawText(FormattedCharSequence text, int x, int y, int color, boolean dropShadow)
    {
        // A colour given without alpha is drawn opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (dropShadow) paintText(text, x + 1, y + 1, color, true);
        int end = paintText(text, x, y, color, false);
        int[] box = toWindow(x, y, end, y + 9);
        int[] clip = clip();
        String plain = text.getString();
        if (!plain.isBlank() && box[0] < clip[2] && box[2] > clip[0] && box[1] < clip[3] && box[3] > clip[1]) texts.add(plain);
        return dropShadow ? end + 1 : end;
    }

    private int paintText(FormattedCharSequence text, int x, int y, int color, boolean shadow)
    {
        int cursor = x;
        for (FormattedCharSequence.Run run : text.runs())
        {
            // A styled colour replaces the red, green and blue but keeps the given alpha.
            int runColor = run.style() != null && run.style().color() != null
                    ? (color & 0xFF000000) | (run.style().color() & 0xFFFFFF) : color;
            if (shadow) runColor = (runColor & 0xFF000000) | ((runColor & 0xFCFCFC) >> 2);
            int advance = Font.advance(run.style());
            int[] points = run.text().codePoints().toArray();
            for (int point : points)
            {
                long glyph = Font.glyph(point);
                paintGlyph(glyph, cursor, y, runColor);
                if (advance == Font.BOLD_CHAR_WIDTH) paintGlyph(glyph, cursor + 1, y, runColor);
                cursor += advance;
            }
        }
        return cursor;
    }

    private void paintGlyph(long glyph, int x, int y, int color)
    {
        for (int row = 0; row < 7; row++)
        {
            int bits = (int) (glyph >>> (8 * (6 - row))) & 0x1F;
            int column = 0;
            while (column < 5)
            {
                if ((bits & (0x10 >> column)) == 0)
                {
                    column++;
                    continue;
                }
                int first = column;
                while (column < 5 && (bits & (0x10 >> column)) != 0) column++;
                fillLocal(x + first, y + row, x + column, y + row + 1, color);
            }
        }
    }

    private void fillLocal(float x1, float y1, float x2, float y2, int color)
    {
        int[] area = toWindow(x1, y1, x2, y2);
        int[] clip = clip();
        int left = Math.max(area[0], clip[0]);
        int top = Math.max(area[1], clip[1]);
        int right = Math.min(area[2], clip[2]);
        int bottom = Math.min(area[3], clip[3]);
        int alpha = color >>> 24;
        if (alpha == 0) return;
        for (int row = top; row < bottom; row++)
        {
            int offset = row * width;
            for (int column = left; column < right; column++) pixels[offset + column] = blend(pixels[offset + column], color, alpha);
        }
    }

    /** The rectangle through the pose, in window pixels as {x1, y1, x2, y2} with x1 <= x2 and y1 <= y2. */
    private int[] toWindow(float x1, float y1, float x2, float y2)
    {
        PoseStack.Pose last = pose.last();
        int ax = Math.round(last.transformX(x1));
        int bx = Math.round(last.transformX(x2));
        int ay = Math.round(last.transformY(y1));
        int by = Math.round(last.transformY(y2));
        return new int[]{Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx), Math.max(ay, by)};
    }

    private int[] clip()
    {
        int[] scissor = scissors.peek();
        if (scissor == null) return new int[]{0, 0, width, height};
        return new int[]{Math.max(0, scissor[0]), Math.max(0, scissor[1]), Math.min(width, scissor[2]), Math.min(height, scissor[3])};
    }

    /** Source-over blending of straight (not premultiplied) ARGB colours. */
    private static int blend(int destination, int source, int sourceAlpha)
    {
        if (sourceAlpha == 255) return source;
        int destinationAlpha = destination >>> 24;
        int keep = destinationAlpha * (255 - sourceAlpha) / 255;
        int outAlpha = sourceAlpha + keep;
        if (outAlpha == 0) return 0;
        int red = (((source >> 16) & 0xFF) * sourceAlpha + ((destination >> 16) & 0xFF) * keep) / outAlpha;
        int green = (((source >> 8) & 0xFF) * sourceAlpha + ((destination >> 8) & 0xFF) * keep) / outAlpha;
        int blue = ((source & 0xFF) * sourceAlpha + (destination & 0xFF) * keep) / outAlpha;
        return (outAlpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
