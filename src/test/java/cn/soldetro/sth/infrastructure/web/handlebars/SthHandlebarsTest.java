/*
 * Boots a minimal Spring context with @EnableSthHandlebars, a HandlebarsViewResolver bean and one
 * HandlebarsConfigurer bean, then checks helper output and error messages by rendering inline
 * templates. Every test goes through render, which compiles a template with the resolver's own
 * Handlebars instance and applies it to a context. refusal expects rendering to fail and returns
 * the message that explains why. operands builds the map the stringOperation block reads.
 */
package cn.soldetro.sth.infrastructure.web.handlebars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.springmvc.HandlebarsViewResolver;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = SthHandlebarsTest.Config.class)
public class SthHandlebarsTest {

    @Configuration
    @EnableSthHandlebars
    static class Config {

        @Bean
        public HandlebarsViewResolver handlebarsViewResolver() {
            return new HandlebarsViewResolver();
        }

        @Bean
        public HandlebarsConfigurer shoutHelper() {
            // The Helper<String> cast types the first parameter as String so toUpperCase applies
            // directly; rendering "hi" gives "HI".
            return handlebars -> handlebars.registerHelper("shout", (Helper<String>) (text, options) -> text.toUpperCase());
        }
    }

    @Autowired
    private HandlebarsViewResolver viewResolver;

    private String render(String template, Object context) throws Exception {
        Handlebars handlebars = viewResolver.getHandlebars();
        return handlebars.compileInline(template).apply(context);
    }

    /**
     * fail() throws an AssertionError, which the RuntimeException catch does not trap, so a
     * template that renders without error fails the test. The return null is there only to satisfy
     * the compiler.
     */
    private String refusal(String template, Object context) throws Exception {
        try {
            render(template, context);
            fail();
            return null;
        } catch (RuntimeException e) {
            // The helper's own message is expected on the cause of the exception thrown from
            // rendering, not on the exception itself.
            return e.getCause().getMessage();
        }
    }

    private static Map<String, Object> operands(Object left, String operator, Object right) {
        Map<String, Object> context = new HashMap<>();
        context.put("left", left);
        context.put("operator", operator);
        context.put("right", right);
        return context;
    }

    @Test
    public void valueHelpers() throws Exception {
        // Triple braces stop HTML escaping, so the JSON quotes come out literally.
        assertEquals("{\"a\":1}", render("{{{jsonConvert this}}}", java.util.Collections.singletonMap("a", 1)));
        // With no pattern, the number gets thousands grouping and two decimals: 1234567.891
        // becomes "1,234,567.89".
        assertEquals("1,234,567.89", render("{{formatNumber this}}", 1234567.891));
        assertEquals("1234567.9", render("{{formatNumber this \"0.0\"}}", 1234567.891));
        // Text longer than the limit is cut to five characters plus "..."; text within the limit
        // comes back unchanged.
        assertEquals("abcde...", render("{{stringDisplay this 5}}", "abcdefgh"));
        assertEquals("abc", render("{{stringDisplay this 5}}", "abc"));
        assertEquals("#stringDisplay must be [string maxLength] parameters.", refusal("{{stringDisplay this}}", "abc"));
    }

    @Test
    public void stringOperationBlocks() throws Exception {
        // The main section renders when the comparison holds, and the else section renders
        // otherwise.
        String template = "{{#stringOperation left operator right}}yes{{else}}no{{/stringOperation}}";
        assertEquals("yes", render(template, operands("a", "equals", "a")));
        assertEquals("no", render(template, operands("a", "equals", "b")));
        assertEquals("yes", render(template, operands("a", "notEquals", "b")));
        assertEquals("yes", render(template, operands("A", "equalsIgnoreCase", "a")));
        assertEquals("no", render(template, operands("A", "notEqualsIgnoreCase", "a")));
        assertEquals("yes", render(template, operands("abc", "match", "a.c")));
        // "in" tests the left value against the comma-separated items on the right.
        assertEquals("yes", render(template, operands("b", "in", "a,b,c")));
        // Two nulls count as equal, but null against a string does not.
        assertEquals("yes", render(template, operands(null, "equals", null)));
        assertEquals("no", render(template, operands("a", "equals", null)));
        assertEquals("like is unknown operator.", refusal(template, operands("a", "like", "a")));
        assertEquals("#stringOperation must have [leftOperand operator rightOperand] parameters.",
                refusal("{{#stringOperation left operator}}yes{{/stringOperation}}", operands("a", "equals", "a")));
    }

    @Test
    public void aConfigurerRegistersItsOwnHelper() throws Exception {
        assertEquals("HI", render("{{shout this}}", "hi"));
    }
}
