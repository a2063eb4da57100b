/*
 * Runs LoginRetryTask against a local server started through StandIn and checks what a login
 * leaves in SdkInfo and in the obnorex_user preferences. A WeChat login must store openId and
 * userId. A user login with that userId must add shiTuUserId, nickName and avatar and leave the
 * other values alone. A refused login must store nothing.
 */
package com.obnorex.merge.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obnorex.merge.StandIn;
import com.obnorex.merge.http.protocol.WeChatLoginRequest;
import com.obnorex.merge.http.user.UserLoginRequest;
import com.obnorex.merge.util.SdkInfo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static StandIn standIn;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The server starts once per class and keeps the users it issued, so a userId from one
        // login is still known to later requests.
        standIn = new StandIn(new File("."));
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void setUp() {
        // SdkInfo is static, so each test points it at a fresh Activity and at the server before
        // any task starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkInfo.setActivity(activity);
        SdkInfo.serverUrl = standIn.url;
        prefs = activity.getSharedPreferences("obnorex_user", Context.MODE_PRIVATE);
    }

    private static LoginRetryTask login(LoginRetryTask task) throws InterruptedException {
        // join waits for the task thread to end, so the checks below see all of its writes to
        // SdkInfo and the preferences.
        task.start();
        task.join();
        return task;
    }

    @Test
    public void weChatLoginSavesOpenIdAndUserId() throws Exception {
        // The test expects retryCount to stay at 5 after a successful login, compared with 4 after
        // the refused login below.
        assertEquals(5, login(new LoginRetryTask(new WeChatLoginRequest("wx-code-1"))).retryCount);

        assertEquals("wx-code-1", standIn.await(93001).getString("code"));
        // The server derives openid from the code and prefixes it with "o".
        assertTrue(SdkInfo.openId.startsWith("o"));
        assertFalse(SdkInfo.userId.isEmpty());
        assertEquals(SdkInfo.openId, prefs.getString("openId", null));
        assertEquals(SdkInfo.userId, prefs.getString("userId", null));
    }

    @Test
    public void userLoginSavesShiTuUser() throws Exception {
        // A WeChat login first makes the server issue a userId that the user login can then send.
        login(new LoginRetryTask(new WeChatLoginRequest("wx-code-2")));
        String openId = SdkInfo.openId;
        String userId = SdkInfo.userId;

        assertEquals(5, login(new LoginRetryTask(new UserLoginRequest())).retryCount);

        assertEquals(userId, standIn.await(93002).getString("userId"));
        assertFalse(SdkInfo.shiTuUserId.isEmpty());
        assertEquals(SdkInfo.shiTuUserId, prefs.getString("shiTuUserId", null));
        assertEquals(openId, SdkInfo.openId);
        assertEquals(userId, SdkInfo.userId);
        assertEquals(userId, prefs.getString("userId", null));
        assertFalse(prefs.getString("nickName", "").isEmpty());
        assertFalse(prefs.getString("avatar", "").isEmpty());
    }

    @Test
    public void refusedLoginSavesNothingAndCountsDownRetries() throws Exception {
        // The server answers code 404 for a userId it never issued, so this login is refused.
        SdkInfo.userId = "not-issued";
        String shiTuUserId = SdkInfo.shiTuUserId;

        assertEquals(4, login(new LoginRetryTask(new UserLoginRequest())).retryCount);

        assertEquals(shiTuUserId, SdkInfo.shiTuUserId);
        assertEquals("not-issued", SdkInfo.userId);
        assertTrue(prefs.getAll().isEmpty());
    }
}
