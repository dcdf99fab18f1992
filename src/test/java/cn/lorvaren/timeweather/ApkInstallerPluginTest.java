package cn.lorvaren.timeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {
    private final WebPage page = new WebPage();

    @Before
    public void startApp() {
        page.start();
    }

    @Test
    public void installHandsTheApkToTheSystemInstaller() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] { 1 });
        for (String path : new String[] { apk.getPath(), "file://" + apk.getPath() }) {
            assertEquals("resolve {\"ok\":true}", page.call("ApkInstaller.install", new JSONObject().put("path", path).toString()));
            Intent intent = shadowOf(page.app.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("content://cn.lorvaren.timeweather.fileprovider/files/update.apk", intent.getDataString());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        }
    }

    @Test
    public void missingApkIsRejected() throws Exception {
        assertEquals("reject apk not found: /sdcard/none.apk", page.call("ApkInstaller.install", "{\"path\":\"/sdcard/none.apk\"}"));
        assertNull(shadowOf(page.app.get()).getNextStartedActivity());
    }
}
