/*
 * Turns a map's symbology JSON into a mutable model and derives colours from it for painting.
 * fromJson starts from defaults() and overwrites only the keys the JSON carries, so a partial
 * document keeps everything else. rampColors and heatRampColors spread a list of colour stops over
 * n classes through interpolate. withOpacity then applies the model's single opacity to any
 * colour, including ramp colours, which come out opaque.
 */
package com.meldavel.map;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The symbology model that a map's JSON describes: renderer, classification, single-symbol style,
 * categories, labels, legend, fill opacity and colour ramp. Keys left out keep the defaults.
 */
final class Symbology {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Light-to-dark blue, used when the JSON gives no ramp. */
    private static final List<Color> DEFAULT_RAMP = List.of(new Color(222, 235, 247), new Color(8, 81, 156));
    /**
     * Five stops, so heatRampColors(5) returns exactly these colours, because each of the five
     * positions lands on a stop.
     */
    private static final List<Color> HEAT_RAMP = List.of(Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED);

    enum Renderer { SINGLE, CATEGORIZED, GRADUATED, CHOROPLETH, PROPORTIONAL, HEATMAP }

    /**
     * fromJson matches these after trimming and upper-casing, so the JSON may write "quantile" but
     * multi-word names need the underscore form, such as natural_breaks.
     */
    enum Classification { QUANTILE, EQUAL_INTERVAL, STANDARD_DEVIATION, NATURAL_BREAKS }

    static final class Single {
        Color fill = MapStyle.POLYGON_FILL;
        Color outline = MapStyle.POLYGON_OUTLINE;
        float outlineWidth = 1f;
    }

    /**
     * Filled from one element of the categories array; a key the element lacks stays null, and
     * withOpacity passes a null fill straight through.
     */
    static final class Category {
        String value;
        String label;
        Color fill;
        Color outline;
    }

    static final class Labels {
        boolean enabled;
        String field;
        String fontFamily;
        float fontSize = 10f;
        boolean bold;
        boolean italic;
        Color fontColor = Color.BLACK;
        boolean halo;
        Color haloColor = Color.WHITE;
        float haloWidth = 2f;
        String placement = "right";
        float offsetX;
        float offsetY;
        boolean avoidOverlap;
    }

    Renderer renderer = Renderer.SINGLE;
    String field;
    Classification classification = Classification.QUANTILE;
    int classes = 5;
    boolean showLegend = true;
    Single single = new Single();
    List<Category> categories = new ArrayList<>();
    Labels labels = new Labels();
    /**
     * fromJson stores whatever number it gets; the value is clamped to 0..1 only when withOpacity
     * turns it into an alpha.
     */
    float opacity = 1f;
    /**
     * fromJson appends to this list rather than replacing it; while it stays empty, rampColors
     * falls back to DEFAULT_RAMP.
     */
    List<Color> ramp = new ArrayList<>();

    private Symbology() {
    }

    static Symbology defaults() {
        return new Symbology();
    }

    /** Null or blank text gives the defaults; text that is not JSON throws IllegalArgumentException. */
    static Symbology fromJson(String json) {
        Symbology s = defaults();
        if (json == null || json.isBlank()) {
            return s;
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            // Parse errors surface as one unchecked type; MapRenderer catches any throwable and
            // turns it into an error image.
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
        // Valid JSON that is not an object, such as an array or a bare number, is ignored and
        // gives the defaults.
        if (root == null || !root.isObject()) {
            return s;
        }
        // Enum.valueOf throws IllegalArgumentException for a name outside the enum, so an unknown
        // renderer fails the whole parse.
        if (root.hasNonNull("renderer")) s.renderer = Renderer.valueOf(enumName(root.get("renderer")));
        s.field = text(root, "field", s.field);
        if (root.hasNonNull("classification")) {
            s.classification = Classification.valueOf(enumName(root.get("classification")));
        }
        s.classes = root.path("classes").asInt(s.classes);
        s.showLegend = root.path("showLegend").asBoolean(s.showLegend);
        s.opacity = (float) root.path("opacity").asDouble(s.opacity);
        // path returns a missing node when the key is absent, which iterates as empty; a stop that
        // Color.decode cannot read throws NumberFormatException.
        for (JsonNode c : root.path("ramp")) {
            s.ramp.add(color(c.asText()));
        }
        JsonNode single = root.path("single");
        // A missing single object, a missing key or blank text all keep the current default
        // colour.
        s.single.fill = color(single, "fill", s.single.fill);
        s.single.outline = color(single, "outline", s.single.outline);
        s.single.outlineWidth = (float) single.path("outlineWidth").asDouble(s.single.outlineWidth);
        for (JsonNode c : root.path("categories")) {
            Category cat = new Category();
            cat.value = text(c, "value", null);
            cat.label = text(c, "label", null);
            cat.fill = color(c, "fill", null);
            cat.outline = color(c, "outline", null);
            s.categories.add(cat);
        }
        JsonNode labelsNode = root.path("labels");
        Labels lab = s.labels;
        lab.enabled = labelsNode.path("enabled").asBoolean(lab.enabled);
        lab.field = text(labelsNode, "field", lab.field);
        lab.fontFamily = text(labelsNode, "fontFamily", lab.fontFamily);
        lab.fontSize = (float) labelsNode.path("fontSize").asDouble(lab.fontSize);
        lab.bold = labelsNode.path("bold").asBoolean(lab.bold);
        lab.italic = labelsNode.path("italic").asBoolean(lab.italic);
        lab.fontColor = color(labelsNode, "fontColor", lab.fontColor);
        lab.halo = labelsNode.path("halo").asBoolean(lab.halo);
        lab.haloColor = color(labelsNode, "haloColor", lab.haloColor);
        lab.haloWidth = (float) labelsNode.path("haloWidth").asDouble(lab.haloWidth);
        lab.placement = text(labelsNode, "placement", lab.placement);
        lab.offsetX = (float) labelsNode.path("offsetX").asDouble(lab.offsetX);
        lab.offsetY = (float) labelsNode.path("offsetY").asDouble(lab.offsetY);
        lab.avoidOverlap = labelsNode.path("avoidOverlap").asBoolean(lab.avoidOverlap);
        return s;
    }

    /** {@code n} colours spread evenly along the ramp, or the default blue ramp when none is set. */
    List<Color> rampColors(int n) {
        return interpolate(ramp.isEmpty() ? DEFAULT_RAMP : ramp, n);
    }

    /** {@code n} colours from blue to red. */
    static List<Color> heatRampColors(int n) {
        return interpolate(HEAT_RAMP, n);
    }

    Color withOpacity(Color c) {
        if (c == null) {
            return null;
        }
        // Example: an opacity of 0.5 gives alpha round(127.5) = 128, and 1.4 is first clamped to
        // 1, which gives 255.
        int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    /**
     * Any renderer other than SINGLE counts as thematic.
     */
    boolean isThematic() {
        return renderer != Renderer.SINGLE;
    }

    private static List<Color> interpolate(List<Color> stops, int n) {
        // An n of zero or less leaves the loop unrun and gives an empty list.
        List<Color> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // A single stop cannot be interpolated, so every class gets that stop.
            if (stops.size() == 1) {
                out.add(stops.get(0));
                continue;
            }
            // Position along the ramp: 0 is the first stop, stops.size() - 1 the last.
            double pos = n == 1 ? 0 : (double) i * (stops.size() - 1) / (n - 1);
            // Clamped so that the last position, which equals stops.size() - 1, uses the final
            // pair with t = 1 instead of reading past the end of the list.
            int lo = Math.min((int) Math.floor(pos), stops.size() - 2);
            double t = pos - lo;
            Color a = stops.get(lo);
            Color b = stops.get(lo + 1);
            // The three-argument Color constructor makes an opaque colour, so any alpha in a stop
            // is dropped here.
            out.add(new Color(mix(a.getRed(), b.getRed(), t), mix(a.getGreen(), b.getGreen(), t),
                    mix(a.getBlue(), b.getBlue(), t)));
        }
        return out;
    }

    private static int mix(int a, int b, double t) {
        return (int) Math.round(a + (b - a) * t);
    }

    private static String enumName(JsonNode node) {
        return node.asText().trim().toUpperCase(Locale.US);
    }

    /**
     * A missing key or a JSON null gives the fallback; any other node is converted to text, so the
     * number 7 becomes "7".
     */
    private static String text(JsonNode node, String key, String fallback) {
        JsonNode v = node.get(key);
        return v == null || v.isNull() ? fallback : v.asText();
    }

    private static Color color(JsonNode node, String key, Color fallback) {
        String v = text(node, key, null);
        // Blank text counts as absent here, whereas text() would return it as it is.
        return v == null || v.isBlank() ? fallback : color(v);
    }

    /** Parses {@code "#rrggbb"}. */
    private static Color color(String hex) {
        // Color.decode also accepts other integer notations; text it cannot read throws
        // NumberFormatException.
        return Color.decode(hex.trim());
    }
}
