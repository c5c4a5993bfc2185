/*
 * Draws web-map tiles behind other map layers by turning a style value into a provider key and
 * reading the viewport's world envelope as lon/lat or Web-Mercator. paint converts that envelope
 * to lon/lat and picks a zoom from the pixel resolution. It then walks the covering block of tiles
 * row by row. Each tile is downloaded synchronously over HTTP, its grid bounds are converted back
 * into the viewport's own CRS, and it is projected through the same MapViewport as other content.
 * render wraps paint to produce a standalone image.
 */
package com.meldavel.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

/**
 * Renders XYZ web-map basemap tiles (OpenStreetMap, CARTO, Esri imagery) into the pixel space
 * of a {@link MapViewport}.
 *
 * <h3>Coordinate CRS</h3>
 * The viewport envelope is either geographic lon/lat (EPSG:4326 / CRS84) or Web-Mercator
 * (EPSG:3857). When the CRS string is missing or unrecognised, the envelope's value range is used
 * to guess between the two; anything else is not painted.
 *
 * <h3>Robustness</h3>
 * Tile downloads may fail offline or when a provider is unreachable. Every network failure
 * leaves the affected area unpainted and never throws.
 */
public final class BasemapTiles {

    private static final String USER_AGENT = "MeldaVel-Report-Designer/1.0 (map basemap)";
    /**
     * These limits apply to each tile, and tiles are fetched one after another, so with slow
     * servers a frame can block for up to MAX_TILES times their sum.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 12000;

    /**
     * Used only by chooseZoom; drawn tiles are scaled to whatever pixel size their bounds project
     * to.
     */
    private static final int TILE_SIZE = 256;

    /** Web-Mercator half-world span in meters (EPSG:3857). */
    private static final double ORIGIN_SHIFT = 20037508.342789244;

    /** Hard cap on tiles fetched per frame to keep render time bounded. */
    private static final int MAX_TILES = 64;

    private BasemapTiles() {
    }

    /** Map an estyle / config basemap value to one of our canonical keys, or "none". */
    public static String normalize(final String basemapStyle) {
        // Null is handled before trim so it never reaches a method call.
        if (basemapStyle == null) {
            return "none";
        }
        // Uses a fixed locale, so " Carto Dark " becomes "carto dark" and maps to carto_dark
        // whatever the default locale is.
        String key = basemapStyle.trim().toLowerCase(Locale.US);
        if (key.isEmpty() || "none".equals(key) || "null".equals(key)) {
            return "none";
        }
        if ("osm".equals(key) || "openstreetmap".equals(key)) {
            return "osm";
        }
        if ("carto_light".equals(key) || "carto light".equals(key) || "carto".equals(key)) {
            return "carto_light";
        }
        if ("carto_dark".equals(key) || "carto dark".equals(key)) {
            return "carto_dark";
        }
        if ("esri_imagery".equals(key) || "esri imagery".equals(key) || "esri_satellite".equals(key)
                || "esri satellite".equals(key) || "satellite".equals(key)) {
            return "esri_imagery";
        }
        // Any unrecognised value turns the basemap off instead of failing.
        return "none";
    }

    /** True when no basemap should be drawn for the given style value. */
    public static boolean isNone(final String basemapStyle) {
        return "none".equals(normalize(basemapStyle));
    }

    /**
     * Paint tiles for {@code basemapStyle} into {@code viewport}.
     *
     * <p>{@code worldCrs} is the CRS identifier of {@link MapViewport#world}. Tiles are projected
     * through the same {@link MapViewport} as every other layer.
     *
     * <p>Paints nothing when there is no basemap, no valid world envelope, or an unsupported CRS
     * whose envelope looks neither geographic nor Web-Mercator.
     *
     * @return {@code true} when at least one tile was drawn.
     */
    public static boolean paint(final Graphics2D g, final MapViewport viewport, final String basemapStyle,
            final String worldCrs) {
        String key = normalize(basemapStyle);
        // An isNull envelope is JTS's empty envelope, which has no bounds to tile.
        if ("none".equals(key) || viewport == null || viewport.world == null || viewport.world.isNull()) {
            return false;
        }

        CrsKind crs = crsKind(worldCrs);
        if (crs == CrsKind.UNSUPPORTED) {
            // Unknown CRS: guess from the envelope's value range, otherwise give up.
            Envelope raw = viewport.world;
            // Geographic is tested first because a lon/lat envelope also fits the Web-Mercator
            // bound; looksWebMercator additionally needs an x beyond 180.5, so the two tests never
            // both hold.
            if (looksGeographic(raw)) {
                crs = CrsKind.GEOGRAPHIC;
            } else if (looksWebMercator(raw)) {
                crs = CrsKind.WEBMERCATOR;
            } else {
                return false;
            }
        }
        // Tile math needs lon/lat while drawing needs the frame's own CRS, so the envelope is
        // converted here and each tile's bounds are converted back below.
        Envelope lonLat = toLonLatEnvelope(viewport.world, crs);
        if (lonLat == null || lonLat.isNull()) {
            return false;
        }
        // Mutates only the copy made by toLonLatEnvelope, pulling the range into the tile grid so
        // the tan and log in latToTileY stay finite.
        clampGeographic(lonLat);

        int zoom = chooseZoom(lonLat, viewport.width, viewport.height);
        Provider provider = Provider.forKey(key);
        if (provider == null) {
            return false;
        }

        // Collect covering tiles for the frame-native envelope.
        int n = 1 << zoom;
        // Tile rows count down from the north, so yMin comes from maxY and yMax from minY. Example
        // at zoom 2 (n=4): lon 0 gives column floor(0.5*4)=2, and lon 180 gives 4, which the clamp
        // below pulls back to 3.
        int xMin = lonToTileX(lonLat.getMinX(), n);
        int xMax = lonToTileX(lonLat.getMaxX(), n);
        int yMin = latToTileY(lonLat.getMaxY(), n);
        int yMax = latToTileY(lonLat.getMinY(), n);
        xMin = clamp(xMin, 0, n - 1);
        xMax = clamp(xMax, 0, n - 1);
        yMin = clamp(yMin, 0, n - 1);
        yMax = clamp(yMax, 0, n - 1);
        if (xMax < xMin || yMax < yMin) {
            return false;
        }

        // If the tile block is huge, step the zoom down rather than silently leaving holes.
        int tileCount = (xMax - xMin + 1) * (yMax - yMin + 1);
        // Each step down halves the tiles per axis, so the count roughly quarters, and zoom 0 has
        // a single tile, so the loop ends. Example: a 12x8 block (96 tiles) becomes about 6x4 (24)
        // one zoom lower.
        while (tileCount > MAX_TILES && zoom > 0) {
            zoom--;
            n = 1 << zoom;
            xMin = clamp(lonToTileX(lonLat.getMinX(), n), 0, n - 1);
            xMax = clamp(lonToTileX(lonLat.getMaxX(), n), 0, n - 1);
            yMin = clamp(latToTileY(lonLat.getMaxY(), n), 0, n - 1);
            yMax = clamp(latToTileY(lonLat.getMinY(), n), 0, n - 1);
            tileCount = (xMax - xMin + 1) * (yMax - yMin + 1);
        }

        boolean drewAny = false;
        // The caller's interpolation hint is saved and put back in finally, so the bilinear
        // smoothing used for scaled tiles does not carry over to layers drawn later.
        Object prevInterp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        try {
            for (int ty = yMin; ty <= yMax; ty++) {
                for (int tx = xMin; tx <= xMax; tx++) {
                    // A failed download skips only that cell and leaves a hole there; drewAny
                    // reports whether any tile arrived at all.
                    BufferedImage tile = fetchTile(provider, zoom, tx, ty);
                    if (tile == null) {
                        continue;
                    }
                    // Bounds come from the whole tile, not the clamped view, so edge tiles may
                    // reach past the viewport's pixel area.
                    Envelope tileWorld = tileEnvelopeWorld(tx, ty, zoom, crs);
                    if (tileWorld == null || tileWorld.isNull()) {
                        continue;
                    }
                    // Tiles and content share viewport.world's CRS, so both project through the same
                    // MapViewport.
                    Coordinate tl = viewport.toPixel(new Coordinate(tileWorld.getMinX(), tileWorld.getMaxY()));
                    Coordinate br = viewport.toPixel(new Coordinate(tileWorld.getMaxX(), tileWorld.getMinY()));
                    // The top-left corner is floored and the bottom-right ceiled, so neighbouring
                    // tiles overlap by up to a pixel instead of leaving seams; width and height
                    // stay at least 1 for very small tiles.
                    int px = (int) Math.floor(tl.x);
                    int py = (int) Math.floor(tl.y);
                    int pw = Math.max(1, (int) Math.ceil(br.x) - px);
                    int ph = Math.max(1, (int) Math.ceil(br.y) - py);
                    // ImageIO has already decoded the tile fully, so no ImageObserver is passed.
                    g.drawImage(tile, px, py, pw, ph, null);
                    drewAny = true;
                }
            }
        } finally {
            if (prevInterp != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, prevInterp);
            } else {
                // When no hint was set before, nearest-neighbour is set in place of the bilinear
                // value.
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            }
        }
        return drewAny;
    }

    /**
     * Render tiles for an envelope into a standalone image on a white background, stretching the
     * envelope to fill the image.
     */
    public static BufferedImage render(final Envelope fullWorld, final int width, final int height,
                                       final String basemapStyle, final String worldCrs) {
        // Sizes of zero or below are raised to 1 because BufferedImage rejects non-positive
        // dimensions.
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            // The white fill shows wherever tiles fail, and it is the whole result when no basemap
            // applies.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            if (isNone(basemapStyle) || fullWorld == null || fullWorld.isNull()) {
                return img;
            }
            paint(g, MapViewport.stretchFrame(fullWorld, w, h), basemapStyle, worldCrs);
        } finally {
            // This also runs on the early return, so the graphics context is released on every
            // path.
            g.dispose();
        }
        return img;
    }

    // ---------------------------------------------------------------------
    // CRS interpretation
    // ---------------------------------------------------------------------

    private enum CrsKind { GEOGRAPHIC, WEBMERCATOR, UNSUPPORTED }

    private static CrsKind crsKind(final String crs) {
        if (crs == null || crs.trim().isEmpty()) {
            return CrsKind.UNSUPPORTED;
        }
        // Matching is by substring on the upper-cased id, so "EPSG:3857",
        // "urn:ogc:def:crs:EPSG::4326" and "crs84" are all recognised.
        String c = crs.toUpperCase(Locale.US);
        if (c.contains("4326") || c.contains("CRS84") || c.contains("CRS:84")) {
            return CrsKind.GEOGRAPHIC;
        }
        if (c.contains("3857") || c.contains("900913") || c.contains("3785")) {
            return CrsKind.WEBMERCATOR;
        }
        return CrsKind.UNSUPPORTED;
    }

    /**
     * Allows half a degree beyond the valid ranges, for envelopes padded slightly past the world
     * edge.
     */
    private static boolean looksGeographic(final Envelope e) {
        return Math.abs(e.getMinX()) <= 180.5 && Math.abs(e.getMaxX()) <= 180.5
                && Math.abs(e.getMinY()) <= 90.5 && Math.abs(e.getMaxY()) <= 90.5;
    }

    /**
     * Every corner must lie within a fixed bound, and at least one x must fall outside the
     * geographic range.
     */
    private static boolean looksWebMercator(final Envelope e) {
        return Math.abs(e.getMinX()) <= 2.1039383759928707E07 && Math.abs(e.getMaxX()) <= 2.1039383759928707E07
                && Math.abs(e.getMinY()) <= 2.1039383759928707E07 && Math.abs(e.getMaxY()) <= 2.1039383759928707E07
                && (Math.abs(e.getMinX()) > 180.5 || Math.abs(e.getMaxX()) > 180.5);
    }

    /** Convert the frame-native envelope (in {@code crs}) to a lon/lat envelope for tile math. */
    private static Envelope toLonLatEnvelope(final Envelope env, final CrsKind crs) {
        if (crs == CrsKind.GEOGRAPHIC) {
            // Returns a copy because clampGeographic changes its argument in place, and
            // viewport.world must stay untouched.
            return new Envelope(env);
        }
        if (crs == CrsKind.WEBMERCATOR) {
            // Both Mercator axes are monotonic, so converting the corners gives the exact lon/lat
            // bounds.
            double lonMin = mercXToLon(env.getMinX());
            double lonMax = mercXToLon(env.getMaxX());
            double latMin = mercYToLat(env.getMinY());
            double latMax = mercYToLat(env.getMaxY());
            return new Envelope(lonMin, lonMax, latMin, latMax);
        }
        return null;
    }

    private static void clampGeographic(final Envelope e) {
        // Longitude is held to ±180 and latitude to ±85.05112878, where the square Web-Mercator
        // tile grid ends.
        double minLon = Math.max(-180.0, Math.min(180.0, e.getMinX()));
        double maxLon = Math.max(-180.0, Math.min(180.0, e.getMaxX()));
        double minLat = Math.max(-85.05112878, Math.min(85.05112878, e.getMinY()));
        double maxLat = Math.max(-85.05112878, Math.min(85.05112878, e.getMaxY()));
        e.init(minLon, maxLon, minLat, maxLat);
    }

    /** The tile's envelope expressed in {@code crs} (so it projects alongside the frame). */
    private static Envelope tileEnvelopeWorld(final int tx, final int ty, final int zoom, final CrsKind crs) {
        // ty is the northern edge and ty+1 the southern one because rows grow southward. Example
        // at zoom 1: tile (0,0) spans lon -180..0 and lat 0..about 85.05.
        int n = 1 << zoom;
        double lonLeft = tileXToLon(tx, n);
        double lonRight = tileXToLon(tx + 1, n);
        double latTop = tileYToLat(ty, n);
        double latBottom = tileYToLat(ty + 1, n);
        // Bounds are returned in the frame's own CRS, so viewport.toPixel can place them next to
        // other content.
        if (crs == CrsKind.GEOGRAPHIC) {
            return new Envelope(lonLeft, lonRight, latBottom, latTop);
        }
        if (crs == CrsKind.WEBMERCATOR) {
            return new Envelope(lonToMercX(lonLeft), lonToMercX(lonRight),
                    latToMercY(latBottom), latToMercY(latTop));
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // Zoom / tile math (operates on a lon/lat envelope)
    // ---------------------------------------------------------------------

    private static int chooseZoom(final Envelope world, final int width, final int height) {
        // Spans are floored at 1e-9 so a point or zero-width envelope does not give an infinite
        // zoom; the result is then clamped to 0..18.
        double spanLon = Math.max(1.0e-9, world.getWidth());
        double spanLat = Math.max(1.0e-9, world.getHeight());
        double byWidth = spanLon / Math.max(1, width);
        double byHeight = spanLat / Math.max(1, height);
        // The smaller degrees-per-pixel value wins, so the zoom suits the finer axis. Example: 360
        // degrees over 1024 px gives 0.3515625, then 360/(0.3515625*256)=4, and log2 gives zoom 2.
        double unitsPerPixel = Math.min(byWidth, byHeight);
        double mapWidthUnits = 360.0;
        double raw = mapWidthUnits / (unitsPerPixel * TILE_SIZE);
        int z = (int) Math.round(Math.log(raw) / Math.log(2.0));
        return clamp(z, 0, 18);
    }

    private static int lonToTileX(final double lon, final int n) {
        return (int) Math.floor(((lon + 180.0) / 360.0) * n);
    }

    private static int latToTileY(final double lat, final int n) {
        double latRad = Math.toRadians(lat);
        // This is the slippy-map row formula (1 - ln(tan φ + sec φ)/π)/2·n, so lat 0 gives n/2,
        // and rows grow toward the south.
        double y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n;
        return (int) Math.floor(y);
    }

    private static double tileXToLon(final int tx, final int n) {
        return ((double) tx / n) * 360.0 - 180.0;
    }

    private static double tileYToLat(final int ty, final int n) {
        // This is the inverse of latToTileY: ty=0 gives the northern grid limit, ty=n/2 the
        // equator and ty=n the southern limit.
        double nn = Math.PI * (1.0 - 2.0 * ty / n);
        return Math.toDegrees(Math.atan(Math.sinh(nn)));
    }

    private static double lonToMercX(final double lon) {
        // This is a linear scale, so lon 180 maps to ORIGIN_SHIFT and lon -180 to its negative.
        return lon * ORIGIN_SHIFT / 180.0;
    }

    private static double latToMercY(final double lat) {
        // The clamp keeps tan finite, since at ±90 degrees the projection diverges.
        double c = Math.max(-85.05112878, Math.min(85.05112878, lat));
        return Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(c) / 2.0)) * ORIGIN_SHIFT / Math.PI;
    }

    private static double mercXToLon(final double mx) {
        return mx / ORIGIN_SHIFT * 180.0;
    }

    private static double mercYToLat(final double my) {
        // This is the inverse of latToMercY, so y=ORIGIN_SHIFT maps back to about 85.05 degrees.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * my / ORIGIN_SHIFT)));
    }

    private static int clamp(final int v, final int lo, final int hi) {
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }

    // ---------------------------------------------------------------------
    // Tile fetching + providers
    // ---------------------------------------------------------------------

    private static BufferedImage fetchTile(final Provider provider, final int z, final int x, final int y) {
        // Returns null for a non-2xx status, any thrown exception, or a body ImageIO has no reader
        // for, since ImageIO.read returns null in that case.
        String url = provider.url(z, x, y);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https redirect is not followed and yields a non-2xx code.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept", "image/png,image/jpeg,image/*,*/*");

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return ImageIO.read(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Network, cast and decoding failures all end here, so a bad tile never aborts the
            // frame.
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including early returns and exceptions, so the connection is
                // released.
                conn.disconnect();
            }
        }
    }

    private enum Provider {
        OSM {
            @Override
            String url(final int z, final int x, final int y) {
                // Spreads requests over hosts a, b and c by tile position; for example, x=1 and
                // y=1 give (1+1)%3=2, which selects host c.
                char s = (char) ('a' + (x + y) % 3);
                return "https://" + s + ".tile.openstreetmap.org/" + z + "/" + x + "/" + y + ".png";
            }
        },
        CARTO_LIGHT {
            @Override
            String url(final int z, final int x, final int y) {
                // Four hosts a to d are used here; for example, x=2 and y=1 give 3, which selects
                // host d.
                char s = (char) ('a' + (x + y) % 4);
                return "https://" + s + ".basemaps.cartocdn.com/light_all/" + z + "/" + x + "/" + y + ".png";
            }
        },
        CARTO_DARK {
            @Override
            String url(final int z, final int x, final int y) {
                char s = (char) ('a' + (x + y) % 4);
                return "https://" + s + ".basemaps.cartocdn.com/dark_all/" + z + "/" + x + "/" + y + ".png";
            }
        },
        ESRI_IMAGERY {
            @Override
            String url(final int z, final int x, final int y) {
                // ArcGIS REST tile scheme is /tile/{z}/{row=y}/{col=x}.
                return "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"
                        + z + "/" + y + "/" + x;
            }
        };

        abstract String url(int z, int x, int y);

        /**
         * Accepts the keys that normalize produces; any other key returns null, which makes paint
         * draw nothing.
         */
        static Provider forKey(final String key) {
            if ("osm".equals(key)) {
                return OSM;
            }
            if ("carto_light".equals(key)) {
                return CARTO_LIGHT;
            }
            if ("carto_dark".equals(key)) {
                return CARTO_DARK;
            }
            if ("esri_imagery".equals(key)) {
                return ESRI_IMAGERY;
            }
            return null;
        }
    }
}
