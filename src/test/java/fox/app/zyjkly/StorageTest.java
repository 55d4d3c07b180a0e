/*
 * Checks, under Robolectric, how FileAccessor resolves scheme-prefixed, absolute and relative
 * paths against the activity's folders. It also checks how ConfigPreference lays values put by the
 * app over configuration.properties and saves them to configuration_custom.properties, and how the
 * IO security scope makes FileAccessor store content encrypted. Each test launches the activity
 * first, since every expected path comes from its folders.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class StorageTest extends AppTest {

    /**
     * Overwrites the named file in the internal files folder; callers then reset ConfigPreference
     * so it rereads the file.
     */
    private static void writeConfig(Activity activity, String name, String text) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void pathsResolveAgainstTheirRoots() throws Exception {
        Activity activity = launch();
        FileAccessor fa = FileAccessor.getInstance();
        String files = activity.getFilesDir().getAbsolutePath();

        assertEquals(files, fa.getDefaultRoot());
        assertEquals(files + "/a/b.txt", fa.constructAbsolutePath("local://a/b.txt/"));
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/a", fa.constructAbsolutePath("localCache:///a"));
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath() + "/a", fa.constructAbsolutePath("localExt://a"));
        assertEquals(activity.getExternalCacheDir().getAbsolutePath() + "/rec/1.amr", fa.constructAbsolutePath("localExtCache://rec/1.amr"));
        assertEquals("/x/y", fa.constructAbsolutePath("file:///x/y/"));
        assertEquals("/abs/p", fa.constructAbsolutePath("/abs/p"));
        // With no scheme and no leading slash the path goes under the default root, and its
        // backslash becomes a slash.
        assertEquals(files + "/rel/p", fa.constructAbsolutePath("rel\\p"));
    }

    @Test
    public void customValuesOverrideTheConfigurationFileAndNameTheMainPage() throws Exception {
        Activity activity = launch();
        writeConfig(activity, "configuration.properties", "# base\nweb/mainApp = portal\napp/theme = light\nbroken line\nversion/updateEnabled = false\n");
        ConfigPreference config = ConfigPreference.getInstance();
        config.reset();

        assertEquals("light", config.getString("app", "theme", ""));
        config.putString("app", "theme", "dark");
        config.putInt("app", "size", 3);
        config.putString("app", "url", "http://h/?a=1&b=2");
        // flush writes the put values and reset drops the cached state, so the reads below come
        // from disk.
        config.flush();
        config.reset();

        assertEquals("dark", config.getString("app", "theme", ""));
        assertEquals(Integer.valueOf(3), config.getInt("app", "size", 0));
        assertEquals("http://h/?a=1&b=2", config.getString("app", "url", ""));
        assertEquals("x", config.getString("app", "none", "x"));
        // Only the put values are saved, in put order, each ended by CRLF, with the URL's '&' and
        // '=' kept as they are.
        assertEquals("app/theme = dark\r\napp/size = 3\r\napp/url = http://h/?a=1&b=2\r\n",
                new String(Files.readAllBytes(new File(activity.getFilesDir(), "configuration_custom.properties").toPath()), "UTF-8"));

        destroy();
        launch();
        assertTrue(shadowOf(Start.webView()).getLastLoadedUrl().endsWith("/h5_local/portal/index.html"));
    }

    /** SecurityManager reads its scopes once: nothing else in this class may touch it. */
    @Test
    public void theIoScopeEncryptsFilesOnceAndReadsThemBack() throws Exception {
        Activity activity = launch();
        writeConfig(activity, "configuration.properties", "security/scopes = [IO,http]\n");
        ConfigPreference.getInstance().reset();
        SecurityManager security = SecurityManager.getInstance();
        // The lowercase http entry still yields SecurityScope.Http; a scope left out of the list
        // is absent.
        assertTrue(security.contains(SecurityScope.IO));
        assertTrue(security.contains(SecurityScope.Http));
        assertFalse(security.contains(SecurityScope.Camera));

        FileAccessor fa = FileAccessor.getInstance();
        fa.setContentAsString("localExtCache://rec/note.txt", "hello, storage", "UTF-8");

        // The raw bytes equal one encryption by the public cipher, so the text was encrypted
        // exactly once, and getContentAsString below reads it back as plain text.
        byte[] stored = fa.getRawContentAsBytes(fa.getFile("localExtCache://rec/note.txt"));
        assertArrayEquals(security.getPublicCipher().encrypt("hello, storage".getBytes("UTF-8")), stored);
        assertEquals("hello, storage", fa.getContentAsString("localExtCache://rec/note.txt", "UTF-8"));
    }
}
