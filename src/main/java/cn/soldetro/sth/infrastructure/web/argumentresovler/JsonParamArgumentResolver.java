/*
 * Resolves Spring MVC handler arguments marked with @JsonParam by reading a single request
 * parameter as a JSON string and converting it with Jackson into the parameter's declared type.
 * supportsParameter gates the resolver on the annotation. resolveArgument then picks the parameter
 * name, fetches its value with required and default handling, and deserializes it. Every instance
 * uses one static ObjectMapper unless setObjectMapper replaces it for that instance.
 */
package cn.soldetro.sth.infrastructure.web.argumentresovler;

import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * json参数序列化,通过@JsonParam使java对象参数以json串格式接收
 */
public class JsonParamArgumentResolver implements HandlerMethodArgumentResolver {

    private static final Logger log = LoggerFactory.getLogger(JsonParamArgumentResolver.class);

    /**
     * Shared by every resolver that keeps the default, so changing its configuration affects all
     * of them.
     */
    public static final ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper();

    private ObjectMapper objectMapper = DEFAULT_OBJECT_MAPPER;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {

        JsonParam jsonParam = parameter.getParameterAnnotation(JsonParam.class);
        return jsonParam != null;
    }

    @Override
    public Object resolveArgument(MethodParameter methodParameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {

        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);

        JsonParam jsonParam = methodParameter.getParameterAnnotation(JsonParam.class);
        String paramName = extractParamName(methodParameter, jsonParam);
        String paramValue = extractParamValue(request, jsonParam, paramName);

        log.debug("@JsonParam deserializing paramName : {}, paramValue: {}", paramName, paramValue);

        // The JSON is read from a request parameter, not the body. The generic type keeps type
        // arguments, so a List<Item> holds Items.
        return objectMapper.readValue(paramValue, objectMapper.getTypeFactory().constructType(methodParameter.getGenericParameterType()));
    }

    private String extractParamName(MethodParameter methodParameter, JsonParam jsonParam) {

        // An empty annotation value falls back to the method parameter's own name.
        String paramName = jsonParam.value();
        if (SthStringUtils.isEmpty(paramName)) {
            paramName = methodParameter.getParameterName();
        }

        return paramName;
    }

    private String extractParamValue(HttpServletRequest request, JsonParam jsonParam, String paramName) {

        // Only an absent parameter counts as missing; a parameter sent as an empty string is
        // handed to Jackson unchanged.
        String paramValue = request.getParameter(paramName);
        if (paramValue == null) {
            // A missing required parameter fails before any deserialization; otherwise the
            // annotation's default text is parsed as the JSON instead.
            if (jsonParam.required())
                throw new IllegalArgumentException("'" + paramName + "' request parameter does not exist.");
            else
                paramValue = jsonParam.defaultValue();
        }

        return paramValue;
    }

    /**
     * Replaces the mapper for this instance only, and DEFAULT_OBJECT_MAPPER itself is left as it
     * was.
     */
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }
}
