/*
 * Fetches a WMS GetMap image and, when a basemap is requested, draws it over tiles from
 * BasemapTiles. The extent comes from the envelope of geometries loaded by optional SQL, padded
 * through MapViewport, or else from the caller's bbox or a default. The extent's axes are then
 * swapped for WMS 1.3.0 geographic CRSs. Credentials and the fallback base URL come from WMSAuth.
 * Each step is logged to stdout, stderr and a temp-directory file, and any Throwable is turned
 * into an ErrorImage of the requested size.
 */
package com.meldavel.map;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

public final class WMSMapRenderer {

    private WMSMapRenderer() {
    }

    /**
     * Same as the full overload, without an SQL-derived extent.
     */
    public static BufferedImage render(final String service,
            final String layer,
            final String styles,
            final int width,
            final int height,
            final String connectionName,
            final String bbox,
            final String crs,
            final String version,
            final String format,
            final String basemap) {
        return render(service, layer, styles, width, height, connectionName, bbox, crs, version, format, basemap, null, null);
    }

    /**
     * WMS GetMap. When {@code con} and {@code sourceSQL} are present, the map
     * extent is derived from the envelope of the geometries loaded by that SQL.
     * Falls back to the provided bbox when no features are available.
     */
    public static BufferedImage render(final String service,
            final String layer,
            final String styles,
            final int width,
            final int height,
            final String connectionName,
            final String bbox,
            final String crs,
            final String version,
            final String format,
            final String basemap,
            final Connection con,
            final String sourceSQL) {
        // Sizes are clamped to at least 1, e.g. a width of 0 becomes 1, so both the request and
        // any error image have positive dimensions.
        final int w = Math.max(1, width);
        final int h = Math.max(1, height);
        try {
            final WMSAuth.Credentials cred = WMSAuth.get(connectionName);
            // An explicit service URL wins; the connection's baseUrl is used only when the service
            // is blank.
            String base = trimSlash(service);
            if (base.isEmpty() && cred != null && cred.baseUrl != null && !cred.baseUrl.isEmpty()) {
                base = trimSlash(cred.baseUrl);
            }
            if (base.isEmpty()) {
                throw new IllegalArgumentException("WMS service URL is empty");
            }
            final String layers = safe(layer);
            if (layers.isEmpty()) {
                throw new IllegalArgumentException("WMS layer is empty");
            }
            final String wmsVersion = normalizeVersion(version);
            String wmsCrs = safe(crs);
            if (wmsCrs.isEmpty()) {
                wmsCrs = "EPSG:4326";
            }
            final String wmsFormat = normalizeFormat(format);
            String wmsBbox = safe(bbox);
            boolean envelopeExtentApplied = false;

            // When geometries are found, their padded viewport extent replaces any bbox the caller
            // passed.
            final Envelope groupEnv = envelopeFromSQL(con, sourceSQL);
            if (groupEnv != null && !groupEnv.isNull()) {
                logLine("WMS group envelope: " + groupEnv.getMinX() + "," + groupEnv.getMinY()
                        + "," + groupEnv.getMaxX() + "," + groupEnv.getMaxY());
                final MapViewport vp = MapViewport.fromEnvelope(groupEnv, w, h, 0.08d);
                wmsBbox = envelopeCsv(vp.world);
                envelopeExtentApplied = true;
                logLine("WMS GetMap BBOX (from group/dataset, pre-axis): " + wmsBbox);
            } else {
                if (sourceSQL != null && !sourceSQL.trim().isEmpty()) {
                    logLine("WMS group envelope: unavailable (no features); using fallback BBOX");
                }
                if (wmsBbox.isEmpty()) {
                    wmsBbox = defaultBbox(wmsCrs);
                }
                logLine("WMS GetMap BBOX (fallback/full-layer, pre-axis): " + wmsBbox);
            }
            // A caller bbox whose numbers fit lon/lat ranges, paired with a non-geographic CRS,
            // switches the CRS to EPSG:4326. For example, "5,47,15,55" with EPSG:3857 is sent as
            // EPSG:4326. SQL-derived extents keep the caller's CRS.
            if (!envelopeExtentApplied && !isGeographicCRS(wmsCrs)
                    && looksGeographicBbox(wmsBbox)) {
                wmsCrs = "EPSG:4326";
            }
            // WMS 1.3.0 geographic CRS BBOX order is minY,minX,maxY,maxX (lat/lon), except CRS:84.
            // JTS bounds are minX,minY,maxX,maxY (lon/lat); swap before GetMap.
            String getMapBbox = wmsBbox;
            // Example: "-10,40,5,50" becomes "40,-10,50,5". Removing colons makes both "CRS:84"
            // and "OGC:CRS84" match "CRS84", so those keep lon/lat order.
            if (is130(wmsVersion) && isGeographicCRS(wmsCrs)
                    && !wmsCrs.toUpperCase(Locale.US).replace(":", "").contains("CRS84")) {
                getMapBbox = swapBboxAxis(getMapBbox);
            }
            logLine("WMS GetMap BBOX (final): " + getMapBbox + " CRS=" + wmsCrs + " VERSION=" + wmsVersion);
            final boolean wantBasemap = !BasemapTiles.isNone(basemap);
            final boolean overlayPng = wmsFormat.toLowerCase(Locale.US).contains("png");

            final StringBuilder q = new StringBuilder();
            append(q, "SERVICE", "WMS");
            append(q, "VERSION", wmsVersion);
            append(q, "REQUEST", "GetMap");
            append(q, "LAYERS", layers);
            append(q, "STYLES", styles == null ? "" : styles);
            if (is130(wmsVersion)) {
                append(q, "CRS", wmsCrs);
            } else {
                append(q, "SRS", wmsCrs);
            }
            append(q, "BBOX", getMapBbox);
            append(q, "WIDTH", String.valueOf(w));
            append(q, "HEIGHT", String.valueOf(h));
            append(q, "FORMAT", wmsFormat);
            // With a basemap, the PNG is requested transparent so the tiles show through. Without
            // one, it is opaque on white. JPEG requests get neither parameter.
            if (overlayPng) {
                append(q, "TRANSPARENT", wantBasemap ? "true" : "false");
            }
            if (!wantBasemap && overlayPng) {
                append(q, "BGCOLOR", "0xFFFFFF");
            }

            final String url = joinQuery(base, q.toString());
            logGetMapURL(url);
            // httpGet throws on non-2xx statuses. A 2xx body that ImageIO cannot decode, such as
            // an XML exception report, yields null and is reported with a snippet of the body.
            final byte[] body = httpGet(url, cred, wmsFormat);
            final BufferedImage wmsImage = ImageIO.read(new ByteArrayInputStream(body));
            if (wmsImage == null) {
                final String snippet = sniffError(body);
                throw new IllegalArgumentException("WMS GetMap did not return an image"
                        + (snippet.isEmpty() ? "" : ": " + snippet));
            }

            if (!wantBasemap) {
                return wmsImage;
            }
            // The compositing extent uses wmsBbox before any axis swap, because parseBbox reads
            // minX,minY,maxX,maxY.
            String compositeBbox = safe(wmsBbox);
            if (compositeBbox.isEmpty()) {
                compositeBbox = defaultBbox(wmsCrs);
            }
            final BufferedImage basemapImage = BasemapTiles.render(parseBbox(compositeBbox), w, h, basemap, wmsCrs);
            final Graphics2D g = basemapImage.createGraphics();
            try {
                // The WMS image is drawn at the origin without scaling on top of the basemap
                // image, which is then returned.
                g.drawImage(wmsImage, 0, 0, null);
            } finally {
                g.dispose();
            }
            return basemapImage;
        } catch (Throwable e) {
            return ErrorImage.create(w, h, e);
        }
    }

    /**
     * Returns null when the connection or SQL is missing, when no feature has a geometry, or when
     * loading fails; failures are only logged. Null features and null geometries are skipped.
     */
    private static Envelope envelopeFromSQL(final Connection con, final String sourceSQL) {
        if (con == null || sourceSQL == null || sourceSQL.trim().isEmpty()) {
            return null;
        }
        try {
            final List<MapFeature> features = GeometryLoader.loadFeatures(con, sourceSQL.trim());
            if (features == null || features.isEmpty()) {
                return null;
            }
            final List<Geometry> geoms = new ArrayList<Geometry>(features.size());
            for (final MapFeature mf : features) {
                if (mf != null && mf.geometry != null) {
                    geoms.add(mf.geometry);
                }
            }
            final Envelope combined = MapViewport.envelopeOf(geoms);
            if (combined == null || combined.isNull()) {
                return null;
            }
            return combined;
        } catch (Throwable t) {
            logLine("WMS group envelope SQL failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Writes x before y (minX,minY,maxX,maxY), the order that swapBboxAxis and parseBbox expect.
     */
    private static String envelopeCsv(final Envelope env) {
        if (env == null || env.isNull()) {
            return "";
        }
        return env.getMinX() + "," + env.getMinY() + "," + env.getMaxX() + "," + env.getMaxY();
    }

    /**
     * Logs the full WMS GetMap URL to stdout/stderr and a temp file.
     */
    private static void logGetMapURL(final String url) {
        // The URL reaches the temp file through logLine; the second line records where that file
        // is.
        logLine("WMS GetMap URL: " + url);
        try {
            final File out = new File(System.getProperty("java.io.tmpdir"), "meldavel-wms-getmap.log");
            logLine("WMS GetMap URL also written to: " + out.getAbsolutePath());
        } catch (Exception ignore) {
        }
    }

    /**
     * Each line goes to stdout, stderr and is appended to the temp log file, which is opened and
     * closed per line. File errors are ignored so that logging never breaks rendering.
     */
    private static void logLine(final String line) {
        if (line == null) {
            return;
        }
        System.out.println(line);
        System.err.println(line);
        try {
            final File out = new File(System.getProperty("java.io.tmpdir"), "meldavel-wms-getmap.log");
            try (Writer w = new OutputStreamWriter(
                    new FileOutputStream(out, true), StandardCharsets.UTF_8)) {
                w.write(line);
                w.write(System.lineSeparator());
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Only values starting with "1.1" select 1.1.1 (e.g. "1.1.0" becomes "1.1.1"); blank, "auto"
     * and anything else become 1.3.0.
     */
    private static String normalizeVersion(final String version) {
        final String v = safe(version).toLowerCase(Locale.US);
        if (v.isEmpty() || "auto".equals(v)) {
            return "1.3.0";
        }
        if (v.startsWith("1.1")) {
            return "1.1.1";
        }
        return "1.3.0";
    }

    private static boolean is130(final String version) {
        return version != null && version.startsWith("1.3");
    }

    /**
     * Anything that does not mention jpeg or jpg becomes PNG, e.g. "image/gif" becomes
     * "image/png".
     */
    private static String normalizeFormat(final String format) {
        final String f = safe(format).toLowerCase(Locale.US);
        if (f.contains("jpeg") || f.contains("jpg")) {
            return "image/jpeg";
        }
        return "image/png";
    }

    /**
     * Plain substring test on the upper-cased code, so any CRS string containing "4326" counts as
     * geographic.
     */
    private static boolean isGeographicCRS(final String crs) {
        final String u = crs == null ? "" : crs.toUpperCase(Locale.US);
        return u.contains("4326")
                || u.contains("CRS:84")
                || u.contains("CRS84")
                || u.contains("OGC:CRS84");
    }

    /**
     * True only when the first four comma-separated parts parse as numbers with |x| <= 360.5 and
     * |y| <= 90.5. Fewer parts or unparsable numbers give false.
     */
    private static boolean looksGeographicBbox(final String bbox) {
        try {
            final String[] parts = bbox.split(",");
            if (parts.length < 4) {
                return false;
            }
            final double minX = Double.parseDouble(parts[0].trim());
            final double minY = Double.parseDouble(parts[1].trim());
            final double maxX = Double.parseDouble(parts[2].trim());
            final double maxY = Double.parseDouble(parts[3].trim());
            if (Math.abs(minX) <= 360.5 && Math.abs(maxX) <= 360.5
                    && Math.abs(minY) <= 90.5 && Math.abs(maxY) <= 90.5) {
                return Math.abs(minX) < 1000.0 && Math.abs(maxX) < 1000.0
                        && Math.abs(minY) < 1000.0 && Math.abs(maxY) < 1000.0;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Joins with "?" or "&" depending on whether the base already has a query, and adds nothing
     * when the base ends with "?" or "&".
     */
    private static String joinQuery(final String base, final String query) {
        if (base == null || base.isEmpty()) {
            return "?" + query;
        }
        if (base.endsWith("?") || base.endsWith("&")) {
            return base + query;
        }
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    private static String defaultBbox(final String crs) {
        // A geographic CRS gets the whole lon/lat world; any other CRS gets this fixed projected
        // extent.
        if (isGeographicCRS(crs)) {
            return "-180,-90,180,90";
        }
        return "-20037508.34,-20037508.34,20037508.34,20037508.34";
    }

    /** minX,minY,maxX,maxY -> minY,minX,maxY,maxX for WMS 1.3.0 geographic CRS. */
    private static String swapBboxAxis(final String worldCsv) {
        // Fewer than four parts are returned unchanged, and parts beyond the fourth are dropped.
        try {
            final String[] parts = worldCsv.split(",");
            if (parts.length < 4) {
                return worldCsv;
            }
            final String minX = parts[0].trim();
            final String minY = parts[1].trim();
            final String maxX = parts[2].trim();
            final String maxY = parts[3].trim();
            return minY + "," + minX + "," + maxY + "," + maxX;
        } catch (Exception ignore) {
            return worldCsv;
        }
    }

    /**
     * JTS Envelope takes (x1, x2, y1, y2), hence the (a, c, b, d) order. Short or unparsable input
     * falls back to the lon/lat world extent.
     */
    private static Envelope parseBbox(final String bbox) {
        try {
            final String[] parts = bbox.split(",");
            if (parts.length < 4) {
                return new Envelope(-180.0d, 180.0d, -90.0d, 90.0d);
            }
            final double a = Double.parseDouble(parts[0].trim());
            final double b = Double.parseDouble(parts[1].trim());
            final double c = Double.parseDouble(parts[2].trim());
            final double d = Double.parseDouble(parts[3].trim());
            return new Envelope(a, c, b, d);
        } catch (Exception e) {
            return new Envelope(-180.0d, 180.0d, -90.0d, 90.0d);
        }
    }

    /**
     * Uses a 20 s connect timeout and a 60 s read timeout, and follows redirects. The Accept
     * header lists the requested format first.
     */
    private static byte[] httpGet(final String url, final WMSAuth.Credentials cred, final String wmsFormat) throws Exception {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", wmsFormat + ",image/*,*/*");
        if (cred != null && cred.hasUser()) {
            final String raw = cred.username + ":" + cred.password;
            final String b64 = Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Authorization", "Basic " + b64);
        }
        final int code = conn.getResponseCode();
        // Statuses of 400 and above expose only the error stream, which can be null; that case is
        // reported as an empty body.
        final InputStream input = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (input == null) {
            throw new IllegalArgumentException("WMS HTTP " + code + " with empty body");
        }
        try {
            // The body is read before the status checks so that non-auth errors can quote it; 401
            // and 403 get a fixed message instead.
            final byte[] body = readAll(input);
            if (code == 401 || code == 403) {
                throw new IllegalArgumentException("authentication failed (" + code
                        + "): credentials required or invalid");
            }
            if (code < 200 || code >= 300) {
                throw new IllegalArgumentException("WMS HTTP " + code + ": " + sniffError(body));
            }
            return body;
        } finally {
            input.close();
            conn.disconnect();
        }
    }

    private static byte[] readAll(final InputStream input) throws Exception {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        int n;
        // The 16 MiB limit is checked after each 8 KiB chunk, so a body can exceed it by up to one
        // chunk before the exception is thrown.
        while ((n = input.read(chunk)) >= 0) {
            buf.write(chunk, 0, n);
            if (buf.size() > 16 * 1024 * 1024) {
                throw new IllegalArgumentException("WMS response too large");
            }
        }
        return buf.toByteArray();
    }

    private static String sniffError(final byte[] body) {
        if (body == null || body.length == 0) {
            return "";
        }
        // Decodes at most the first 400 bytes and flattens line breaks. The result is cut to 180
        // characters plus an ellipsis, e.g. a 300-character report shows 180.
        String s = new String(body, 0, Math.min(body.length, 400), StandardCharsets.UTF_8)
                .replace('\n', ' ').replace('\r', ' ').trim();
        if (s.length() > 180) {
            s = s.substring(0, 180) + "…";
        }
        return s;
    }

    /**
     * Form-encodes keys and values, so commas in BBOX are sent as %2C and spaces as "+". Null
     * values become empty parameters.
     */
    private static void append(final StringBuilder q, final String key, final String value) throws Exception {
        if (q.length() > 0) {
            q.append('&');
        }
        q.append(URLEncoder.encode(key, "UTF-8"));
        q.append('=');
        q.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    private static String trimSlash(final String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        while (v.endsWith("/")) {
            v = v.substring(0, v.length() - 1);
        }
        return v;
    }

    private static String safe(final String value) {
        return value == null ? "" : value.trim();
    }
}
