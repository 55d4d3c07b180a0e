/*
 * Tests the plugin, preference, boot and delegate extension points and the ObjectConvert helpers.
 * Most tests declare extensions as XML through register, then call launch, then call a plugin
 * through Start.exec and compare the "data" field of its JSON answer. The boot tests skip launch
 * and build a BootExtension on the application directly, so they check only how the declarations
 * are ordered or refused. The conversion test needs neither step.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fox.ninetales.delegate.DelegateManager;
import fox.ninetales.extension.BootEntry;
import fox.ninetales.extension.BootExtension;
import fox.ninetales.prototype.ObjectConvert;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExtensionTest extends AppTest {

    /**
     * Parses a plugin answer and returns its "data" field as text. A boolean answer becomes
     * "false" or "true", and a nested error object comes back as its whole JSON text.
     */
    private static String data(String answer) throws Exception {
        return new JSONObject(answer).get("data").toString();
    }

    /**
     * No callback id and a throwaway script list, so only the direct answer counts.
     */
    private static String call(String service, String action, String args) throws Exception {
        return data(Start.exec(service, action, args, "", new ArrayList<String>()));
    }

    @Test
    public void pluginScopesDecideWhichPagesMayCall() throws Exception {
        // Both plugins use ProbeProxy and differ only in scope: one upper-case value, and a comma
        // list with a space and lower-case names. The page the tests call from is expected to pass
        // the second list but not WEB_APP.
        register("<extension point=\"fox.extension.plugin\">"
                + "<plugin name=\"web\" class=\"fox.app.zyjkly.ProbeProxy\" scope=\"WEB_APP\"/>"
                + "<plugin name=\"h5\" class=\"fox.app.zyjkly.ProbeProxy\" scope=\"page, h5_app\"/>"
                + "</extension>");
        launch();

        // A refused plugin still answers, with a nested object holding status 2 and a message
        // naming the plugin. ProbeProxy's "not" on [true] gives "false" only when the call is let
        // through.
        assertEquals("{\"status\":2,\"data\":\"plugin[web] cannot found or cannot access\"}", call("web", "not", "[true]"));
        assertEquals("false", call("h5", "not", "[true]"));
    }

    @Test
    public void pluginPropertiesAreTypedAndOverridePreferences() throws Exception {
        // "theme" is declared both as a plugin property (light) and as a preference (dark).
        // "level" exists only as a preference.
        register("<extension point=\"fox.extension.plugin\">"
                + "<plugin name=\"probe\" class=\"fox.app.zyjkly.ProbeProxy\">"
                + "<property key=\"size\" type=\"int\">5</property>"
                + "<property key=\"names\" type=\"list\"><item>x</item><item type=\"boolean\">true</item></property>"
                + "<property key=\"theme\">light</property>"
                + "</plugin></extension>"
                + "<extension point=\"fox.extension.preferences\">"
                + "<preference key=\"theme\">dark</preference>"
                + "<preference key=\"level\" type=\"double\">1.5</preference>"
                + "</extension>");
        launch();

        // The probe answers with the value's simple class name and then its value, so an int
        // property of 5 reads "Integer 5".
        assertEquals("Integer 5", call("probe", "property", "[\"size\"]"));
        assertEquals("ArrayList [x, true]", call("probe", "property", "[\"names\"]"));
        // The plugin's own property wins over the preference of the same key.
        assertEquals("String light", call("probe", "property", "[\"theme\"]"));
        // With no property of that key, the lookup reaches the preferences and gets the typed
        // double.
        assertEquals("Double 1.5", call("probe", "property", "[\"level\"]"));
    }

    @Test
    public void aBootDependencyCycleIsRefused() throws Exception {
        // a needs b and b needs a, so no start order exists.
        register("<extension point=\"fox.extension.boot\">"
                + "<boot name=\"a\" class=\"fox.app.zyjkly.ProbeBoot\"><depend name=\"b\"/></boot>"
                + "<boot name=\"b\" class=\"fox.app.zyjkly.ProbeBoot\"><depend name=\"a\"/></boot>"
                + "</extension>");

        try {
            // The cycle must be found in the constructor itself, before get() is ever called.
            new BootExtension(RuntimeEnvironment.getApplication());
            fail("a cycle was taken");
        } catch (Exception expected) {
            // The check looks for the boot extension's cycle text in the message.
            assertTrue(expected.getMessage().contains("循环依赖"));
        }
    }

    @Test
    public void bootsSharingADependencyStartAfterIt() throws Exception {
        // A diamond: a needs b and c, and both of those need the shared d.
        register("<extension point=\"fox.extension.boot\">"
                + "<boot name=\"a\" class=\"fox.app.zyjkly.ProbeBoot\"><depend name=\"b\"/><depend name=\"c\"/></boot>"
                + "<boot name=\"b\" class=\"fox.app.zyjkly.ProbeBoot\"><depend name=\"d\"/></boot>"
                + "<boot name=\"c\" class=\"fox.app.zyjkly.ProbeBoot\"><depend name=\"d\"/></boot>"
                + "<boot name=\"d\" class=\"fox.app.zyjkly.ProbeBoot\"/>"
                + "</extension>");

        List<String> order = new ArrayList<String>();
        // get() gives the entries in start order.
        for (BootEntry entry : new BootExtension(RuntimeEnvironment.getApplication()).get()) {
            order.add(entry.getName());
        }

        assertEquals(5, order.size());
        // Checked by first index: d must be present (indexOf is -1 when missing) and come before
        // both b and c.
        assertTrue(order.indexOf("d") >= 0 && order.indexOf("d") < Math.min(order.indexOf("b"), order.indexOf("c")));
        // Both b and c must start before a.
        assertTrue(Math.max(order.indexOf("b"), order.indexOf("c")) < order.indexOf("a"));
    }

    @Test
    public void smallNegativeNumbersAndDatesConvert() throws Exception {
        // Small values are written in plain decimal, not exponent form, sign kept. The float must
        // also give "0.00015" rather than the extra digits its widening to double would show.
        assertEquals("-0.00015", ObjectConvert.objectToStr(-1.5E-4));
        assertEquals("0.00015", ObjectConvert.objectToStr(1.5E-4f));
        // Converting a java.util.Date to Timestamp or java.sql.Date keeps the same 5000 ms
        // instant.
        assertEquals(new Timestamp(5000), ObjectConvert.convert(new Date(5000), Timestamp.class));
        assertEquals(new java.sql.Date(5000), ObjectConvert.convert(new Date(5000), java.sql.Date.class));
    }

    @Test
    public void theDelegateOfHighestPriorityServesAnInterface() throws Exception {
        // Priorities are 1, 5, 5 and the non-number "x". LinkedList is expected, so the tie at 5
        // goes to the earlier declaration, and the unparsable priority does not outrank 5.
        register("<extension point=\"fox.extension.delegate\">"
                + "<delegate interface=\"java.util.List\" class=\"java.util.ArrayList\" priority=\"1\"/>"
                + "<delegate interface=\"java.util.List\" class=\"java.util.LinkedList\" priority=\"5\"/>"
                + "<delegate interface=\"java.util.List\" class=\"java.util.Vector\" priority=\"5\"/>"
                + "<delegate interface=\"java.util.List\" class=\"java.util.Stack\" priority=\"x\"/>"
                + "</extension>");
        launch();

        List<?> list = DelegateManager.getInstance().getDelegate(List.class);
        assertEquals(LinkedList.class, list.getClass());
    }
}
