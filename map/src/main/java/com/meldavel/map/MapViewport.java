/*
 * Builds a linear world-to-pixel transform from a world envelope and a frame size. envelopeOf
 * unions geometry bounds, fromEnvelope (uniform scale, padded, centred) or stretchFrame (separate
 * x and y scales, filling the frame) builds the viewport, and toPixel applies it to each
 * coordinate. Both factories first replace a null envelope and widen zero-size sides, so they
 * never divide by zero.
 */
package com.meldavel.map;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

final class MapViewport {

    final int width;
    final int height;
    final Envelope world;
    /**
     * Equals both scaleX and scaleY for fromEnvelope; for stretchFrame it is the smaller of the
     * two.
     */
    final double scale;
    final double scaleX;
    final double scaleY;
    final double offsetX;
    final double offsetY;

    private MapViewport(int width, int height, Envelope world, double scaleX, double scaleY,
                        double offsetX, double offsetY) {
        this.width = width;
        this.height = height;
        this.world = world;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scale = Math.min(scaleX, scaleY);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    private MapViewport(int width, int height, Envelope world, double scale,
                        double offsetX, double offsetY) {
        this(width, height, world, scale, scale, offsetX, offsetY);
    }

    /**
     * A null list, or one holding only null or empty geometries, yields a null Envelope, which the
     * factories replace with -1..1 on both axes.
     */
    static Envelope envelopeOf(List<Geometry> geometries) {
        Envelope envelope = new Envelope();
        if (geometries == null) {
            return envelope;
        }
        for (Geometry geometry : geometries) {
            if (geometry != null && !geometry.isEmpty()) {
                envelope.expandToInclude(geometry.getEnvelopeInternal());
            }
        }
        return envelope;
    }

    /** Fits the padded envelope into the frame with one uniform scale, centred. */
    static MapViewport fromEnvelope(Envelope envelope, int width, int height, double paddingFraction) {
        // The envelope is copied so that expandBy never changes the caller's envelope.
        Envelope world = envelope == null ? new Envelope() : new Envelope(envelope);
        if (world.isNull()) {
            world = new Envelope(-1, 1, -1, 1);
        }

        double envW = world.getWidth();
        double envH = world.getHeight();
        // A zero-width envelope grows by 1% of |minX| on each side, but by at least 1: a point at
        // x=500 gets width 10, and one at x=50 gets width 2.
        if (envW <= 0) {
            world.expandBy(Math.max(Math.abs(world.getMinX()) * 0.01, 1.0), 0);
            envW = world.getWidth();
        }
        if (envH <= 0) {
            world.expandBy(0, Math.max(Math.abs(world.getMinY()) * 0.01, 1.0));
            envH = world.getHeight();
        }

        // A negative padding is treated as 0; the fraction is added to each side, so 0.1 turns a
        // width of 100 into 120.
        double pad = Math.max(0.0, paddingFraction);
        world.expandBy(world.getWidth() * pad, world.getHeight() * pad);
        envW = world.getWidth();
        envH = world.getHeight();

        // Example: a 400x200 frame and a 100x100 world give scale min(4,2)=2 and drawW 200, so
        // offsetX places minX at pixel 100 and centres the content horizontally.
        double scale = Math.min(width / envW, height / envH);
        double drawW = envW * scale;
        double drawH = envH * scale;
        double offsetX = (width - drawW) / 2.0 - world.getMinX() * scale;
        // maxY is added because toPixel negates y, so maxY lands on the top edge of the drawn
        // area.
        double offsetY = (height - drawH) / 2.0 + world.getMaxY() * scale;

        return new MapViewport(width, height, world, scale, offsetX, offsetY);
    }

    /** Maps the envelope onto the whole frame with independent x and y scales. */
    static MapViewport stretchFrame(Envelope envelope, int width, int height) {
        Envelope frame = envelope == null ? new Envelope() : new Envelope(envelope);
        if (frame.isNull()) {
            frame = new Envelope(-1, 1, -1, 1);
        }
        double w = frame.getWidth();
        double h = frame.getHeight();
        // Degenerate sides grow by a fixed 1 on each side (width 2). There is no padding or
        // centring: minX maps to pixel 0 and maxX maps to the frame width.
        if (w <= 0) {
            frame.expandBy(1, 0);
            w = frame.getWidth();
        }
        if (h <= 0) {
            frame.expandBy(0, 1);
            h = frame.getHeight();
        }
        double sx = width / w;
        double sy = height / h;
        double ox = -frame.getMinX() * sx;
        double oy = frame.getMaxY() * sy;
        return new MapViewport(width, height, frame, sx, sy, ox, oy);
    }

    /** World to pixel coordinates; y is flipped so north is up. */
    Coordinate toPixel(Coordinate c) {
        // Only x and y are mapped; the result is a new Coordinate and the input is left unchanged.
        double px = c.x * scaleX + offsetX;
        double py = -c.y * scaleY + offsetY;
        return new Coordinate(px, py);
    }
}
