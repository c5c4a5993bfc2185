/*
 * Draws a map legend as a rounded translucent box anchored near the top-right of a canvas. The box
 * holds either a title over swatch or circle rows, or a title over a five-colour heat ramp bar.
 * Callers fill a LegendModel through add(), which widens the symbol lane for large circles, then
 * call paint(), which sizes the box from font metrics and that lane before drawing. formatNumber
 * shortens numbers into compact label text.
 */
package com.meldavel.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Compact overlay key for the map canvas, drawn in the top-right corner.
 */
final class MapLegend {

    private static final int MARGIN = 10;
    private static final int PAD = 8;
    private static final int SWATCH = 12;
    private static final int ROW_H = 16;

    private MapLegend() {
    }

    /**
     * Does nothing for a null or row-less model. canvasHeight is not read, since the box is always
     * placed at the top margin. The pen's colour, font, stroke and antialiasing hint are left
     * changed afterwards.
     */
    static void paint(Graphics2D g, int rightX, int canvasHeight, LegendModel m) {
        if (m == null || m.rows.isEmpty()) {
            return;
        }
        Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        Font rowFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        FontMetrics tm = g.getFontMetrics(titleFont);
        FontMetrics rm = g.getFontMetrics(rowFont);

        int titleH = tm.getHeight();
        int contentH = m.rows.size() * ROW_H;
        int contentW = tm.stringWidth(m.title);
        for (LegendRow row : m.rows) {
            contentW = Math.max(contentW, rm.stringWidth(row.label));
        }
        int maxSym = m.maxSymbolPx > 0 ? m.maxSymbolPx : SWATCH;
        // swatch lane matches drawn width even for large point circles
        int labelStart = PAD + maxSym + 6;
        // With maxSym 12 and contentW 80, the box is 8+12+6+80+8 = 114 wide.
        int boxW = PAD + maxSym + 6 + contentW + PAD;
        int boxH = PAD + titleH + 4 + contentH + PAD;

        if (m.rampBar) {
            // ramp bar mode uses a fixed height and a minimum width
            boxH = 2 * PAD + titleH + 4 + 22;
            boxW = Math.max(boxW, 120);
        }

        int x0 = rightX - boxW - MARGIN;
        int y0 = MARGIN;
        // keep the box from running past the left edge on small windows
        if (x0 < MARGIN) {
            x0 = MARGIN;
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(255, 255, 255, 230));
        g.fill(new RoundRectangle2D.Double(x0, y0, boxW, boxH, 6, 6));
        g.setColor(new Color(144, 164, 174));
        g.setStroke(new BasicStroke(1f));
        g.draw(new RoundRectangle2D.Double(x0, y0, boxW, boxH, 6, 6));

        int ty = y0 + PAD + tm.getAscent();
        g.setFont(titleFont);
        g.setColor(new Color(55, 71, 79));
        g.drawString(m.title, x0 + PAD, ty);
        // The next row or bar starts 6px below the title's descent line.
        int ry = ty + tm.getDescent() + 6;

        if (m.rampBar) {
            // draw a horizontal heat ramp bar from 5 colours, low label at the left end, high label right-aligned at the right end
            int barX = x0 + PAD;
            int barY = ry;
            int barW = boxW - PAD * 2;
            int barH = 10;
            List<Color> cols = Symbology.heatRampColors(5);
            for (int i = 0; i < barW; i++) {
                // Each pixel column maps to t in [0,1]. The colour index is round(t*4), so bands
                // change at about a quarter of the width. With barW 100, i=12 gives t≈0.12 and
                // index 0, while i=99 gives index 4.
                float t = barW <= 1 ? 0f : (float) i / (barW - 1);
                Color c = cols.get(Math.min(cols.size() - 1, Math.round(t * (cols.size() - 1))));
                g.setColor(c);
                g.fillRect(barX + i, barY, 1, barH);
            }
            g.setColor(new Color(144, 164, 174));
            g.drawRect(barX, barY, barW, barH);
            g.setFont(rowFont);
            g.setColor(new Color(69, 90, 100));
            String lo = m.rows.isEmpty() ? "—" : m.rows.get(0).label;
            // Ramp mode reads only the first two rows, as low and high labels. With a single row,
            // the right end shows a dash.
            String hi = m.rows.size() < 2 ? "—" : m.rows.get(1).label;
            g.drawString(lo, barX, barY + barH + rm.getAscent() + 2);
            int hiW = rm.stringWidth(hi);
            g.drawString(hi, barX + barW - hiW, barY + barH + rm.getAscent() + 2);
            return;
        }

        // paint one row per legend entry; point rows centre the circle in the swatch lane
        g.setFont(rowFont);
        for (LegendRow row : m.rows) {
            if (row.circle) {
                // A radius of 1 still draws at a 4px diameter.
                double diameter = Math.max(4, row.radius * 2); // diameter = 2 * logical radius
                double cx = x0 + PAD + maxSym / 2.0;
                double cy = ry + ROW_H / 2.0;
                g.setColor(row.fill);
                g.fill(new Ellipse2D.Double(cx - diameter / 2.0, cy - diameter / 2.0, diameter, diameter));
                // A circle with a null stroke falls back to dark grey here.
                g.setColor(row.stroke != null ? row.stroke : new Color(66, 66, 66));
                g.setStroke(new BasicStroke(1f));
                g.draw(new Ellipse2D.Double(cx - diameter / 2.0, cy - diameter / 2.0, diameter, diameter));
            } else {
                // The 12px square is centred in a wider lane. An 18px lane gives a 3px offset.
                int sx = x0 + PAD + (maxSym - SWATCH) / 2;
                int sy = ry + 2;
                g.setColor(row.fill);
                g.fillRect(sx, sy, SWATCH, SWATCH);
                g.setColor(new Color(66, 66, 66));
                g.drawRect(sx, sy, SWATCH, SWATCH);
            }
            g.setColor(new Color(55, 71, 79));
            g.drawString(row.label, x0 + labelStart, ry + rm.getAscent() + 2);
            ry += ROW_H;
        }
    }

    static final class LegendModel {
        String title = "";
        final List<LegendRow> rows = new ArrayList<>();
        boolean rampBar;
        /**
         * Starts at the square size, so circles can only widen the lane, never narrow it.
         */
        int maxSymbolPx = SWATCH;

        void add(LegendRow row) {
            rows.add(row);
            if (row.circle) {
                // Lane width is the diameter rounded up plus 2px. Radius 5 gives 12, so nothing
                // changes, while radius 8 gives 18.
                maxSymbolPx = Math.max(maxSymbolPx, (int) Math.ceil(row.radius * 2) + 2);
            }
        }
    }

    static final class LegendRow {
        final String label;
        final Color fill;
        final Color stroke;
        final boolean circle;
        final double radius;

        LegendRow(String label, Color fill, Color stroke, boolean circle, double radius) {
            // A null label becomes empty and a null fill becomes grey, so paint can measure and
            // draw without null checks. The stroke may stay null.
            this.label = label == null ? "" : label;
            this.fill = fill == null ? Color.GRAY : fill;
            this.stroke = stroke;
            this.circle = circle;
            this.radius = radius;
        }

        static LegendRow swatch(String label, Color fill) {
            return new LegendRow(label, fill, null, false, 0);
        }

        static LegendRow circle(String label, Color fill, Color stroke, double r) {
            return new LegendRow(label, fill, stroke, true, r);
        }
    }

    /**
     * Returns a dash for NaN or infinity. The sign comes from v, so -1500 gives "-1.5k".
     */
    static String formatNumber(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return "—";
        }
        // compact suffix for thousands and millions keeps legend labels short
        double a = Math.abs(v);
        // 999,950 and above round to one decimal of a million, so they take the "M" suffix too.
        if (a >= 999_950) {
            String s = String.format(Locale.US, "%.1f", v / 1_000_000);
            // A trailing ".0" is dropped before the suffix, so 2,000,000 gives "2M" while
            // 1,250,000 gives "1.3M".
            return s.endsWith(".0") ? s.substring(0, s.length() - 2) + "M" : s + "M";
        }
        if (a >= 1_000) {
            String s = String.format(Locale.US, "%.1f", v / 1_000);
            return s.endsWith(".0") ? s.substring(0, s.length() - 2) + "k" : s + "k";
        }
        // Values within 1e-6 of a whole number print as integers, so 42.0 gives "42".
        if (Math.abs(v - Math.round(v)) < 1e-6) {
            return String.valueOf(Math.round(v));
        }
        // Small fractions keep two decimals below 10 and one at or above 10, so 3.14159 gives
        // "3.14" and 12.34 gives "12.3".
        return String.format(Locale.US, a >= 10 ? "%.1f" : "%.2f", v);
    }
}
