/*
 * Tags the current thread's MDC with the controller class and method while a request is handled:
 * preHandle sets the key and afterCompletion removes it.
 */
package cn.soldetro.sth.infrastructure.web.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Puts the handling controller method into the MDC while the request is handled, e.g.
 * "com.x.OrderController#list", so that logs and SQL comments name it.
 */
public class SthHandlerInfoMDCInterceptor extends HandlerInterceptorAdapter {

    public static final String HANDLER_METHOD_MDC_KEY = "req.handlerMethod";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Other handlers, such as static resource handlers, leave the MDC unchanged.
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            MDC.put(HANDLER_METHOD_MDC_KEY,
                    handlerMethod.getBeanType().getName() + "#" + handlerMethod.getMethod().getName());
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // The MDC is bound to the thread, so without this removal a pooled thread would carry the
        // value into its next request.
        MDC.remove(HANDLER_METHOD_MDC_KEY);
    }
}
