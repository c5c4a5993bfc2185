/*
 * Stand-in for GeoTools' org.geotools.geometry.jts.LiteShape (gt-main), which no registry here
 * serves. It holds only the constructor that the map painter calls, and builds its shape with
 * JTS's own ShapeWriter, whose point transformation applies the given AffineTransform so that
 * world coordinates become pixels. Every Shape method hands on to that shape.
 */
package org.geotools.geometry.jts;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Geometry;

public final class LiteShape implements Shape {
    private final Shape shape;

    /** {@code generalize} is accepted for the caller's signature; no generalisation is done. */
    public LiteShape(Geometry geom, AffineTransform at, boolean generalize) {
        final AffineTransform transform = at == null ? new AffineTransform() : at;
        final ShapeWriter writer = new ShapeWriter((src, dest) -> transform.transform(
                new Point2D.Double(src.x, src.y), dest));
        this.shape = writer.toShape(geom);
    }

    @Override
    public Rectangle getBounds() {
        return shape.getBounds();
    }

    @Override
    public Rectangle2D getBounds2D() {
        return shape.getBounds2D();
    }

    @Override
    public boolean contains(double x, double y) {
        return shape.contains(x, y);
    }

    @Override
    public boolean contains(Point2D p) {
        return shape.contains(p);
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return shape.intersects(x, y, w, h);
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        return shape.intersects(r);
    }

    @Override
    public boolean contains(double x, double y, double w, double h) {
        return shape.contains(x, y, w, h);
    }

    @Override
    public boolean contains(Rectangle2D r) {
        return shape.contains(r);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        return shape.getPathIterator(at);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return shape.getPathIterator(at, flatness);
    }
}
