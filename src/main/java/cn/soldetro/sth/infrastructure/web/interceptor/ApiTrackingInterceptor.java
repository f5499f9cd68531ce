/*
 * Times each handled request: preHandle stamps the start in a request attribute, and
 * afterCompletion reads it back to log method, URI, handler, status and elapsed milliseconds.
 */
package cn.soldetro.sth.infrastructure.web.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Logs one line for each API call once it is complete: method, URI, handler, status and elapsed time.
 */
public class ApiTrackingInterceptor extends HandlerInterceptorAdapter {

    private static final Logger log = LoggerFactory.getLogger(ApiTrackingInterceptor.class);

    /**
     * Prefixing with the class name keeps the attribute from clashing with other request
     * attributes.
     */
    private static final String START_TIME_ATTRIBUTE = ApiTrackingInterceptor.class.getName() + ".startTime";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(START_TIME_ATTRIBUTE, System.currentTimeMillis());
        // Always true, so timing never stops a request from being handled.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        Long startTime = (Long) request.getAttribute(START_TIME_ATTRIBUTE);
        // A missing start time logs 0 ms instead of failing when the null is unboxed.
        long elapsed = startTime == null ? 0 : System.currentTimeMillis() - startTime;

        log.info("API {} {} handler: {}, status: {}, {} ms", request.getMethod(), request.getRequestURI(), handler,
                response.getStatus(), elapsed);
    }
}
