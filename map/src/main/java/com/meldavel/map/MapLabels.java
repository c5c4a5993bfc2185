/*
 * Draws text labels for features onto a Graphics2D. For each feature the configured attribute is
 * read and an anchor pixel is taken from the geometry: the centroid for points and areas, or the
 * point halfway along the length for lines. The baseline is shifted from that anchor by the
 * placement name and the user offsets, and the text is drawn, optionally over a halo. With overlap
 * avoidance on, labels are kept first-come in list order, and a label whose box intersects an
 * earlier one is dropped. paint leaves its rendering hints, font and color, and the halo stroke,
 * set on the graphics.
 */
package com.meldavel.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.linearref.LengthIndexedLine;

final class MapLabels {
    /**
     * Pixel gap between the anchor and the text for every placement except "center".
     */
    private static final float POINT_GAP = 4f;

    private MapLabels() {}

    static void paint(Graphics2D g, List<MapFeature> features, MapViewport vp, Symbology.Labels lab) {
        if (lab == null || !lab.enabled || lab.field == null || lab.field.isEmpty()) {
            return;
        }
        if (features == null || features.isEmpty()) {
            return;
        }

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int style = Font.PLAIN;
        if (lab.bold) {
            style |= Font.BOLD;
        }
        if (lab.italic) {
            style |= Font.ITALIC;
        }
        String family = lab.fontFamily != null && !lab.fontFamily.isEmpty() ? lab.fontFamily : Font.SANS_SERIF;
        // A size of zero or less falls back to 10. Font takes an int size, so 9.6 is drawn at 10.
        float size = lab.fontSize > 0 ? lab.fontSize : 10f;
        Font font = new Font(family, style, Math.round(size));
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics(font);
        FontRenderContext frc = g.getFontRenderContext();

        // A null list means no overlap check, so every label is drawn.
        List<Rectangle2D> placed = lab.avoidOverlap ? new ArrayList<>() : null;

        for (MapFeature feature : features) {
            Object raw = feature.attr(lab.field);
            if (raw == null) {
                continue;
            }
            String text = String.valueOf(raw).trim();
            // Skips blank values and values whose text is "null".
            if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
                continue;
            }

            Coordinate anchor = labelAnchorPixel(feature.geometry, vp);
            if (anchor == null) {
                continue;
            }

            float textW = fm.stringWidth(text);
            float textH = fm.getAscent() + fm.getDescent();
            float[] pos = placeBaseline(anchor, textW, textH, fm.getAscent(), lab);
            float x = pos[0];
            float y = pos[1];

            // The box's top is the baseline minus the ascent, so it spans the full ascent plus
            // descent of the drawn text.
            Rectangle2D.Float bounds = new Rectangle2D.Float(x, y - fm.getAscent(), textW, textH);
            if (placed != null) {
                boolean overlap = false;
                for (Rectangle2D existing : placed) {
                    if (existing.intersects(bounds)) {
                        overlap = true;
                        break;
                    }
                }
                if (overlap) {
                    continue;
                }
                placed.add(bounds);
            }

            if (lab.halo && lab.haloWidth > 0) {
                // The halo is drawn first so the text color paints over it.
                drawHalo(g, font, frc, text, x, y, lab.haloColor, lab.haloWidth);
            }
            g.setColor(lab.fontColor != null ? lab.fontColor : Color.BLACK);
            g.drawString(text, x, y);
        }
    }

    /**
     * Strokes the glyph outline at twice the width, so about width pixels show outside each glyph.
     * It then draws eight copies of the text offset in every direction by max(1, width/2) pixels;
     * for width 3 the offset is 1.5.
     */
    private static void drawHalo(Graphics2D g, Font font, FontRenderContext frc, String text,
                                 float x, float y, Color halo, float width) {
        GlyphVector gv = font.createGlyphVector(frc, text);
        Shape outline = gv.getOutline(x, y);
        g.setColor(halo != null ? halo : Color.WHITE);
        g.setStroke(new BasicStroke(width * 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(outline);
        AffineTransform at = g.getTransform();
        try {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) {
                        continue;
                    }
                    g.drawString(text, x + dx * Math.max(1f, width * 0.5f), y + dy * Math.max(1f, width * 0.5f));
                }
            }
        } finally {
            g.setTransform(at);
        }
    }

    /**
     * @return {baselineX, baselineY}
     */
    private static float[] placeBaseline(Coordinate anchor, float textW, float textH, float ascent, Symbology.Labels lab) {
        // With the default "right" placement, cx=100, cy=50, ascent 10 and textH 13 give x=104 and
        // y=50+5-1.5=53.5, centering the text vertically on the anchor. Unrecognized placement
        // names fall back to "right".
        float cx = (float) anchor.x;
        float cy = (float) anchor.y;
        String placement = lab.placement != null ? lab.placement : "right";
        float x;
        float y;
        switch (placement) {
            case "center" -> {
                x = cx - textW / 2f;
                y = cy + ascent / 2f - (textH - ascent) / 2f;
            }
            case "above" -> {
                x = cx - textW / 2f;
                y = cy - POINT_GAP;
            }
            case "below" -> {
                x = cx - textW / 2f;
                y = cy + ascent + POINT_GAP;
            }
            case "left" -> {
                x = cx - textW - POINT_GAP;
                y = cy + ascent / 2f - (textH - ascent) / 2f;
            }
            case "upperLeft" -> {
                x = cx - textW - POINT_GAP;
                y = cy - POINT_GAP;
            }
            case "upperRight" -> {
                x = cx + POINT_GAP;
                y = cy - POINT_GAP;
            }
            case "lowerLeft" -> {
                x = cx - textW - POINT_GAP;
                y = cy + ascent + POINT_GAP;
            }
            case "lowerRight" -> {
                x = cx + POINT_GAP;
                y = cy + ascent + POINT_GAP;
            }
            default -> {
                x = cx + POINT_GAP;
                y = cy + ascent / 2f - (textH - ascent) / 2f;
            }
        }
        // User offsets are applied after the placement, so they shift every placement the same
        // way.
        return new float[]{x + lab.offsetX, y + lab.offsetY};
    }

    /**
     * Polygons and any other non-point, non-line types use the centroid.
     */
    static Coordinate labelAnchorPixel(Geometry geometry, MapViewport vp) {
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        if (geometry instanceof Point || geometry instanceof MultiPoint) {
            return centroidPixel(geometry, vp);
        }
        if (geometry instanceof LineString || geometry instanceof MultiLineString) {
            return lineMidpointPixel(geometry, vp);
        }
        return centroidPixel(geometry, vp);
    }

    private static Coordinate centroidPixel(Geometry geometry, MapViewport vp) {
        Coordinate c;
        try {
            // If the centroid cannot be computed, the geometry's first coordinate is used instead.
            c = geometry.getCentroid().getCoordinate();
        } catch (Exception ignored) {
            c = geometry.getCoordinate();
        }
        if (c == null) {
            return null;
        }
        return vp.toPixel(c);
    }

    private static Coordinate lineMidpointPixel(Geometry geometry, MapViewport vp) {
        try {
            // For a line of length 10 this extracts the point 5 units along. A MultiLineString is
            // measured across its parts in order. A zero-length line, or any failure here, falls
            // back to the centroid.
            LengthIndexedLine ili = new LengthIndexedLine(geometry);
            double len = geometry.getLength();
            if (len > 0) {
                Coordinate mid = ili.extractPoint(len / 2.0);
                if (mid != null) {
                    return vp.toPixel(mid);
                }
            }
        } catch (Exception ignored) {}
        return centroidPixel(geometry, vp);
    }
}
