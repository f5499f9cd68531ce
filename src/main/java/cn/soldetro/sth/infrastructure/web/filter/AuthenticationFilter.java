/*
 * Lets a request through when the session holds a "user" attribute or when the first segment of
 * its path is on a fixed allow list, and otherwise redirects to the login page with the original
 * address attached. init fills the patterns list that allow reads, so init must run before any
 * doFilter call.
 */
package cn.soldetro.sth.infrastructure.web.filter;

import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 登录获取拦截器.
 *
 */
public class AuthenticationFilter implements Filter {

    public List<String> patterns;

    @Override
    public void destroy(){
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rsp = (HttpServletResponse) response;

        // The checked path is servlet path plus path info, so it excludes the context path: with
        // context /app, a request to /app/resources/a.css is checked as /resources/a.css.
        String path = req.getServletPath();
        if (req.getPathInfo() != null) {
            path = path + req.getPathInfo();
        }
        // getSession() creates a session when none exists, so even rejected requests get one.
        if (req.getSession().getAttribute("user") == null && !allow(path)) {
            //跳转到登录页面
            String url = req.getRequestURI();
            if (SthStringUtils.isNotBlank(req.getQueryString())) {
                url = url + "?" + req.getQueryString();
            }
            // Example: /app/order?id=1 becomes %2Fapp%2Forder%3Fid%3D1, so its own ? and = stay
            // inside the single url parameter value.
            url = URLEncoder.encode(url, "utf-8");
            rsp.sendRedirect(req.getContextPath() + "/login?url=" + url);
        } else {
            //已登录或无需拦截
            chain.doFilter(request, response);
        }
    }

    /**
     * 判断访问的url是否无需拦截，只看第一段路径.
     */
    private boolean allow(String url) {
        boolean isAllow = false;
        // Only the first segment counts: "/login.html" gives "login.html", which passes through
        // the "login." prefix rule, while "/loginx" gives "loginx" and fails.
        String segment = SthStringUtils.substringBefore(SthStringUtils.removeStart(url, "/"), "/");
        for (String pattern : patterns) {
            if (segment.equals(pattern) || segment.startsWith(pattern + ".")) {
                isAllow = true;
                break;
            }
        }
        return isAllow;
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        //不需要拦截的url
        patterns = new ArrayList<String>();
        patterns.add("login");
        patterns.add("authenticate");
        patterns.add("resources");
        patterns.add("messageSources");
    }

}
