package com.meldavel.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

class SymbologyTest {

    /** A full document sets what MapPainter reads; absent keys keep their defaults; bad JSON is refused. */
    @Test
    void fromJsonSetsWhatThePainterReadsAndRefusesInvalidJson() {
        final Symbology s = Symbology.fromJson("{\"renderer\":\"graduated\",\"field\":\"pop\","
                + "\"classification\":\"natural_breaks\",\"classes\":7,\"showLegend\":false,\"opacity\":0.5,"
                + "\"ramp\":[\"#000000\",\"#ffffff\"],"
                + "\"categories\":[{\"value\":\"a\",\"label\":\"A\",\"fill\":\"#ff0000\"}],"
                + "\"labels\":{\"enabled\":true,\"field\":\"name\",\"placement\":\"upperLeft\"}}");
        assertEquals(Symbology.Renderer.GRADUATED, s.renderer);
        assertEquals("pop", s.field);
        assertEquals(Symbology.Classification.NATURAL_BREAKS, s.classification);
        assertEquals(7, s.classes);
        assertEquals(false, s.showLegend);
        // "#ff0000" parses to an opaque colour equal to Color.RED, since Color.equals compares
        // RGBA.
        assertEquals(Color.RED, s.categories.get(0).fill);
        assertEquals("A", s.categories.get(0).label);
        assertEquals(true, s.labels.enabled);
        assertEquals("upperLeft", s.labels.placement);
        // An opacity of 0.5 times 255 is 127.5, which rounds to alpha 128.
        assertEquals(128, s.withOpacity(Color.RED).getAlpha());
        // Three colours from black to white put the middle one at t 0.5: 127.5, rounded to 128 per
        // channel.
        assertEquals(new Color(128, 128, 128), s.rampColors(3).get(1));
        // "single" is absent, so the single symbol keeps MapStyle's fill.
        assertEquals(MapStyle.POLYGON_FILL, s.single.fill);

        // Blank JSON gives the defaults rather than an error.
        assertEquals(Symbology.Renderer.SINGLE, Symbology.fromJson("  ").renderer);
        assertThrows(IllegalArgumentException.class, () -> Symbology.fromJson("{\"renderer\":"));
    }

    /** Natural breaks on spreads well under one unit still give the lowest value a class of its own. */
    @Test
    void naturalBreaksOnSmallSpreads() {
        // As upper bounds, 0.0 is a class of its own, 0.5..0.54 form the second class, and 1.0
        // forms the third.
        assertEquals(List.of(0.0, 0.54, 1.0), Classification.computeBreaks(
                List.of(0.0, 0.5, 0.52, 0.54, 1.0), Symbology.Classification.NATURAL_BREAKS, 3));
    }
}
