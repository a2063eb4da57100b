/*
 * Runs AppDownloader under Robolectric against a local server, started through StandIn, that
 * serves one small file from a temporary folder. The first test expects reports 93003 for download
 * and install, a toast, the file kept in the cache folder, an install intent through a content
 * URI, and one counted impression. The second expects a different checksum argument to remove the
 * file and start nothing. The third expects a second call to be refused while a download is still
 * running.
 */
package com.obnorex.merge.recommend.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.obnorex.merge.StandIn;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppDownloaderTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Passed as the checksum argument wherever the test expects the download to go through.
     */
    private static final String MD5 = "441f18c45d9c1af892034542fbadd0b7";
    private static StandIn standIn;
    private Activity activity;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The server returns this file for /files/game.apk. One server process serves every test
        // in the class.
        File folder = Files.createTempDirectory("served").toFile();
        Files.write(new File(folder, "game.apk").toPath(), "not really an apk".getBytes(StandardCharsets.UTF_8));
        standIn = new StandIn(folder);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void setUp() throws Exception {
        // SdkInfo is static and would keep the previous test's values, so each test points it at
        // its new Activity and at the server.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkInfo.setActivity(activity);
        SdkInfo.serverUrl = standIn.url;
        // Marks external storage as mounted and registers an activity for ACTION_VIEW with the
        // package-archive type. An install intent for the downloaded file then has an activity to
        // resolve to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallerActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(APK_TYPE);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds in all. It then asserts once
        // more, so a condition that is still false fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void downloadVerifiesReportsAndStartsInstaller() throws Exception {
        new AppDownloader().download(standIn.url + "/files/game.apk", MD5, 7, 3);

        Set<String> events = new HashSet<>();
        // Both reports are awaited and collected in a set, because the test does not fix their
        // order.
        for (int i = 0; i < 2; i++) {
            JSONObject report = standIn.await(93003);
            assertEquals(3, report.getInt("position"));
            events.add(report.getString("event"));
        }
        assertEquals(Set.of("download", "install"), events);
        // Runs the work queued on the main looper, so anything posted there, such as the toast,
        // has happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(activity.getCacheDir(), "game.apk").exists());
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent carries a content URI under the file provider authority, with the
        // cache path of game.apk, instead of a plain file path.
        assertEquals("content://com.obnorex.merge.qmfileProvider/cache/game.apk", install.getData().toString());
        assertEquals(APK_TYPE, install.getType());
        assertEquals(1, activity.getSharedPreferences("obnorex_ad", Context.MODE_PRIVATE).getInt("recommend_impression_7", 0));
    }

    @Test
    public void wrongMd5DeletesTheFileAndInstallsNothing() throws Exception {
        // The checksum here does not belong to the served file. Only the download report is
        // awaited, and the file must then vanish from the cache.
        new AppDownloader().download(standIn.url + "/files/game.apk", "00000000000000000000000000000000", 7, 3);

        assertEquals("download", standIn.await(93003).getString("event"));
        waitFor(() -> !new File(activity.getCacheDir(), "game.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void secondTapWhileOneDownloadsShowsBusy() throws Exception {
        // Reads the private static field activeDownload through reflection, passing null as the
        // instance, to see which file the running download names.
        Field activeDownload = AppDownloader.class.getDeclaredField("activeDownload");
        activeDownload.setAccessible(true);
        // Closing this socket at the end of the block lets the first download end. The final wait
        // depends on that.
        try (ServerSocket silent = new ServerSocket(0)) {
            // accepts no connection, so the first download waits for its answer
            new AppDownloader().download("http://127.0.0.1:" + silent.getLocalPort() + "/files/slow.apk", MD5, 1, 1);
            // tapped again at once, before the first download's thread runs
            new AppDownloader().download(standIn.url + "/files/game.apk", MD5, 7, 3);
            // The busy toast shows at once. Because activeDownload still names the slow file and
            // game.apk never appears, the second call neither replaced the first nor fetched
            // anything.
            assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
            waitFor(() -> "slow.apk".equals(activeDownload.get(null)));
            assertFalse(new File(activity.getCacheDir(), "game.apk").exists());
        }
        // Waits for the field to go back to empty once the first download has ended.
        waitFor(() -> "".equals(activeDownload.get(null)));
    }
}
