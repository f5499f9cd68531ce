/*
 * Checks the SQL that onPrepareStatement returns. The application name goes in a leading comment,
 * and a trailing comment holds the host name plus any request values found in the MDC. The
 * application name is static state set by initApplicationName, and the MDC is thread-local. So
 * clearMdc runs after each test to keep keys from reaching the next one.
 */
package cn.soldetro.sth.infrastructure.persist;

import static org.junit.Assert.assertEquals;

import cn.soldetro.sth.infrastructure.persist.jpa.hiberbate.interceptor.SthHibernateInterceptor;
import cn.soldetro.sth.infrastructure.util.SthLocalHostUtils;

import org.junit.After;
import org.junit.Test;
import org.slf4j.MDC;

public class SthHibernateInterceptorTest {

    @After
    public void clearMdc() {
        MDC.clear();
    }

    @Test
    public void commentsNameTheApplicationTheHostAndTheRequest() {
        SthHibernateInterceptor.initApplicationName("sth-test");
        SthHibernateInterceptor interceptor = new SthHibernateInterceptor();
        String host = SthLocalHostUtils.getLocalHostName();

        // With an empty MDC, only the host appears in the trailing comment.
        assertEquals("/* sth-test */ select 1 /* Hostname : " + host + " */ \n", interceptor.onPrepareStatement("select 1"));

        MDC.put("req.handlerMethod", "OrderController#list");
        assertEquals("/* sth-test */ select 1 /* Hostname : " + host + ", req.handlerMethod: OrderController#list */ \n",
                interceptor.onPrepareStatement("select 1"));

        MDC.put("req.requestURI", "/orders");
        // Once both keys are set, the URI is listed before the handler method, whatever order they
        // were put in.
        assertEquals("/* sth-test */ select 1 /* Hostname : " + host
                        + ", req.requestURI: /orders, req.handlerMethod: OrderController#list */ \n",
                interceptor.onPrepareStatement("select 1"));

        // a request path cannot end the comment early or open a nested one
        MDC.put("req.requestURI", "/a*/ or 1=1 /*b");
        assertEquals("/* sth-test */ select 1 /* Hostname : " + host
                        + ", req.requestURI: /a* / or 1=1 / *b, req.handlerMethod: OrderController#list */ \n",
                interceptor.onPrepareStatement("select 1"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aBlankApplicationNameIsRefused() {
        // A name made only of whitespace counts as blank and throws.
        SthHibernateInterceptor.initApplicationName(" ");
    }
}
