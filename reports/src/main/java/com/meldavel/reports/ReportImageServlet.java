package com.meldavel.reports;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.reflect.Method;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.renderers.Renderable;

/**
 * Serves rendered report images, identified by the {@code uuid} and
 * {@code image} request parameters.
 *
 * <p><b>Lookup order</b> (first non-null wins):
 * <ol>
 *   <li><b>Primary</b>: {@link ReportImageStore}, by exact name and then by
 *   name aliases (see {@link #lookupImageAlias}).</li>
 *   <li><b>Secondary</b>: extract bytes from the {@link JasperPrint}'s element tree
 *   in the calling HTTP session via {@link #extractImageFromSession}.</li>
 * </ol>
 */
public class ReportImageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;



    @Override
    public void init() throws ServletException {
        super.init();
        if (PerformanceProfiler.isEnabled()) {
            System.out.println("[report_image] ReportImageServlet initialized name=" + getServletName());
        }
    }

    @Override
    protected void doGet(final HttpServletRequest req,
                         final HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST are handled identically so image URLs work from plain img tags.
        doPost(req, resp);
    }

    @Override
    protected void doPost(final HttpServletRequest req,
                          final HttpServletResponse resp) throws ServletException, IOException {
        final String uuid      = req.getParameter("uuid");
        final String imageName = req.getParameter("image");

        // Both parameters are required; whitespace-only counts as missing.
        if (uuid == null || uuid.trim().isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: uuid");
            return;
        }
        if (imageName == null || imageName.trim().isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: image");
            return;
        }

        // ── Primary: ReportImageStore ──
        byte[] imageBytes = ReportImageStore.get(uuid, imageName);
        // Aliases cover a stored name differing only by a ".png" or ".svg" suffix.
        if (imageBytes == null) {
            imageBytes = lookupImageAlias(uuid, imageName);
        }

        // ── Secondary: extract from the HTTP session's JasperPrint ──
        final boolean extractedFromSession = (imageBytes == null);
        if (extractedFromSession) {
            // The session fallback ignores uuid and uses whatever print the session holds last.
            imageBytes = extractImageFromSession(req, imageName);
        }
        final boolean found = (imageBytes != null);

        if (PerformanceProfiler.isEnabled()) {
            System.out.println("[report_image] uuid=" + uuid
                + " image=" + imageName
                + " found=" + found
                + " storedCount=" + ReportImageStore.countFor(uuid));
        }

        if (!found) {
            // Descriptive 404 instead of a placeholder image.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND,
                "Image not found: uuid=" + uuid + ", image=" + imageName);
            return;
        }

        // Content type comes from the requested name; a suffix-less name whose ".svg" variant is
        // stored is SVG.
        final boolean svg = ReportImageStore.get(uuid, imageName + ".svg") != null;
        resp.setContentType(getContentType(svg ? imageName + ".svg" : imageName));
        resp.getOutputStream().write(imageBytes);
        resp.getOutputStream().flush();
    }

    /**
     * Extracts an image's bytes from the {@link JasperPrint} stored in the
     * HTTP session, using the page and element indexes encoded in the
     * image name.
     *
     * @param req       current servlet request (used to look up the HTTP session)
     * @param imageName the {@code image=} request parameter
     * @return the image bytes, or {@code null} if not resolvable
     */
    private byte[] extractImageFromSession(final HttpServletRequest req, final String imageName) {
        try {
            // false avoids creating a session just to look up an image.
            final HttpSession session = req.getSession(false);
            if (session == null) return null;

            // Jakarta-namespace session attribute key.
            Object o = session.getAttribute("net.sf.jasperreports.jakarta.jasper_print");
            if (!(o instanceof JasperPrint)) {
                // Fall back to the legacy j2ee attribute key.
                o = session.getAttribute("net.sf.jasperreports.j2ee.jasper_print");
            }
            if (!(o instanceof JasperPrint)) return null;
            final JasperPrint print = (JasperPrint) o;

            // Strip a .png / .svg extension before splitting the name.
            String stripped = imageName;
            String lower = imageName.toLowerCase();
            if (lower.endsWith(".png") || lower.endsWith(".svg")) {
                // Both accepted extensions are four characters, hence the fixed length of 4.
                stripped = imageName.substring(0, imageName.length() - 4);
            }
            // Example: "img_0_3_1.png" gives page 0, element 3; the first and fourth fields are
            // not interpreted.
            final String[] parts = stripped.split("_");
            // Expect parts.length >= 4 with parts[1], parts[2] being the page and element indexes
            if (parts.length < 4) return null;
            // A non-numeric field throws NumberFormatException, caught below as "not resolvable".
            final int pageIdx = Integer.parseInt(parts[1]);
            final int elIdx   = Integer.parseInt(parts[2]);

            // Only upper bounds are checked; a negative index throws and is likewise caught below.
            if (print.getPages() == null || pageIdx >= print.getPages().size()) return null;
            final JRPrintPage page = print.getPages().get(pageIdx);
            if (page.getElements() == null || elIdx >= page.getElements().size()) return null;
            final JRPrintElement el = page.getElements().get(elIdx);
            if (!(el instanceof JRPrintImage)) return null;

            return extractImageBytes((JRPrintImage) el);
        } catch (Exception e) {
            System.err.println("[report_image] Error extracting from session: " + e.getMessage());
            return null;
        }
    }

    /**
     * Extracts the raw byte[] from a {@link JRPrintImage} via its renderer.
     *
     * <p>Tries (in order): {@code getImageData()}, then any public no-arg
     * {@code byte[]}-returning method.
     */
    private byte[] extractImageBytes(final JRPrintImage img) {
        try {
            final Renderable r = img.getRenderer();
            if (r == null) return null;

            try {
                // Reflection avoids depending on a specific renderer class; renderers lacking this
                // method fall to the generic scan.
                final Method m = r.getClass().getMethod("getImageData");
                final Object result = m.invoke(r);
                if (result instanceof byte[]) return (byte[]) result;
            } catch (NoSuchMethodException ignore) {
                // fall through to the generic search below
            } catch (Exception e) {
                if (PerformanceProfiler.isEnabled()) {
                    System.out.println("[report_image] getImageData() failed: " + e.getMessage());
                }
            }

            // Generic fallback: any public no-arg byte[]-returning method.
            for (final Method m : r.getClass().getMethods()) {
                if (m.getReturnType() != byte[].class) continue;
                if (m.getParameterCount() != 0) continue;
                try {
                    final Object result = m.invoke(r);
                    if (result instanceof byte[]) return (byte[]) result;
                } catch (Exception ignore) {
                    // try next method
                }
            }
            return null;
        } catch (Exception e) {
            System.err.println("[report_image] Error in extractImageBytes: " + e.getMessage());
            return null;
        }
    }

    /**
     * Tries alternate file names when the exact name isn't in
     * {@link ReportImageStore}: with a {@code .png} or {@code .svg} suffix
     * added, or with such a suffix removed.
     *
     * @return the image bytes, or {@code null} if every variant misses
     */
    private byte[] lookupImageAlias(final String uuid, final String imageName) {
        if (imageName == null) return null;

        // Try WITH .png / .svg suffix if we were asked without one
        final String lower = imageName.toLowerCase();
        // Without a known suffix, ".png" is preferred over ".svg".
        if (!lower.endsWith(".png") && !lower.endsWith(".svg")) {
            byte[] b = ReportImageStore.get(uuid, imageName + ".png");
            if (b != null) return b;
            return ReportImageStore.get(uuid, imageName + ".svg");
        }

        // Try WITHOUT suffix if we were asked with one
        final String stripped = imageName.substring(0, imageName.length() - 4);
        return ReportImageStore.get(uuid, stripped);
    }



    /**
     * Infers the response Content-Type from the image file extension.
     */
    private String getContentType(final String imageName) {
        if (imageName == null) return "application/octet-stream";
        final String lower = imageName.toLowerCase();
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        // Default: PNG.
        return "image/png";
    }
}
