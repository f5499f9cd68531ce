/*
 * Wraps each request so that parameter reads return Base64-decoded values. For a given name, a
 * read first looks up the parameter whose name is the URL-safe Base64 form of that name. It falls
 * back to the plain name unless encoding is forced, then decodes the value. Whether a value is
 * decoded is decided on each read by the force flag, the BASE64_PARAM_VALUE request parameter, or
 * a header of the same name. Requests whose URI matches an exclude pattern get their parameters
 * unchanged. Both settings are fields set through the setters before requests arrive.
 */
package cn.soldetro.sth.infrastructure.web.filter;

import cn.soldetro.sth.infrastructure.web.util.InternalUsedRequestParam;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.springframework.util.PatternMatchUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 请求传输参数Base64编码过滤器.
 *
 */
public class Base64EncodeRequestParamsFilter extends OncePerRequestFilter {

    /**
     * When true, every non-internal value is decoded whatever the request says, and the plain-name
     * fallback is off, so only encoded-name parameters are visible.
     */
    private boolean forceEncodingParamValue = false;

    /**
     * 用于指定忽略过滤的URI通配符模式, 多个用逗号分隔.
     */
    private String excludeURIPatters = null;

    /**
     * forceEncodingParamValue.
     *
     * @param forceEncodingParamValue forceEncodingParamValue
     */
    public void setForceEncodingParamValue(boolean forceEncodingParamValue) {
        this.forceEncodingParamValue = forceEncodingParamValue;
    }

    /**
     * excludeURIPatters.
     *
     * @param excludeURIPatters excludeURIPatters
     */
    public void setExcludeURIPatters(String excludeURIPatters) {
        this.excludeURIPatters = excludeURIPatters;
    }

    /**
     * 从编码的参数中取出真实参数值.<br/>
     * 兼容ajax请求传递的非编码字符串.
     *
     * @param request                      请求
     * @param param                        请求参数名称
     * @param value                        请求参数值
     * @param paramValuesEncodeParamValue  ParamValuesEncode请求参数值
     * @return 解码后的参数值
     */
    public String filter(HttpServletRequest request, String param, String value, String paramValuesEncodeParamValue) {
        //字符串"(null)"视为null
        if (value == null || value.trim().equals("(null)")) {
            return null;
        }
        String ret = value;
        // Parameters listed in InternalUsedRequestParam are never decoded; others only when
        // isParamValuesEncode says so.
        if (ret != null && !InternalUsedRequestParam.isInternalUsedRequestParam(param)
                && this.isParamValuesEncode(request, paramValuesEncodeParamValue)) {
            try {
                // The decoder accepts both the URL-safe and the standard alphabet; for example
                // "MTIz" yields "123".
                ret = new String(new Base64(true).decode(ret), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return ret;
    }

    /**
     * 是否需要转码.
     *
     * @param request                     request
     * @param paramValuesEncodeParamValue ParamValuesEncode请求参数值
     * @return 是否转码
     */
    private boolean isParamValuesEncode(HttpServletRequest request, String paramValuesEncodeParamValue) {
        // Precedence: the force flag first, then the request parameter compared case-sensitively,
        // then the header compared ignoring case; anything else means no decoding.
        if (forceEncodingParamValue) {
            return true;
        }
        if ("false".equals(paramValuesEncodeParamValue)) {
            return false;
        }
        if ("true".equals(paramValuesEncodeParamValue)) {
            return true;
        }
        String encodingValue = request.getHeader(InternalUsedRequestParam.BASE64_PARAM_VALUE.getParam());
        return "true".equalsIgnoreCase(encodingValue);
    }

    /**
     * 判断是否忽略过滤.
     *
     * @param request 当前HttpServletRequest
     * @return true=忽略, false=不忽略
     */
    private boolean excludeURI(HttpServletRequest request) {
        if (excludeURIPatters == null) {
            return false;
        }
        // Entries are not trimmed, so a space after a comma stays part of the pattern.
        String[] excludeURIPatternsArr = excludeURIPatters.split(",");
        String contextPath = request.getContextPath();
        if (!contextPath.equals("/")) {
            for (int i = 0; i < excludeURIPatternsArr.length; i++) {
                if (excludeURIPatternsArr[i].startsWith("/")) {
                    excludeURIPatternsArr[i] = contextPath + excludeURIPatternsArr[i];
                }
            }
        }
        // simpleMatch supports * wildcards and returns true when any pattern matches the whole
        // request URI.
        return PatternMatchUtils.simpleMatch(excludeURIPatternsArr,
                request.getRequestURI());
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public String getParameter(String name) {
                // The exclusion is evaluated again on every read, against the URI of the wrapped
                // request.
                if (excludeURI(request)) {
                    return super.getParameter(name);
                }
                // Example: name "id" is looked up as "aWQ", its unpadded URL-safe Base64 form.
                String value = super.getParameter(this.getEncodingParam(name));
                if (value == null && !forceEncodingParamValue) {
                    value = super.getParameter(name);
                }
                // filter receives the wrapper itself, so its header lookup goes through the
                // wrapped request.
                return filter(this, name, value, this.paramValuesEncodeParamValue());
            }

            @Override
            public String[] getParameterValues(String name) {
                if (excludeURI(request)) {
                    return super.getParameterValues(name);
                }
                String[] values = super.getParameterValues(this.getEncodingParam(name));
                if (values == null && !forceEncodingParamValue) {
                    values = super.getParameterValues(name);
                }
                if (values == null) {
                    return null;
                }
                // Each element is decoded in place in the array returned by the wrapped request,
                // and that same array is returned.
                for (int i = 0; i < values.length; i++) {
                    values[i] = filter(this, name, values[i], this.paramValuesEncodeParamValue());
                }
                return values;
            }

            /**
             * 根据指定参数名称取得当前编码后的参数名称.
             *
             * @param name 编码前参数名称
             * @return 编码后参数名称
             */
            private String getEncodingParam(String name) {
                String encodeParam = name;
                try {
                    encodeParam = new Base64(true).encodeAsString(
                            encodeParam.getBytes("UTF-8"));
                    // trim strips whitespace the encoder may add, such as a line separator, so the
                    // name matches what the client sent.
                    encodeParam = encodeParam.trim();
                } catch (UnsupportedEncodingException e) {
                }
                return encodeParam;
            }

            /**
             * 获取ParamValuesEncode请求参数值.
             *
             * @return ParamValuesEncode请求参数值
             */
            private String paramValuesEncodeParamValue() {
                // The read goes through super, not the overridden getParameter, so the flag is
                // taken raw and the lookup does not recurse into decoding.
                return super.getParameter(InternalUsedRequestParam.BASE64_PARAM_VALUE.getParam());
            }
        }, response);
    }

}
