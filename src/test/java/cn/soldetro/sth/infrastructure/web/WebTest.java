/*
 * Tests the web layer through MockMvc on a context built from AbstractSthWebMvcConfig. It covers
 * default JSON output and the date format, static resources, the MDC and API tracking
 * interceptors, @JsonParam arguments, the JAXB date adapter, and the authentication, Base64
 * parameter and MDC filters. A small controller returns fixed items, echoes request bodies, and
 * exposes the current MDC and request parameters, so each feature shows up in a response. setUp
 * rebuilds the shared mvc without filters before each test. Tests that need a filter build their
 * own MockMvc over the same context.
 */
package cn.soldetro.sth.infrastructure.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.soldetro.sth.infrastructure.config.web.AbstractSthWebMvcConfig;
import cn.soldetro.sth.infrastructure.util.SthDateUtils;
import cn.soldetro.sth.infrastructure.web.argumentresovler.JsonParam;
import cn.soldetro.sth.infrastructure.web.argumentresovler.JsonParamArgumentResolver;
import cn.soldetro.sth.infrastructure.web.filter.AuthenticationFilter;
import cn.soldetro.sth.infrastructure.web.filter.Base64EncodeRequestParamsFilter;
import cn.soldetro.sth.infrastructure.web.filter.SthMDCInsertingServletFilter;
import cn.soldetro.sth.infrastructure.web.interceptor.ApiTrackingInterceptor;
import cn.soldetro.sth.infrastructure.web.util.DefaultDateXmlAdapter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/test/resources")
@ContextConfiguration(classes = WebTest.WebConfig.class)
public class WebTest {

    /**
     * Written both as JSON by Spring and as XML by JAXB. Field access lets JAXB use the fields
     * directly, and the adapter writes the date in the library's default format.
     */
    @Data
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Item {
        private String name;
        private String note;
        @XmlJavaTypeAdapter(DefaultDateXmlAdapter.class)
        private Date createdAt;
    }

    @RestController
    public static class TestController {

        @RequestMapping("/item")
        public Item item() throws Exception {
            Item item = new Item();
            item.setName("a");
            // A fixed timestamp lets the JSON and XML assertions compare exact strings.
            item.setCreatedAt(SthDateUtils.getDefaultDateFormat().parse("2026-01-02 03:04:05"));
            return item;
        }

        @RequestMapping(value = "/item", method = RequestMethod.POST)
        public Item echo(@RequestBody Item item) {
            return item;
        }

        @RequestMapping("/mdc")
        public Map<String, String> mdc() {
            // Copies the MDC as the handler sees it, so tests can observe what the interceptors
            // and filters put there.
            return MDC.getCopyOfContextMap();
        }

        @RequestMapping("/json")
        public String json(@JsonParam("first") Item item, @JsonParam Item second, @JsonParam(required = false) Item third,
                           @JsonParam(required = false, defaultValue = "{\"name\":\"d\"}") Item fourth) {
            // Example: names "x" and "y", a null third and the default "d" for fourth give
            // "xynulld".
            return item.getName() + second.getName() + third + fourth.getName();
        }

        @RequestMapping("/json-list")
        public String jsonList(@JsonParam("items") List<Item> items) {
            return items.get(1).getName();
        }

        @RequestMapping({"/params", "/params-excluded"})
        public List<String> params(HttpServletRequest request) {
            // String.valueOf turns a missing parameter into the text "null", which is how absence
            // shows in the expected output.
            return Arrays.asList(String.valueOf(request.getParameter("name")), String.valueOf(request.getParameter("returnUrl")));
        }
    }

    @Configuration
    static class WebConfig extends AbstractSthWebMvcConfig {

        @Override
        protected void addInterceptors(InterceptorRegistry registry) {
            // Both interceptors come from helpers in the base class; the tests rely on them for
            // req.handlerMethod and for the API log line.
            addHandlerInfoMDCInterceptor(registry);
            addApiTrackingInterceptor(registry);
        }

        @Override
        protected void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
            // Without this resolver, the @JsonParam arguments of the controller could not be
            // filled.
            argumentResolvers.add(new JsonParamArgumentResolver());
        }

        @Bean
        public TestController testController() {
            // Declared as a bean so the MVC configuration maps its routes.
            return new TestController();
        }
    }

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Before
    public void setUp() {
        // Built fresh for each test, with no filters.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    private static Map<?, ?> json(ResultActions result) throws Exception {
        // Parses the response body into a map, for tests that check single keys.
        return new ObjectMapper().readValue(result.andReturn().getResponse().getContentAsString(), Map.class);
    }

    @Test
    public void objectsAreJsonByDefaultWithTheDefaultDateFormat() throws Exception {
        // The default converter writes JSON and formats the date in the default format; the unset
        // note still appears in the output rather than being left out.
        mvc.perform(get("/item")).andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
                .andExpect(content().string("{\"name\":\"a\",\"note\":\"\",\"createdAt\":\"2026-01-02 03:04:05\"}"));
        // The posted date string is parsed with the same format, so the echo gives back the
        // identical text.
        assertEquals("2026-01-02 03:04:05", json(mvc.perform(post("/item").contentType(MediaType.APPLICATION_JSON)
                .content("{\"createdAt\":\"2026-01-02 03:04:05\"}"))).get("createdAt"));
    }

    @Test
    public void resourcesAreServedFromWebInf() throws Exception {
        // Both the /resources and /error-resources paths are served as static files from the web
        // root.
        mvc.perform(get("/resources/x.css")).andExpect(content().string("body { color: red; }\n"));
        mvc.perform(get("/error-resources/e.txt")).andExpect(content().string("error page image\n"));
    }

    @Test
    public void interceptorsPutTheHandlerIntoTheMdcAndTrackTheCall() throws Exception {
        // Collects the log events of ApiTrackingInterceptor in memory. Setting INFO makes sure the
        // tracking line is logged whatever the test logging setup says.
        Logger logger = (Logger) LoggerFactory.getLogger(ApiTrackingInterceptor.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);

        // While the handler runs, the MDC names its controller class and method as class#mdc; the
        // next line shows the key is gone once the request is over.
        assertEquals(TestController.class.getName() + "#mdc", json(mvc.perform(get("/mdc"))).get("req.handlerMethod"));
        assertNull(MDC.get("req.handlerMethod"));
        // A static resource request is not tracked, so the one event expected below belongs to
        // /mdc.
        mvc.perform(get("/resources/x.css"));

        // Detaching before the assertions keeps the appender off the shared logger even if an
        // assertion fails.
        logger.detachAppender(appender);
        assertEquals(1, appender.list.size());
        String line = appender.list.get(0).getFormattedMessage();
        // Only fixed parts of the line are compared: the text up to and including "handler: ", and
        // the status text between ", status: " and the last ", ". The handler text and whatever
        // follows the last ", " go unchecked.
        assertEquals("API GET /mdc handler: ", line.substring(0, line.indexOf("handler: ") + 9));
        assertEquals(", status: 200", line.substring(line.indexOf(", status: "), line.lastIndexOf(", ")));
    }

    @Test
    public void jsonParamsAreReadFromRequestParameters() throws Exception {
        // Both required parameters are given and both optional ones are left out.
        mvc.perform(get("/json").param("first", "{\"name\":\"x\"}").param("second", "{\"name\":\"y\"}"))
                .andExpect(content().string("xynulld"));
        // The parameter holds a JSON array, and its element at index 1 is named "b".
        mvc.perform(get("/json-list").param("items", "[{\"name\":\"a\"},{\"name\":\"b\"}]")).andExpect(content().string("b"));
        try {
            // Leaving out the required first parameter makes the request fail. MockMvc rethrows
            // the handler's error wrapped, so the message is on the cause.
            mvc.perform(get("/json").param("second", "{}"));
            fail();
        } catch (Exception e) {
            assertEquals("'first' request parameter does not exist.", e.getCause().getMessage());
        }
    }

    @Test
    public void authenticationFilterRedirectsToLoginWithoutAUser() throws Exception {
        // Initialised with an empty MockFilterConfig, so the filter runs on its own defaults.
        AuthenticationFilter filter = new AuthenticationFilter();
        filter.init(new MockFilterConfig());
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(filter).build();

        // With no user in the session, the request goes to /login with the original path and query
        // URL-encoded in the url parameter: "/item?x=1&y=2" becomes "%2Fitem%3Fx%3D1%26y%3D2".
        mvc.perform(get("/item?x=1&y=2"))
                .andExpect(redirectedUrl("/login?url=%2Fitem%3Fx%3D1%26y%3D2"));
        // These paths pass without a redirect even with no user.
        for (String open : new String[] {"/login", "/login.html", "/authenticate", "/resources/x.css", "/messageSources"}) {
            mvc.perform(get(open)).andExpect(redirectedUrl(null));
        }
        // only the first segment opens a path, and a nested path goes to the context's login
        mvc.perform(get("/app/a/login").contextPath("/app")).andExpect(redirectedUrl("/app/login?url=%2Fapp%2Fa%2Flogin"));
        MockHttpSession session = new MockHttpSession();
        // With a "user" attribute in the session, the request reaches the controller and gets
        // status 200.
        session.setAttribute("user", "u");
        mvc.perform(get("/item").session(session)).andExpect(status().isOk());
    }

    private static String encode(String text) {
        // URL-safe Base64 without padding, the form the filter decodes; for example "a" becomes
        // "YQ".
        return Base64.encodeBase64URLSafeString(text.getBytes());
    }

    @Test
    public void base64FilterDecodesEncodedParameters() throws Exception {
        Base64EncodeRequestParamsFilter filter = new Base64EncodeRequestParamsFilter();
        // Comma-separated patterns in which "*" matches the rest of a path. Matching ignores the
        // context path, as the /app request below shows.
        filter.setExcludeURIPatters("/params-excluded*,/other");
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(filter).build();

        // With the bpvs header set, both the parameter name and its value are decoded; returnUrl,
        // sent unencoded, comes through unchanged.
        mvc.perform(get("/params").header("bpvs", "true").param(encode("name"), encode("张三")).param("returnUrl", "/x"))
                .andExpect(content().string("[\"张三\",\"/x\"]"));
        // The flag works as a request parameter too, and the decoded value keeps its space.
        mvc.perform(get("/params").param("bpvs", "true").param(encode("name"), encode("a b")))
                .andExpect(content().string("[\"a b\",\"null\"]"));
        // Without the flag nothing is decoded, and the literal value "(null)" reaches the handler
        // as null.
        mvc.perform(get("/params").param("name", "(null)")).andExpect(content().string("[\"null\",\"null\"]"));
        // A bpvs parameter of false outweighs the header, so the plain value is not decoded.
        mvc.perform(get("/params").header("bpvs", "true").param("bpvs", "false").param("name", "plain"))
                .andExpect(content().string("[\"plain\",\"null\"]"));
        // An excluded path is not decoded even with the flag, so the handler sees the encoded
        // "YQ", with or without a context path.
        mvc.perform(get("/app/params-excluded").contextPath("/app").header("bpvs", "true").param("name", encode("a")))
                .andExpect(content().string("[\"YQ\",\"null\"]"));
        mvc.perform(get("/params-excluded").header("bpvs", "true").param("name", encode("a")))
                .andExpect(content().string("[\"YQ\",\"null\"]"));

        // The setting is read on each request, so the same filter instance now decodes without any
        // flag.
        filter.setForceEncodingParamValue(true);
        mvc.perform(get("/params").param(encode("name"), encode("forced"))).andExpect(content().string("[\"forced\",\"null\"]"));
    }

    @Test
    public void mdcFilterFillsTheMdcDuringTheChainOnly() throws Exception {
        // The filter puts request details into the MDC while the rest of the chain runs.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(new SthMDCInsertingServletFilter()).build();

        Map<?, ?> mdc = json(mvc.perform(get("/mdc?q=1").header("User-Agent", "junit")));

        assertEquals("/mdc", mdc.get("req.requestURI"));
        assertEquals("q=1", mdc.get("req.queryString"));
        assertEquals("junit", mdc.get("req.userAgent"));
        // After the request the keys are removed, so nothing is left on this thread for later
        // work.
        assertNull(MDC.get("req.requestURI"));
    }

    @Test
    public void dateXmlAdapterWritesAndReadsTheDefaultFormat() throws Exception {
        StringWriter xml = new StringWriter();
        // JAXB writes the date through DefaultDateXmlAdapter, so the element holds the default
        // format.
        JAXB.marshal(new TestController().item(), xml);

        assertEquals(true, xml.toString().contains("<createdAt>2026-01-02 03:04:05</createdAt>"));
        // Reading the XML back gives an equal Date, so this value survives the format without
        // loss.
        assertEquals(new TestController().item().getCreatedAt(), JAXB.unmarshal(new StringReader(xml.toString()), Item.class).getCreatedAt());
    }
}
