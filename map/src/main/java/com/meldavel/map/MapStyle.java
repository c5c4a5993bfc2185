/*
 * Fixed map drawing constants: a white background, light grey polygons with darker grey 1-pixel
 * outlines, 2-pixel blue lines and red points 6 pixels across; the private constructor prevents
 * instances.
 */
package com.meldavel.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

final class MapStyle {

    static final Color BACKGROUND = Color.WHITE;
    static final Color POLYGON_FILL = new Color(211, 211, 211);
    static final Color POLYGON_OUTLINE = new Color(169, 169, 169);
    static final Stroke POLYGON_STROKE = new BasicStroke(1.0f);
    static final Color LINE_COLOR = new Color(0, 0, 255);
    static final Stroke LINE_STROKE = new BasicStroke(2.0f);
    static final Color POINT_COLOR = new Color(255, 0, 0);
    static final int POINT_DIAMETER = 6;

    private MapStyle() {
    }
}
