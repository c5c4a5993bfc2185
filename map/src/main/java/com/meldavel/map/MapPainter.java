/*
 * Renders a list of map features into a BufferedImage in a fixed order: background fill, basemap
 * tiles, then features, optional labels and an optional legend, timing each stage in milliseconds.
 * Before drawing, a StyleResolver is built once from the features and the symbology. It
 * precomputes category colours, class breaks, ramp colours and value extents, and both the
 * per-feature draw and the legend only read from it. Lines and polygons reach pixels through an
 * AffineTransform made from the viewport offset and scale with the y axis flipped. Points and
 * centroids go through the viewport's toPixel instead. The heatmap renderer replaces the
 * per-feature loop with a density overlay written straight into the image pixels.
 */
package com.meldavel.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.geometry.jts.LiteShape;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Stateless Graphics2D rendering worker.
 *
 * <p>The painter builds a {@link StyleResolver} from the feature layer plus an explicit
 * {@link Symbology} model, then paints features, labels and legend in that order.
 */
final class MapPainter {

    /**
     * Grey fill used for categorized features whose key is null or has no mapped colour, and for
     * the placeholder row of an empty legend.
     */
    private static final Color FALLBACK_OTHER = new Color(0x9E9E9E);

    /** A small ramp used by GRADUATED even when symbol size is otherwise fixed. */
    private static final double[] GRAD_RADII = { 4, 6, 8, 11, 14 };

    /** Minimum / maximum radius used by PROPORTIONAL. */
    private static final double PROP_MIN_R = 4, PROP_MAX_R = 24;

    /** Heat blob extent in pixels is HEAT_RADIUS + HEAT_BLUR. */
    private static final int HEAT_RADIUS = 10;
    /**
     * With both terms the blob radius is 25 pixels, and the Gaussian sigma in paintHeatmap comes
     * out as 25 / 2.5 = 10.
     */
    private static final int HEAT_BLUR = 15;

    private MapPainter() {}

    /** Stage timings in milliseconds for perf diagnostics; zero means the stage did not run. */
    static final class PaintTimings {
        /**
         * Each field is a whole-millisecond difference of System.nanoTime, truncated, so a stage
         * that ran in under 1 ms also reads 0.
         */
        long basemapMs;
        long featureRenderMs;
        long labelRenderMs;
        long legendRenderMs;
        /**
         * Covers building the affine transform and the StyleResolver together, not the transform
         * alone.
         */
        long coordTransformMs;
    }

    /**
     * Convenience overload with no basemap style or CRS; both go to BasemapTiles as null and the
     * timings are discarded.
     */
    static void paint(BufferedImage img, final List<MapFeature> feats,
                      final MapViewport vp, final Symbology sym) {
        paint(img, feats, vp, sym, null, null);
    }

    /**
     * Same as paintTimed but drops the returned timings.
     */
    static void paint(BufferedImage img, final List<MapFeature> feats,
                      final MapViewport vp, final Symbology sym,
                      final String baseStyle, final String crs) {
        paintTimed(img, feats, vp, sym, baseStyle, crs);
    }

    /**
     * Returns the per-stage timings. Features, labels and legend are skipped when the list is null
     * or empty, and a null symbology falls back to Symbology.defaults().
     */
    static PaintTimings paintTimed(BufferedImage img, final List<MapFeature> feats,
                      final MapViewport vp, final Symbology sym,
                      final String baseStyle, final String crs) {
        final PaintTimings timings = new PaintTimings();
        final Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(MapStyle.BACKGROUND);
            // Covers the whole image so nothing from a previous paint into the same buffer shows
            // through.
            g.fillRect(0, 0, img.getWidth(), img.getHeight());

            // Basemap tiles are drawn first, beneath every other layer.
            long t = System.nanoTime();
            BasemapTiles.paint(g, vp, baseStyle, crs);
            timings.basemapMs = (System.nanoTime() - t) / 1_000_000L;

            // The basemap is still drawn for an empty map; the remaining timing fields stay zero.
            if (feats == null || feats.isEmpty()) return timings;
            final Symbology s = (sym != null) ? sym : Symbology.defaults();
            t = System.nanoTime();
            final AffineTransform t2d = new AffineTransform();
            // Translate then scale maps world (x, y) to pixel (offsetX + x*scaleX, offsetY -
            // y*scaleY), flipping y because image rows grow downward. Example: offset (100, 400),
            // scales 2, world (10, 50) gives pixel (120, 300).
            t2d.translate(vp.offsetX, vp.offsetY);
            t2d.scale(vp.scaleX, -vp.scaleY);

            final StyleResolver resolver = StyleResolver.build(feats, s);
            timings.coordTransformMs = (System.nanoTime() - t) / 1_000_000L;

            // HEATMAP is a full-extent kernel-density overlay rather than a
            // per-feature styled marker, so bypass the normal vector loop.
            t = System.nanoTime();
            if (s.renderer == Symbology.Renderer.HEATMAP) {
                // Works on img directly through getRGB/setRGB, not through g, so it composites
                // over the basemap already drawn.
                paintHeatmap(img, feats, vp, resolver);
            } else {
                for (final MapFeature f : feats) {
                    // Features are drawn in list order, so later features paint over earlier ones.
                    drawFeature(g, f, t2d, vp, resolver);
                }
            }
            timings.featureRenderMs = (System.nanoTime() - t) / 1_000_000L;

            // Labels go above feature fills/strokes but below the legend card.
            if (s.labels != null && s.labels.enabled) {
                t = System.nanoTime();
                // Labels are drawn for every renderer, including the heatmap.
                MapLabels.paint(g, feats, vp, s.labels);
                timings.labelRenderMs = (System.nanoTime() - t) / 1_000_000L;
            }

            // Legend is painted last so it sits on top of everything else.
            if (s.showLegend && s.isThematic()) {
                t = System.nanoTime();
                // buildLegend returns null for renderers it has no legend for; the timing is still
                // recorded even when nothing is drawn.
                final MapLegend.LegendModel model = resolver.buildLegend();
                if (model != null && !model.rows.isEmpty()) {
                    MapLegend.paint(g, img.getWidth(), img.getHeight(), model);
                }
                timings.legendRenderMs = (System.nanoTime() - t) / 1_000_000L;
            }
            return timings;
        } finally {
            // Releases the graphics context on every exit path, including the early return.
            g.dispose();
        }
    }

    /**
     * Kernel-density "heat" overlay. Each projected feature centroid contributes a Gaussian
     * blob of fixed pixel radius; contributions are summed into a float density grid at
     * viewport resolution, normalised by the densest pixel, mapped through the heat ramp, and
     * alpha-blended straight onto the existing basemap + vector image so the map underneath
     * remains visible. The value field only controls blob
     * {@linkplain StyleResolver#heatmapWeight(MapFeature) weight}.
     */
    private static void paintHeatmap(BufferedImage img, List<MapFeature> feats,
                                     MapViewport vp, StyleResolver resolver) {
        // One float per pixel in row-major order (index = y * w + x), so memory grows with the
        // full image area.
        final int w = img.getWidth(), h = img.getHeight();
        final float[] grid = new float[w * h];
        float max = 0f;
        final int radius = HEAT_RADIUS + HEAT_BLUR;
        // Gaussian falloff width; with radius 25 this is 10.0.
        final double sigma = Math.max(1.0, radius / 2.5);
        for (final MapFeature f : feats) {
            final Coordinate c = centroidPixel(f.geometry, vp);
            if (c == null) continue;
            // The centre may lie off-image; the clamped window below then becomes empty and
            // contributes nothing. Example: cx = -40 with radius 25 gives x0 = 0 and x1 = -15, so
            // the loop never runs.
            final int cx = (int) Math.round(c.x), cy = (int) Math.round(c.y);
            final float weight = resolver.heatmapWeight(f);
            if (weight <= 0f) continue;
            // Rasterise a bounded window around the blob centre rather than multiplying the
            // whole canvas for every feature.
            final int x0 = Math.max(0, cx - radius), x1 = Math.min(w - 1, cx + radius);
            final int y0 = Math.max(0, cy - radius), y1 = Math.min(h - 1, cy + radius);
            for (int py = y0; py <= y1; py++) {
                for (int px = x0; px <= x1; px++) {
                    final double dx = px - cx, dy = py - cy;
                    final double d2 = dx * dx + dy * dy;
                    // Cuts the square window to a disc; at the rim d2 = 625 and the factor is
                    // exp(-625/200), about 0.044 of the weight.
                    if (d2 > radius * radius) continue;
                    final float add = (float) (weight
                            * Math.exp(-d2 / (2.0 * sigma * sigma)));
                    final int idx = py * w + px;
                    grid[idx] += add;
                    // The running maximum is the normaliser used below, so the densest pixel maps
                    // to 1.
                    if (grid[idx] > max) max = grid[idx];
                }
            }
        }
        // No positive contribution landed on the canvas, so the image is left untouched.
        if (max <= 0f) return; // nothing projected in view

        // Normalise, skip near-zero density, then map density -> ramp colour, alpha
        // scaled by density with a floor so even the coolest drawn pixel stays faintly visible.
        final List<Color> ramp = Symbology.heatRampColors(8);
        for (int i = 0; i < grid.length; i++) {
            final float n = grid[i] / max;
            // Pixels at 2% of peak or less are left as they are, so the faint outer tail does not
            // tint the whole window.
            if (n <= 0.02f) continue;
            final float d = Math.min(1f, n);
            // Picks one of the 8 ramp colours by rounding d * 7; for example d = 0.5 gives index
            // 4.
            final Color col = ramp.get(Math.min(ramp.size() - 1,
                    Math.round(d * (ramp.size() - 1))));
            // Alpha rises linearly as 40 + 180*d and is clamped to 30..220; for example d = 0.5
            // gives 130, and d = 1 gives 220 so the map below never vanishes fully.
            final int a = Math.max(30, Math.min(220, Math.round(40 + d * 180)));
            final int x = i % w, y = i / w;
            // Straight-over compositing onto whatever is already painted at this pixel.
            final int dst = img.getRGB(x, y);
            // Packs alpha and ramp colour into an ARGB int and writes the blended result pixel by
            // pixel.
            img.setRGB(x, y, blendOver(dst, (a << 24)
                    | (col.getRed() << 16) | (col.getGreen() << 8) | col.getBlue()));
        }
    }

    /** Porter-Duff source-over of {@code src} (with its alpha) on top of {@code dst}. */
    private static int blendOver(int dst, int src) {
        // Fully transparent and fully opaque sources are returned directly without arithmetic.
        final int sa = (src >>> 24) & 0xFF;
        if (sa == 0) return dst;
        if (sa == 255) return src;
        final int sr = (src >>> 16) & 0xFF, sg = (src >>> 8) & 0xFF, sb = src & 0xFF;
        final int dr = (dst >>> 16) & 0xFF, dg = (dst >>> 8) & 0xFF, db = dst & 0xFF;
        final int ia = 255 - sa;
        // The output alpha is always 255 whatever dst alpha was, and each channel is truncated by
        // integer division. Example: red 255 at alpha 128 over black gives (255*128 + 0*127) / 255
        // = 128.
        return (0xFF << 24)
                | (((sr * sa + dr * ia) / 255) << 16)
                | (((sg * sa + dg * ia) / 255) << 8)
                | ((sb * sa + db * ia) / 255);
    }

    /** Representative pixel coordinate for a feature (centroid), or null if unprojectable. */
    private static Coordinate centroidPixel(Geometry g, MapViewport vp) {
        // Null or empty geometry has no representative point.
        if (g == null || g.isEmpty()) return null;
        Coordinate world;
        // If the centroid cannot be computed, the geometry's first coordinate is used instead.
        try { world = g.getCentroid().getCoordinate(); } catch (Exception ignored) { world = g.getCoordinate(); }
        if (world == null) return null;
        return vp.toPixel(world);
    }

    // ------------------------------------------------------------------
    // single-feature draw (reads pre-resolved styling, no per-feature classification)
    // ------------------------------------------------------------------
    private static void drawFeature(Graphics2D g, MapFeature f, AffineTransform t2d,
                                    MapViewport vp, StyleResolver resolver) {
        final Geometry geom = f.geometry;
        // Null or empty geometries are not drawn.
        if (geom == null || geom.isEmpty()) return;
        final ResolvedStyle style = resolver.styleFor(f);

        // Under PROPORTIONAL every geometry type, including lines and polygons, is drawn as one
        // circle at its centroid.
        if (resolver.sym.renderer == Symbology.Renderer.PROPORTIONAL) {
            final Coordinate c = centroidPixel(geom, vp);
            if (c != null) drawPointAt(g, c, style);
            return;
        }

        // Points use the viewport's toPixel rather than t2d; lines and polygons use t2d.
        if (geom instanceof Point) {
            drawPoint(g, (Point) geom, vp, style);
        } else if (geom instanceof MultiPoint) {
            final MultiPoint mp = (MultiPoint) geom;
            for (int i = 0; i < mp.getNumGeometries(); i++) {
                drawPoint(g, (Point) mp.getGeometryN(i), vp, style);
            }
        } else if (geom instanceof LineString || geom instanceof MultiLineString) {
            final LiteShape shape = new LiteShape(geom, t2d, false);
            g.setColor(style.stroke);
            // Widths below 0.5 are raised to 0.5, so lines are always stroked even when
            // outlineWidth is zero.
            g.setStroke(new BasicStroke(Math.max(0.5f, style.strokeWidth)));
            g.draw(shape);
        } else if (geom instanceof Polygon || geom instanceof MultiPolygon) {
            // Fill first, then stroke, so the outline stays visible on top. Geometry types matched
            // by none of these branches are not drawn.
            final LiteShape shape = new LiteShape(geom, t2d, false);
            g.setColor(style.fill);
            g.fill(shape);
            g.setColor(style.stroke);
            g.setStroke(new BasicStroke(Math.max(0.5f, style.strokeWidth)));
            g.draw(shape);
        }
    }

    private static void drawPoint(Graphics2D g, Point p, MapViewport vp, ResolvedStyle style) {
        drawPointAt(g, vp.toPixel(p.getCoordinate()), style);
    }

    private static void drawPointAt(Graphics2D g, Coordinate pix, ResolvedStyle style) {
        if (pix == null) return;
        // The ellipse's bounding box starts one radius up and left of the centre, so the circle is
        // centred on the pixel.
        final double r = style.pointDiameter / 2.0;
        final double cx = pix.x - r, cy = pix.y - r;
        g.setColor(style.fill);
        g.fill(new Ellipse2D.Double(cx, cy, r * 2, r * 2));
        // Markers get an outline only when strokeWidth is positive, unlike lines and polygons,
        // which are always stroked.
        if (style.strokeWidth > 0f) {
            g.setColor(style.stroke);
            g.setStroke(new BasicStroke(Math.max(0.5f, style.strokeWidth)));
            g.draw(new Ellipse2D.Double(cx, cy, r * 2, r * 2));
        }
    }

    // ------------------------------------------------------------------
    // style resolver
    // ------------------------------------------------------------------

    /** Final per-feature styling decision. */
    private static final class ResolvedStyle {
        final Color fill;
        final Color stroke;
        final float strokeWidth;
        /**
         * Diameter in pixels; only point markers and proportional circles read it.
         */
        final double pointDiameter;
        ResolvedStyle(Color fill, Color stroke, float strokeWidth, double pointDiameter) {
            this.fill = fill;
            this.stroke = stroke;
            this.strokeWidth = strokeWidth;
            this.pointDiameter = pointDiameter;
        }
    }

    /**
     * Precomputed style state for the current feature snapshot + symbology model.
     * Built once per render so the draw loop only asks for a resolved style instead of
     * re-scanning attributes or rebuilding class ramps for every feature.
     */
    private static final class StyleResolver {
        final Symbology sym;
        /**
         * Insertion-ordered, so legend rows follow the category order or the sorted distinct
         * values.
         */
        final Map<String, Color> categoryFills;
        /**
         * Filled only from explicit categories that carry an outline; all other features keep the
         * single outline.
         */
        final Map<String, Color> categoryOutlines;
        final Map<String, String> categoryLabels;
        /**
         * Class upper bounds; empty unless the renderer is GRADUATED or CHOROPLETH.
         */
        final List<Double> breaks;
        final List<Color> classColors;
        /**
         * NaN when the renderer collects no values or no feature has a numeric value for the
         * field.
         */
        final double valueMin, valueMax;
        /**
         * True when point or multipoint geometries are at least as many as the others; it switches
         * legend rows to circles.
         */
        final boolean pointDominant;

        private StyleResolver(Symbology sym,
                              Map<String, Color> categoryFills,
                              Map<String, Color> categoryOutlines,
                              Map<String, String> categoryLabels,
                              List<Double> breaks,
                              List<Color> classColors,
                              double valueMin,
                              double valueMax,
                              boolean pointDominant) {
            this.sym = sym;
            this.categoryFills = categoryFills;
            this.categoryOutlines = categoryOutlines;
            this.categoryLabels = categoryLabels;
            this.breaks = breaks;
            this.classColors = classColors;
            this.valueMin = valueMin;
            this.valueMax = valueMax;
            this.pointDominant = pointDominant;
        }

        /**
         * Fills only the fields used by the chosen renderer; the rest stay empty maps, empty lists
         * or NaN.
         */
        static StyleResolver build(List<MapFeature> feats, Symbology sym) {
            final Map<String, Color> catFill = new LinkedHashMap<>();
            final Map<String, Color> catStroke = new LinkedHashMap<>();
            final Map<String, String> catLabel = new LinkedHashMap<>();
            List<Double> breaks = Collections.emptyList();
            List<Color> classColors = Collections.emptyList();
            double valueMin = Double.NaN;
            double valueMax = Double.NaN;
            final boolean pointDominant = dominantIsPoint(feats);

            if (sym.renderer == Symbology.Renderer.CATEGORIZED) {
                // Explicit categories take priority; the attribute scan runs only when none are
                // given and a field is set.
                if (!sym.categories.isEmpty()) {
                    for (final Symbology.Category category : sym.categories) {
                        final Color fill = (category.fill != null) ? category.fill : FALLBACK_OTHER;
                        // A repeated category value overwrites its colour and label but keeps its
                        // first position in the map; an earlier outline survives a later null one.
                        catFill.put(category.value, fill);
                        if (category.outline != null) catStroke.put(category.value, category.outline);
                        catLabel.put(category.value,
                                (category.label != null && !category.label.isEmpty())
                                        ? category.label : category.value);
                    }
                } else if (sym.field != null && !sym.field.isEmpty()) {
                    final List<String> distinct = new ArrayList<>();
                    for (final MapFeature f : feats) {
                        final Object v = f.attr(sym.field);
                        if (v == null) continue;
                        // Values are compared as strings, and features with a null attribute get
                        // no category.
                        final String key = String.valueOf(v);
                        if (!distinct.contains(key)) distinct.add(key);
                    }
                    // Lexical sort, so for example "10" comes before "9".
                    Collections.sort(distinct);
                    // At least two colours are requested even when only one distinct value exists.
                    final List<Color> ramp = sym.rampColors(Math.max(distinct.size(), 2));
                    for (int i = 0; i < distinct.size(); i++) {
                        catFill.put(distinct.get(i), ramp.get(Math.min(i, ramp.size() - 1)));
                        // An empty-string value is labelled "(empty)" so its legend row is not
                        // blank.
                        catLabel.put(distinct.get(i), distinct.get(i).isEmpty() ? "(empty)" : distinct.get(i));
                    }
                }
            } else if (sym.renderer == Symbology.Renderer.GRADUATED
                    || sym.renderer == Symbology.Renderer.CHOROPLETH) {
                // The list comes back sorted, so the first and last elements are the minimum and
                // maximum.
                final List<Double> values = collectNumeric(feats, sym.field);
                if (!values.isEmpty()) {
                    valueMin = values.get(0);
                    valueMax = values.get(values.size() - 1);
                }
                breaks = Classification.computeBreaks(values, sym.classification, sym.classes);
                // Asks for at least sym.classes colours even if fewer breaks come back.
                classColors = sym.rampColors(Math.max(breaks.size(), sym.classes));
            } else if (sym.renderer == Symbology.Renderer.PROPORTIONAL
                    || sym.renderer == Symbology.Renderer.HEATMAP) {
                final List<Double> values = collectNumeric(feats, sym.field);
                if (!values.isEmpty()) {
                    valueMin = values.get(0);
                    valueMax = values.get(values.size() - 1);
                    // Equal extremes widen the span by 1, avoiding division by zero in weights and
                    // sizes; every feature then maps to the lowest weight and size.
                    if (valueMin == valueMax) valueMax = valueMin + 1.0;
                }
            }

            return new StyleResolver(sym, catFill, catStroke, catLabel, breaks, classColors,
                    valueMin, valueMax, pointDominant);
        }

        /**
         * Returns the parseable numeric values in ascending order; a null or empty field yields an
         * empty list.
         */
        private static List<Double> collectNumeric(List<MapFeature> feats, String field) {
            final List<Double> values = new ArrayList<>();
            if (field == null || field.isEmpty()) return values;
            for (final MapFeature f : feats) {
                final Double d = toDouble(f.attr(field));
                if (d != null) values.add(d);
            }
            Collections.sort(values);
            return values;
        }

        private static boolean dominantIsPoint(List<MapFeature> feats) {
            int pointLike = 0, nonPoint = 0;
            for (final MapFeature f : feats) {
                // Features without geometry are left out of both counts.
                if (f.geometry == null) continue;
                if (isPointish(f.geometry)) pointLike++; else nonPoint++;
            }
            // Ties, including an empty list, count as point-dominant.
            return pointLike >= nonPoint;
        }

        /**
         * Density contribution for the heat overlay. Driven by the value {@code field} (min->max
         * normalised to 0..1 so hotter = denser) when one is configured and resolves; otherwise
         * every feature contributes full weight 1.
         */
        float heatmapWeight(MapFeature f) {
            // Full weight for every feature when no field is set or no feature had a numeric
            // value.
            if (sym.field == null || sym.field.isEmpty() || Double.isNaN(valueMin)) return 1f;
            final Double v = toDouble(f.attr(sym.field));
            // A feature without a parseable value gets a middle weight of 0.5.
            if (v == null) return 0.5f;
            // Example: min 10, max 30, value 25 gives weight 0.75; results are clamped to 0.1..1,
            // so the minimum value, and data whose values are all equal, still shows.
            return (float) Math.max(0.1, Math.min(1.0, (v - valueMin) / (valueMax - valueMin)));
        }

        ResolvedStyle styleFor(MapFeature f) {
            // Starts from the single-symbol style; each renderer case overrides only what it
            // controls, and HEATMAP and other renderers keep it unchanged.
            Color fill = sym.withOpacity(sym.single.fill);
            Color stroke = sym.single.outline;
            float strokeWidth = sym.single.outlineWidth;
            double pointDiameter = MapStyle.POINT_DIAMETER; // default marker diameter in pixels

            switch (sym.renderer) {
                case CATEGORIZED: {
                    final Object v = f.attr(sym.field);
                    final String key = (v == null) ? null : String.valueOf(v);
                    // A null attribute or a value not in categoryFills falls back to grey.
                    final Color mapped = (key == null) ? FALLBACK_OTHER : categoryFills.get(key);
                    fill = sym.withOpacity((mapped != null) ? mapped : FALLBACK_OTHER);
                    if (key != null && categoryOutlines.containsKey(key)) {
                        stroke = categoryOutlines.get(key);
                    }
                    break;
                }
                case GRADUATED: {
                    final Double d = toDouble(f.attr(sym.field));
                    // A missing or non-numeric value goes into class 0, the first colour.
                    final int cls = (d == null) ? 0 : Classification.classIndex(d, breaks);
                    final Color ramp = classColors.isEmpty() ? sym.single.fill
                            : classColors.get(Math.min(cls, classColors.size() - 1));
                    fill = sym.withOpacity(ramp);
                    // Set for every geometry, but only point markers use the diameter.
                    pointDiameter = graduatedDiameter(cls, classColors.size());
                    break;
                }
                case CHOROPLETH: {
                    // Points keep the single fill under CHOROPLETH; only non-point geometries are
                    // classed.
                    if (isPointish(f.geometry)) {
                        fill = sym.withOpacity(sym.single.fill);
                        break;
                    }
                    final Double d = toDouble(f.attr(sym.field));
                    final int cls = (d == null) ? 0 : Classification.classIndex(d, breaks);
                    final Color ramp = classColors.isEmpty() ? sym.single.fill
                            : classColors.get(Math.min(cls, classColors.size() - 1));
                    fill = sym.withOpacity(ramp);
                    break;
                }
                case PROPORTIONAL: {
                    final Double d = toDouble(f.attr(sym.field));
                    // A missing value sits mid-scale. Example: min 0, max 100, value 25 gives t =
                    // 0.25, radius 4 + 0.25*20 = 9 and diameter 18; a missing value gives radius
                    // 14 and diameter 28.
                    final double t = (d == null || Double.isNaN(valueMin) || valueMax <= valueMin)
                            ? 0.5
                            : Math.max(0.0, Math.min(1.0, (d - valueMin) / (valueMax - valueMin)));
                    pointDiameter = (PROP_MIN_R + t * (PROP_MAX_R - PROP_MIN_R)) * 2.0;
                    fill = sym.withOpacity(sym.single.fill);
                    break;
                }
                default:
                    break;
            }

            return new ResolvedStyle(fill, stroke, strokeWidth, pointDiameter);
        }

        MapLegend.LegendModel buildLegend() {
            final MapLegend.LegendModel model = new MapLegend.LegendModel();
            // Uses the field name as the title, or the lowercase renderer name when no field is
            // set.
            model.title = (sym.field != null && !sym.field.isEmpty())
                    ? sym.field : sym.renderer.name().toLowerCase();
            switch (sym.renderer) {
                case CATEGORIZED:
                    if (categoryFills.isEmpty()) {
                        model.add(MapLegend.LegendRow.swatch("No categories defined", FALLBACK_OTHER));
                        break;
                    }
                    for (final Map.Entry<String, Color> entry : categoryFills.entrySet()) {
                        final String lbl = categoryLabels.containsKey(entry.getKey())
                                ? categoryLabels.get(entry.getKey()) : entry.getKey();
                        final Color fill = entry.getValue();
                        if (pointDominant) {
                            // Category circles share the single outline colour and a fixed radius
                            // of 6.
                            model.add(MapLegend.LegendRow.circle(lbl, fill, sym.single.outline, 6.0));
                        } else {
                            model.add(MapLegend.LegendRow.swatch(lbl, fill));
                        }
                    }
                    break;
                case GRADUATED:
                case CHOROPLETH:
                    if (breaks.isEmpty()) {
                        model.add(MapLegend.LegendRow.swatch("No classes", FALLBACK_OTHER));
                        break;
                    }
                    // Each row runs from the previous upper bound to this one. Example: valueMin 0
                    // and breaks [10, 20] give rows 0 to 10 and 10 to 20; with no values the first
                    // row reads as at most its bound.
                    Double prev = Double.isNaN(valueMin) ? null : valueMin;
                    for (int i = 0; i < breaks.size(); i++) {
                        final double upper = breaks.get(i);
                        final Color fill = classColors.isEmpty() ? sym.single.fill
                                : classColors.get(Math.min(i, classColors.size() - 1));
                        final String lbl = (prev == null)
                                ? ("\u2264 " + MapLegend.formatNumber(upper))
                                : (MapLegend.formatNumber(prev) + " \u2013 "
                                        + MapLegend.formatNumber(upper));
                        if (sym.renderer == Symbology.Renderer.GRADUATED && pointDominant) {
                            // graduatedDiameter returns a diameter, so halving gives the radius the
                            // legend row takes.
                            final double radius = graduatedDiameter(i, classColors.size()) / 2.0;
                            model.add(MapLegend.LegendRow.circle(lbl, fill, sym.single.outline, radius));
                        } else {
                            model.add(MapLegend.LegendRow.swatch(lbl, fill));
                        }
                        prev = upper;
                    }
                    break;
                case PROPORTIONAL: {
                    final Color fill = sym.withOpacity(sym.single.fill);
                    final Color stroke = sym.single.outline;
                    // When build widened equal extremes, valueMax here is min + 1, so the legend
                    // shows that widened value.
                    final double mid = (Double.isNaN(valueMin) || Double.isNaN(valueMax))
                            ? Double.NaN : (valueMin + valueMax) / 2.0;
                    // The three sample circles use fixed radii 6, 12 and 18, not the diameters
                    // computed in styleFor.
                    model.add(MapLegend.LegendRow.circle(
                            Double.isNaN(valueMin) ? "\u2014" : MapLegend.formatNumber(valueMin),
                            fill, stroke, 6.0));
                    model.add(MapLegend.LegendRow.circle(
                            Double.isNaN(mid) ? "\u2014" : MapLegend.formatNumber(mid),
                            fill, stroke, 12.0));
                    model.add(MapLegend.LegendRow.circle(
                            Double.isNaN(valueMax) ? "\u2014" : MapLegend.formatNumber(valueMax),
                            fill, stroke, 18.0));
                    break;
                }
                case HEATMAP:
                    // A continuous ramp bar labelled with the min and max values.
                    model.rampBar = true;
                    model.add(MapLegend.LegendRow.swatch(
                            Double.isNaN(valueMin) ? "\u2014" : MapLegend.formatNumber(valueMin),
                            Color.BLUE));
                    model.add(MapLegend.LegendRow.swatch(
                            Double.isNaN(valueMax) ? "\u2014" : MapLegend.formatNumber(valueMax),
                            Color.RED));
                    break;
                default:
                    // Renderers with no legend return null; paintTimed checks for it before
                    // painting.
                    return null;
            }
            return model;
        }

        private static boolean isPointish(Geometry g) {
            return (g instanceof Point) || (g instanceof MultiPoint);
        }

        /**
         * Map a class index to a point diameter by interpolating across the fixed radius
         * palette so graduated symbols fan out smoothly even when the user changes
         * {@code classes}.
         */
        private static double graduatedDiameter(int classIndex, int classCount) {
            // The class count is clamped to 2..5, and a non-positive count is treated as 5;
            // indexes past the clamp all get the largest size.
            final int count = Math.max(2, Math.min(GRAD_RADII.length, classCount > 0 ? classCount : GRAD_RADII.length));
            final int safeIndex = Math.max(0, Math.min(count - 1, classIndex));
            final double pos = (count == 1) ? 0.0 : (double) safeIndex / (count - 1);
            // Spreads the classes evenly across the 5 radii and interpolates between neighbours.
            // Example: 4 classes, index 1 gives pos 1/3, mapped 1.333 and radius 6 + 2*0.333 =
            // 6.67, so diameter 13.33; 3 classes, index 2 gives mapped 4 and diameter 28.
            final double mapped = pos * (GRAD_RADII.length - 1);
            final int lo = (int) Math.floor(mapped);
            final int hi = Math.min(GRAD_RADII.length - 1, lo + 1);
            if (lo == hi) return GRAD_RADII[lo] * 2.0;
            final double frac = mapped - lo;
            final double radius = GRAD_RADII[lo] + ((GRAD_RADII[hi] - GRAD_RADII[lo]) * frac);
            return radius * 2.0;
        }

        private static Double toDouble(Object v) {
            if (v == null) return null;
            if (v instanceof Number) return ((Number) v).doubleValue();
            // Non-number values are parsed from their trimmed string form; anything unparseable
            // counts as missing.
            try { return Double.valueOf(String.valueOf(v).trim()); }
            catch (Exception e) { return null; }
        }
    }
}
