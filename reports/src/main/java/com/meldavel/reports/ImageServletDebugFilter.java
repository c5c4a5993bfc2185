/*
 * Traces image requests whose URI contains /reportImage or /report_image by printing the URI,
 * query string, image and uuid parameters, cookie and session presence, and whether the session
 * holds a JasperPrint to standard output. When the image parameter ends in .png, the request goes
 * down the chain inside a wrapper that reports that parameter without the suffix, and the response
 * status is printed afterwards. Every other request passes through unchanged. No state is kept
 * between requests, and init only prints the filter name.
 */
package com.meldavel.reports;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

/**
 * Debug filter to trace /reportImage and /report_image requests and to strip
 * a trailing .png from the image parameter.
 */
public class ImageServletDebugFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        System.out.println("[ImageServletDebugFilter] Filter initialized successfully");
        System.out.println("[ImageServletDebugFilter] Filter name: " + filterConfig.getFilterName());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Requests that are not HTTP skip all tracing and reach the plain chain call at the end.
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpReq = (HttpServletRequest) request;
            String path = httpReq.getRequestURI();
            String queryString = httpReq.getQueryString();

            // Check for reportImage OR report_image
            if (path.contains("/reportImage") || path.contains("/report_image")) {
                System.out.println("========================================");
                System.out.println("[ImageServletDebugFilter] >>> FILTER HIT FOR /report_image <<<");
                System.out.println("[ImageServletDebugFilter] Request URI: " + path);
                System.out.println("[ImageServletDebugFilter] Query String: " + queryString);

                // Log parameters
                String imageParam = httpReq.getParameter("image");
                String uuidParam = httpReq.getParameter("uuid");
                System.out.println("[ImageServletDebugFilter] Image param: " + imageParam);
                System.out.println("[ImageServletDebugFilter] UUID param: " + uuidParam);

                // Log session info
                HttpSession session = httpReq.getSession(false);
                String sessionState = session != null ? "present" : "no-session";
                String cookieHeader = httpReq.getHeader("Cookie");
                System.out.println("[ImageServletDebugFilter] Cookie header: " + (cookieHeader != null ? "present" : "none"));
                System.out.println("[ImageServletDebugFilter] JSESSIONID: " + sessionState);

                if (session != null) {
                    // Looks up the filled report under this session attribute name, so the trace
                    // shows whether a report is held in the session.
                    Object jasperPrint = session.getAttribute("net.sf.jasperreports.jakarta.jasper_print");
                    System.out.println("[ImageServletDebugFilter] Has JasperPrint: " + (jasperPrint != null));
                    if (jasperPrint != null) {
                        System.out.println("[ImageServletDebugFilter] JasperPrint class: " + jasperPrint.getClass().getName());
                    }
                } else {
                    System.out.println("[ImageServletDebugFilter] WARNING: No session found!");
                }

                // Check if image parameter has .png extension and strip it
                if (imageParam != null && imageParam.endsWith(".png")) {
                    // The length minus four removes exactly the ".png" suffix; for example
                    // "img_0_0_1.png" (13 chars) becomes "img_0_0_1" (9 chars).
                    String strippedImage = imageParam.substring(0, imageParam.length() - 4);
                    System.out.println("[ImageServletDebugFilter] Stripping .png extension: " + imageParam + " -> " + strippedImage);

                    // Create wrapped request with stripped image parameter
                    HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper(httpReq) {
                        // Only the "image" name is replaced; any other name is answered by the
                        // wrapped request.
                        @Override
                        public String getParameter(String name) {
                            if ("image".equals(name)) {
                                return strippedImage;
                            }
                            return super.getParameter(name);
                        }
                    };

                    // Downstream code receives the wrapper, so its getParameter("image") calls see
                    // the stripped value.
                    chain.doFilter(wrappedRequest, response);

                    // Log response status
                    HttpServletResponse httpResp = (HttpServletResponse) response;
                    // Printed after the chain returns, so the status is whatever downstream
                    // processing set.
                    System.out.println("[ImageServletDebugFilter] Response status: " + httpResp.getStatus());
                    System.out.println("========================================");
                    // Returning here keeps the final chain call below from running the chain a
                    // second time for this request.
                    return;
                } else {
                    System.out.println("[ImageServletDebugFilter] Image param does not have .png extension, passing through");
                    System.out.println("========================================");
                }
            }
        }

        // Reached for non-HTTP requests, non-matching paths and image values that are null or lack
        // the .png suffix.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        // Nothing to cleanup
    }
}
