/*
 * Returns a plain-text diagnostic for the caller's session: the raw Cookie header, the session ID,
 * and whether a JasperPrint is stored under the JasperReports session attribute, together with its
 * class.
 */
package com.meldavel.reports;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;

public class SessionPingServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException {
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        
        String cookieHeader = req.getHeader("Cookie");
        out.println("Cookie header: " + (cookieHeader != null ? cookieHeader : "none"));
        
        // Passing false means this probe never creates a session, so it reports what already
        // exists.
        HttpSession s = req.getSession(false);
        if (s == null) {
            out.println("No session found");
            out.println("Note: Session is required for ImageServlet to work");
            return;
        }
        
        String sessionId = s.getId();
        // This is the attribute name under which the JasperReports Jakarta servlet integration
        // stores the current JasperPrint.
        Object jasperPrint = s.getAttribute("net.sf.jasperreports.jakarta.jasper_print");
        
        out.println("JSESSIONID=" + sessionId);
        out.println("hasJasperPrint=" + (jasperPrint != null));
        if (jasperPrint != null) {
            out.println("jasperPrintClass=" + jasperPrint.getClass().getName());
        } else {
            out.println("WARNING: JasperPrint not found in session!");
            out.println("Expected attribute: net.sf.jasperreports.jakarta.jasper_print");
        }
    }
}
