/*
 * Draws an error image for a failed render: a light background with a reddish border, a centered
 * bold heading, and the wrapped failure message below it. Width and height are clamped to at least
 * one pixel, and font sizes scale with the image width within fixed bounds.
 */
package com.meldavel.map;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Produces a simple error image when map rendering fails.
 */
final class ErrorImage {

    private ErrorImage() {
    }

    /**
     * The body font is w/32 clamped to 9..12 points, so a 256-pixel-wide image gets 9 and a
     * 640-pixel one gets 12. The graphics context is disposed in finally even if drawing throws.
     */
    static BufferedImage create(int width, int height, Throwable error) {
        final int w = Math.max(1, width);
        final int h = Math.max(1, height);
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            g.setColor(new Color(250, 250, 250));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(204, 102, 102));
            g.drawRect(1, 1, w - 3, h - 3);

            // A null error gives Unknown error, so message can be null or blank only when error is
            // non-null, and the class-name fallback always has an error to read.
            String message = error == null ? "Unknown error" : error.getMessage();
            if (message == null || message.trim().isEmpty()) {
                message = error.getClass().getSimpleName();
            }
            final List<String> lines = new ArrayList<String>();
            lines.add("Unable to Render Map");
            lines.add("");
            wrap(message.trim(), 48, lines);

            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(14, w / 28))));
            final FontMetrics fm = g.getFontMetrics();
            int lineHeight = fm.getHeight();
            int totalHeight = lines.size() * lineHeight;
            // The block is centered vertically using the layout font's line height. Its first
            // baseline never sits above ascent plus eight pixels, so a tall block is not clipped
            // at the top.
            int y = Math.max(fm.getAscent() + 8, (h - totalHeight) / 2 + fm.getAscent());

            g.setColor(new Color(102, 34, 34));
            for (int i = 0; i < lines.size(); i++) {
                final String line = lines.get(i);
                // The heading is drawn in a larger bold font with six extra pixels below it. The
                // empty second entry draws nothing; it only adds to totalHeight.
                if (i == 0) {
                    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(11, Math.min(16, w / 24))));
                    final FontMetrics header = g.getFontMetrics();
                    // x is never below 8, so a line wider than the image starts at the left margin
                    // and runs off the right edge.
                    final int x = Math.max(8, (w - header.stringWidth(line)) / 2);
                    g.drawString(line, x, y);
                    y += lineHeight + 6;
                    continue;
                }
                if (i == 1) {
                    continue;
                }
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, Math.min(12, w / 32))));
                final FontMetrics body = g.getFontMetrics();
                final int x = Math.max(8, (w - body.stringWidth(line)) / 2);
                g.drawString(line, x, y);
                y += body.getHeight();
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Splits text into chunks of at most maxChars and moves each break back to the last space only
     * if that space lies past the chunk's midpoint; otherwise a word is split. For a 60-character
     * text with its only space at index 40, the first line is characters 0..39 and the second
     * starts at 41 once the space is skipped.
     */
    private static void wrap(String text, int maxChars, List<String> out) {
        if (text.length() <= maxChars) {
            out.add(text);
            return;
        }
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(text.length(), start + maxChars);
            if (end < text.length()) {
                final int space = text.lastIndexOf(' ', end);
                if (space > start + maxChars / 2) {
                    end = space;
                }
            }
            out.add(text.substring(start, end).trim());
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
    }
}
