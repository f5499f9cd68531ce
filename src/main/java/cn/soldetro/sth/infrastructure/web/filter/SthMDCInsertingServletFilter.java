/*
 * Fills the SLF4J MDC with request details before passing the request on, and empties it
 * afterwards, so log lines written while the request is handled can include them. Non-HTTP
 * requests record only the remote host. HTTP requests also add URI, URL, query string, User-Agent
 * and Referer when present.
 */
package cn.soldetro.sth.infrastructure.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.slf4j.MDC;

public class SthMDCInsertingServletFilter implements Filter {

    public void init(FilterConfig config) throws ServletException {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {

        insertIntoMDC(request);
        try {
            chain.doFilter(request, response);
        } finally {
            clearMDC();
        }

    }

    void insertIntoMDC(ServletRequest request) {
        MDC.put("req.remoteHost", request.getRemoteHost());

        if (!(request instanceof HttpServletRequest)) {
            return;
        }

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;

        putMdcIfNonNull("req.requestURI", httpServletRequest.getRequestURI());
        // getRequestURL returns a StringBuffer, which putMdcIfNonNull turns into a String.
        putMdcIfNonNull("req.requestURL", httpServletRequest.getRequestURL());
        putMdcIfNonNull("req.queryString", httpServletRequest.getQueryString());
        putMdcIfNonNull("req.userAgent", httpServletRequest.getHeader("User-Agent"));
        putMdcIfNonNull("req.referer", httpServletRequest.getHeader("Referer"));
    }

    /**
     * Put entries into MDC, ignoring null values
     */
    protected void putMdcIfNonNull(@NonNull String key, Object value) {
        // An absent header or query string is skipped rather than stored.
        if (value != null) {
            MDC.put(key, String.valueOf(value));
        }
    }

    void clearMDC() {
        MDC.clear();
    }

    public void destroy() {

    }
}
