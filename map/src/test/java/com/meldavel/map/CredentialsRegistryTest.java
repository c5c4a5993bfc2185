/*
 * Checks the credentials registries against a properties file written to a temporary directory.
 * WMSAuth is covered in full: alternative key spellings, name trimming, entries added with put,
 * and reloading the file when its modification time changes. GeoServerAuth, QGISAuth and
 * ArcGISAuth are checked only for reading the same keys, plus QGISAuth's project. The registries
 * keep static state, so every test relies on reset having run after the previous test.
 */
package com.meldavel.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The credentials registries read through a temporary connections file set with
 * setConnectionsFile; WMSAuth in full, the other three for their key spellings.
 */
class CredentialsRegistryTest {

    /**
     * Entry a has trailing spaces in its password to show that passwords are not trimmed; c has
     * only a url and d only a password. The final empty element makes the text end with a newline,
     * which lets another test append a line.
     */
    private static final String ALTERNATIVE_KEYS = String.join("\n",
            "a.url=http://127.0.0.1/a/wms",
            "a.username=ann",
            "a.password=pw  ",
            "b.baseurl=http://127.0.0.1/b/wms",
            "b.user=bob",
            "b.pass=bp",
            "c.url=http://127.0.0.1/c/wms",
            "d.password=orphan",
            "");

    /**
     * JUnit supplies a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Clears the static state a test may leave behind, namely WMSAuth's entries added with put and
     * each registry's file path, so later tests start without this test's file.
     */
    @AfterEach
    void reset() {
        WMSAuth.clear();
        WMSAuth.setConnectionsFile("");
        GeoServerAuth.setConnectionsFile("");
        QGISAuth.setConnectionsFile("");
        ArcGISAuth.setConnectionsFile("");
    }

    private File write(final String name, final String text) throws Exception {
        final Path p = dir.resolve(name);
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return p.toFile();
    }

    @Test
    void fileKeysInTheirAlternativeSpellings() throws Exception {
        WMSAuth.setConnectionsFile(write("wms.properties", ALTERNATIVE_KEYS).getPath());

        final WMSAuth.Credentials a = WMSAuth.get(" a ");
        assertEquals("http://127.0.0.1/a/wms", a.baseUrl);
        assertEquals("ann", a.username);
        assertEquals("pw  ", a.password, "passwords keep their spaces");
        final WMSAuth.Credentials b = WMSAuth.get("b");
        assertEquals("http://127.0.0.1/b/wms", b.baseUrl);
        assertEquals("bob", b.username);
        assertEquals("bp", b.password);
        // A url alone is an anonymous entry; a password alone is none.
        assertEquals("http://127.0.0.1/c/wms", WMSAuth.get("c").baseUrl);
        assertFalse(WMSAuth.get("c").hasUser());
        assertNull(WMSAuth.get("d"));
        assertNull(WMSAuth.get("unknown"));
        assertNull(WMSAuth.get(" "));
    }

    @Test
    void putWinsOverTheFileAndATouchedFileIsReadAgain() throws Exception {
        final File f = write("wms.properties", "a.url=http://127.0.0.1/a\na.user=ann\n");
        WMSAuth.setConnectionsFile(f.getPath());
        assertEquals("ann", WMSAuth.get("a").username);

        WMSAuth.put("a", "live", "secret", "http://127.0.0.1/live");
        assertEquals("live", WMSAuth.get("a").username);
        assertEquals("http://127.0.0.1/live", WMSAuth.get("a").baseUrl);
        // clear removes only the entries added with put, so the file's entry for a is visible
        // again.
        WMSAuth.clear();
        assertEquals("ann", WMSAuth.get("a").username);

        // Same mtime: the cached entries stay; a new mtime: the file is read again.
        final long mtime = f.lastModified();
        write("wms.properties", "a.url=http://127.0.0.1/a\na.user=anna\nn.user=new\n");
        // The content changed but the timestamp did not, so the registry keeps its cached entries;
        // reloading depends on the modification time alone.
        f.setLastModified(mtime);
        assertEquals("ann", WMSAuth.get("a").username);
        // A timestamp 5 s later counts as changed, and only then do the new username and the new
        // entry n appear.
        f.setLastModified(mtime + 5000L);
        assertEquals("anna", WMSAuth.get("a").username);
        assertEquals("new", WMSAuth.get("n").username);
    }

    @Test
    void otherRegistriesReadTheSameKeys() throws Exception {
        // This works because ALTERNATIVE_KEYS ends with a newline, so b.map lands on its own line.
        final String path = write("other.properties", ALTERNATIVE_KEYS + "b.map=/srv/qgis/b.qgs\n").getPath();
        GeoServerAuth.setConnectionsFile(path);
        QGISAuth.setConnectionsFile(path);
        ArcGISAuth.setConnectionsFile(path);

        assertEquals("ann", GeoServerAuth.get("a").username);
        assertEquals("http://127.0.0.1/b/wms", GeoServerAuth.get("b").baseUrl);
        assertEquals("bp", GeoServerAuth.get("b").password);
        assertNull(GeoServerAuth.get("d"));

        assertEquals("pw  ", QGISAuth.get("a").password);
        assertEquals("bob", QGISAuth.get("b").username);
        assertEquals("http://127.0.0.1/b/wms", QGISAuth.get("b").baseUrl);
        // Only QGISAuth reads the map key, which it exposes as project.
        assertEquals("/srv/qgis/b.qgs", QGISAuth.get("b").project);
        assertNull(QGISAuth.get("d"));

        assertEquals("http://127.0.0.1/a/wms", ArcGISAuth.get("a").baseUrl);
        assertEquals("bob", ArcGISAuth.get("b").username);
        assertEquals("bp", ArcGISAuth.get("b").password);
        assertNull(ArcGISAuth.get("unknown"));
    }
}
