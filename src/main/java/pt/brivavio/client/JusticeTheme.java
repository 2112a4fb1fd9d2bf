/*
 * Draws the pixel-art decoration of the justice screens using only filled rectangles on a
 * GuiGraphics: framed backgrounds, panels, parchment, a diamond, a scales emblem and an animated
 * hourglass, plus a text fitter. The colour constants are opaque ARGB values shared with callers.
 * The helpers build on each other, as frame uses border and scales uses diamond. scales scales the
 * pose stack, so its fixed coordinates grow with size.
 */
package pt.brivavio.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class JusticeTheme {
    /**
     * Each value has 0xFF in the alpha byte, so these colours are fully opaque.
     */
    public static final int GOLD = 0xFFD6B56C;
    public static final int LIGHT = 0xFFF1E5C7;
    public static final int MUTED = 0xFFB6B0A0;
    public static final int PAPER = 0xFFE6D6AD;
    public static final int INK = 0xFF332C24;
    public static final int RED = 0xFFC77C70;
    public static final int GREEN = 0xFF9FB99A;

    private JusticeTheme() {
    }

    public static void frame(GuiGraphics graphics, int x, int y, int width, int height) {
        // Layers are drawn back to front: a translucent shadow offset 5 right and 7 down, a dark
        // outer edge, a 1-pixel ring, then the inner field inset by 3. Each later fill covers the
        // inside of the one before.
        graphics.fill(x + 5, y + 7, x + width + 5, y + height + 7, 0x88000000);
        graphics.fill(x, y, x + width, y + height, 0xFF111617);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF807348);
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0xFF252D2C);
        // Draws a brick pattern with mortar lines every 16 pixels and vertical joints every 44
        // pixels, the joints shifting by 22 on alternate rows. For example, rows at offsets 5 and
        // 21 give (currentY - y) / 16 of 0 and 1, so their joints start at x + 5 and x + 27.
        for (int currentY = y + 5; currentY < y + height - 5; currentY += 16) {
            graphics.fill(x + 5, currentY, x + width - 5, currentY + 1, 0xFF1C2423);
            for (int currentX = x + 5 + ((currentY - y) / 16 % 2) * 22; currentX < x + width - 5; currentX += 44) {
                // Math.min clips joints on the last row so they stop at the inner edge y + height
                // - 5.
                graphics.fill(currentX, currentY, currentX + 1, Math.min(currentY + 16, y + height - 5), 0xFF1B2222);
            }
        }
        // Inner outline inset by 6 on each side; border draws nothing when the frame is 12 pixels
        // or less across or high.
        border(graphics, x + 6, y + 6, width - 12, height - 12, 0xFF58625B);
        // Puts a stud at each of the four corners, 9 pixels in from the left and top and 10 from
        // the right and bottom. Each stud is a 5x5 dark square, a 3x3 gold square and a single
        // lighter pixel at its top-left.
        for (int cornerX : new int[]{x + 9, x + width - 10}) for (int cornerY : new int[]{y + 9, y + height - 10}) {
            graphics.fill(cornerX - 2, cornerY - 2, cornerX + 3, cornerY + 3, 0xFF111818);
            graphics.fill(cornerX - 1, cornerY - 1, cornerX + 2, cornerY + 2, GOLD);
            graphics.fill(cornerX - 1, cornerY - 1, cornerX, cornerY, 0xFFFAE3A1);
        }
    }

    /**
     * Draws a 1-pixel outline inside the rectangle as four fills: top and bottom rows span the
     * full width and side columns the full height, so the corners are painted twice.
     */
    public static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        if (width < 1 || height < 1) return;
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Smaller box: a faint shadow offset 2 right and 3 down, a 1-pixel edge, a dark field, a
     * highlight line on the third row, and 2-pixel dots every 8 pixels on the third row from the
     * bottom.
     */
    public static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x + 2, y + 3, x + width + 2, y + height + 3, 0x44000000);
        graphics.fill(x, y, x + width, y + height, 0xFF6B644E);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF1B2423);
        graphics.fill(x + 2, y + 2, x + width - 2, y + 3, 0xFF404C44);
        for (int gem = x + 7; gem < x + width - 5; gem += 8) graphics.fill(gem, y + height - 3, gem + 2, y + height - 2, 0xFF323D36);
    }

    /**
     * Paper box: a faint shadow, a 1-pixel edge, the PAPER field and a darker line on the fourth
     * row. Ruled lines follow every 11 pixels from 9 down, and nail marks every 13 pixels on the
     * top edge and, shifted 4 right, on the bottom edge.
     */
    public static void parchment(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x + 2, y + 3, x + width + 2, y + height + 3, 0x44000000);
        graphics.fill(x, y, x + width, y + height, 0xFFAE9365);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, PAPER);
        graphics.fill(x + 3, y + 3, x + width - 3, y + 4, 0xFFBDA779);
        for (int line = y + 9; line < y + height - 5; line += 11)
            graphics.fill(x + 6, line, x + width - 6, line + 1, 0x127F6948);
        for (int nail = x + 4; nail < x + width - 3; nail += 13) {
            graphics.fill(nail, y, nail + 3, y + 1, 0xFF917B54);
            graphics.fill(nail + 4, y + height - 1, nail + 6, y + height, 0xFF917B54);
        }
    }

    /**
     * Fills row by row, each row's half-width being radius minus its distance from the centre, so
     * radius 3 gives rows 1, 3, 5, 7, 5, 3, 1 pixels wide. Radius 0 draws one pixel and a negative
     * radius draws nothing.
     */
    public static void diamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int span = radius - Math.abs(dy);
            graphics.fill(centerX - span, centerY + dy, centerX + span + 1, centerY + dy + 1, color);
        }
    }

    /**
     * The emblem is drawn in fixed coordinates around the origin, about 23 units wide, and the
     * pose scale multiplies them by size, so size 2 doubles every rectangle. Push and pop keep the
     * transform out of later drawing.
     */
    public static void scales(GuiGraphics graphics, int centerX, int centerY, int size) {
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY, 0.0F);
        graphics.pose().scale(size, size, 1.0F);
        graphics.fill(-1, -10, 2, 11, GOLD);
        graphics.fill(-9, 10, 10, 12, GOLD);
        graphics.fill(-11, -7, 12, -5, GOLD);
        diamond(graphics, 0, -10, 3, GOLD);
        // Each side hangs a chain from the beam at x = ±8 down to a three-row pan that narrows
        // from 11 to 9 to 5 pixels.
        for (int side : new int[]{-1, 1}) {
            int armX = side * 8;
            graphics.fill(armX, -5, armX + 1, 2, 0xFF9B9D88);
            graphics.fill(armX - 5, 2, armX + 6, 3, GOLD);
            graphics.fill(armX - 4, 3, armX + 5, 5, GOLD);
            graphics.fill(armX - 2, 5, armX + 3, 6, GOLD);
        }
        graphics.pose().popPose();
    }

    /**
     * Draws a 25-by-40 hourglass around the point: caps above and below, two side posts, and two
     * 12-row glass triangles narrowing toward the centre. The sand fills 11 rows, split between
     * the two bulbs by progress.
     */
    public static void hourglass(GuiGraphics graphics, int centerX, int centerY, double progress, long millis) {
        graphics.fill(centerX - 12, centerY - 20, centerX + 13, centerY - 16, GOLD);
        graphics.fill(centerX - 12, centerY + 16, centerX + 13, centerY + 20, GOLD);
        for (int side : new int[]{-1, 1}) graphics.fill(centerX + side * 12 - 1, centerY - 16, centerX + side * 12 + 1, centerY + 16, 0xFF8B866E);
        for (int row = 0; row < 12; row++) {
            int half = 11 - row;
            graphics.fill(centerX - half, centerY - 15 + row, centerX + half + 1, centerY - 14 + row, 0xFF536760);
            graphics.fill(centerX - half, centerY + 14 - row, centerX + half + 1, centerY + 15 - row, 0xFF536760);
        }
        // Progress is clamped to 0..1 and sets the rows of lower sand, filled from the bottom up.
        // For example, 0.5 rounds 5.5 to 6 rows below, leaving 5 above; sand rows are one pixel
        // narrower than the glass on each side.
        int filled = (int) Math.round(11.0 * Math.clamp(progress, 0.0, 1.0));
        for (int row = 0; row < filled; row++) {
            int half = 11 - row;
            graphics.fill(centerX - half + 1, centerY + 14 - row, centerX + half, centerY + 15 - row, GOLD);
        }
        // The upper sand keeps the first 11 - filled rows, counted from the wide top row.
        for (int row = 0; row < 11 - filled; row++) {
            int half = 11 - row;
            graphics.fill(centerX - half + 1, centerY - 15 + row, centerX + half, centerY - 14 + row, 0xFFB99C61);
        }
        if (progress < 1.0) {
            // The falling grain moves down one pixel per 90 ms and wraps after 8 steps. It is
            // hidden once progress reaches 1.
            int drop = (int) ((millis / 90L) % 8L);
            graphics.fill(centerX, centerY - 1 + drop, centerX + 1, centerY + 1 + drop, LIGHT);
        }
    }

    /**
     * Returns the bolded text unchanged if it fits. Otherwise it cuts the text, measured as drawn,
     * to leave 9 pixels for the ellipsis, with at least 1 pixel of text. The cut keeps only the
     * bold style.
     */
    public static Component fit(Font font, Component value, int width, boolean bold) {
        Component styled = value.copy().withStyle(style -> style.withBold(bold));
        if (font.width(styled) <= width) return styled;
        // With width 100, the text is cut to at most 91 pixels before the ellipsis; with width 5,
        // 1 pixel of text is still requested.
        return Component.literal(font.substrByWidth(styled, Math.max(1, width - 9)).getString() + "\u2026")
                .withStyle(style -> style.withBold(bold));
    }
}
