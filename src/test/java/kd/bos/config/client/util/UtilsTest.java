/*
 * Unit tests that pin the exact outputs of the string helpers: variable substitution, type-aware
 * value rendering, name trimming, sub-key expansion and config paths built from the configUrl
 * property.
 */
package kd.bos.config.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void varUtilsReplacesNamesIgnoringCase() {
        Map<String, String> vars = new HashMap<>();
        // This key has a trailing space and a capital letter yet still matches {{ host}}, so names
        // are compared trimmed and without case on both sides.
        vars.put("Host ", "h");
        vars.put("port", "1");
        assertEquals("http://h:1/x", VarUtils.get("http://{{ host}}:{{PORT}}/x", vars));
        assertEquals("no vars", VarUtils.get("no vars", vars));
        try {
            // A name with no value must throw IllegalArgumentException that names the variable.
            VarUtils.get("{{other}}", vars);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Variable other not configured.", e.getMessage());
        }
    }

    @Test
    public void stringUtilsValueOfByType() {
        // Booleans render as 1 or 0, whether the type comes as a Class or as a class name; null
        // gives an empty string and an unknown class name gives null.
        assertEquals("1", StringUtils.valueOf(boolean.class, true));
        assertEquals("0", StringUtils.valueOf("java.lang.Boolean", false));
        assertEquals("7", StringUtils.valueOf(Integer.class, 7));
        assertEquals("", StringUtils.valueOf(Long.class, null));
        assertEquals("[1,0]", StringUtils.valueOf(Boolean[].class, new Boolean[] { true, false }));
        assertEquals("{a:1}", StringUtils.valueOf(Map.class, Collections.singletonMap("a", 1)));
        assertEquals("x", StringUtils.valueOf(StringBuilder.class, new StringBuilder("x")));
        assertEquals(null, StringUtils.valueOf("no.such.Type", 1));
    }

    @Test
    public void stringUtilsTextRules() {
        assertEquals("name", StringUtils.dropString(".", "kd.bos.Name", true));
        assertEquals("Name", StringUtils.dropString(".", "kd.bos.Name", false));
        // With no separator present the text comes back unchanged, even when lower-casing is asked
        // for.
        assertEquals("Name", StringUtils.dropString("/", "Name", true));
        assertEquals("name", StringUtils.dropString("/", "/Name", true));
        assertEquals("getName", StringUtils.buildString("get", "name", true));
        assertEquals("getname", StringUtils.buildString("get", "name", false));
        assertTrue(StringUtils.toBoolean("Y") && StringUtils.toBoolean("1") && StringUtils.toBoolean("TRUE"));
        assertFalse(StringUtils.toBoolean("no") || StringUtils.toBoolean(null));
        assertTrue(StringUtils.isEmpty(" ") && StringUtils.isEmpty(null) && StringUtils.isNotEmpty("a"));
        assertEquals("", StringUtils.trim(null));
        // For a/b/c the variants are the first segment plus the last, the whole key, and the whole
        // key with the last segment repeated.
        assertEquals(Arrays.asList("a/c", "a/b/c", "a/b/c/c"), StringUtils.getSubKey("a/b/c", "/"));
        assertEquals(Arrays.asList("a.c", "a.b.c", "a.b.c.c"), StringUtils.getSubKey("a.b.c", "."));
    }

    @Test
    public void configUtilsPathsUnderTheConfigUrlRoot() {
        // Everything after the first slash in configUrl is the root, and the hosts before it play
        // no part in the paths. The property stays set for later tests in the same JVM.
        System.setProperty("configUrl", "zk1:2181,zk2:2181/kd/root");
        assertEquals("/kd/root/c1/config/common/prop", ConfigUtils.getCommonPropertyPath("c1"));
        assertEquals("/kd/root/c1/config/common/var", ConfigUtils.getCommonVarPath("c1"));
        assertEquals("/kd/root/c1/config/app1/prop", ConfigUtils.getAppPropertyPath("c1", "app1"));
        assertEquals("/kd/root/c1/config/app1/service", ConfigUtils.getAppServicePath("c1", "app1"));
    }
}
