/*
 * Adds labels to every SQL statement Hibernate prepares, so each query shows where it came from.
 * The statement is wrapped in comments carrying the application name and the host name. Request
 * data from the logging MDC is added when present. The application name is static and shared by
 * all instances, so initApplicationName should run before statements are prepared; until then the
 * default name is used.
 */
package cn.soldetro.sth.infrastructure.persist.jpa.hiberbate.interceptor;

import cn.soldetro.sth.infrastructure.util.SthLocalHostUtils;
import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.hibernate.EmptyInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 作为 Hibernate 拦截器，拦截 Hibernate 数据库查询记录，然后将数据库查询语句修改为如下格式 ：
 *
 * /* {applicationName} * / （不含空格）
 * sql
 * /* Hostname : hostName * / （不含空格）
 */
public class SthHibernateInterceptor extends EmptyInterceptor {

    private static final Logger log = LoggerFactory.getLogger(SthHibernateInterceptor.class);

    public static final String DEFAULT_APPLICATION_NAME = "No_AppName";

    /**
     * Static, so one call to initApplicationName changes the name for every interceptor instance,
     * including ones already built.
     */
    private static String applicationName = DEFAULT_APPLICATION_NAME;

    /**
     * Looked up once when the instance is built and reused for every statement, not resolved per
     * query.
     */
    private String hostname = SthLocalHostUtils.getLocalHostName();

    /**
     * 设置写入 SQL 注释中的应用名称，不能为空
     */
    public static void initApplicationName(String applicationName) {
        // Rejects blank names, so the first comment in the SQL never becomes empty or whitespace
        // only.
        Preconditions.checkArgument(SthStringUtils.isNotBlank(applicationName), "applicationName cannot be empty.");

        log.info("Setting SthHibernateInterceptor application name : {}", applicationName);

        SthHibernateInterceptor.applicationName = applicationName;
    }

    @Override
    public String onPrepareStatement(String sql) {
        StringBuilder clientInfoBuilder = new StringBuilder("/* ");

        clientInfoBuilder.append(applicationName).append(" */ ");

        clientInfoBuilder.append(sql);

        clientInfoBuilder.append(" /* Hostname : ")
                .append(hostname);

        // Must run before the closing marker is appended so that the MDC pairs land inside the
        // hostname comment.
        populateMdcInfo(clientInfoBuilder);

        clientInfoBuilder.append(" */ \n");

        return clientInfoBuilder.toString();
    }

    protected void populateMdcInfo(StringBuilder clientInfoBuilder) {
        Map mdcContext = MDC.getCopyOfContextMap();

        // There is no MDC context on threads that never set one; the statement then carries only
        // the host name.
        if (null == mdcContext) {
            return;
        }

        // Fixed keys in a fixed order; each present key adds ", key: value" to the hostname
        // comment.
        addMdc(clientInfoBuilder, mdcContext, "req.requestURI");
        addMdc(clientInfoBuilder, mdcContext, "req.handlerMethod");
    }

    protected void addMdc(StringBuilder clientInfoBuilder, Map mdcContext, String mdcKey) {
        // Absent keys add nothing, but a key present with a null value is written as the text
        // "null" by String.valueOf.
        if (!mdcContext.containsKey(mdcKey)) {
            return;
        }

        clientInfoBuilder
                .append(", ").append(mdcKey).append(": ")
        ;

        // 值可能来自请求，拆开其中的注释符，避免注释提前结束或嵌套
        String value = SthStringUtils.replace(String.valueOf(mdcContext.get(mdcKey)), "*/", "* /");
        clientInfoBuilder.append(SthStringUtils.replace(value, "/*", "/ *"));
    }

    public String getHostname() {
        return hostname;
    }

}
