/*
 * Sends EcpmReportRequest and ShowReportRequest through RetryTask to a local server started
 * through StandIn, which decrypts each body and prints it. Each send test checks the ids from
 * SdkInfo, the fields it set, and that fields left unset are absent. A third test aims at a closed
 * port and expects the failure to be logged as "report failed".
 */
package com.obnorex.merge.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnorex.merge.StandIn;
import com.obnorex.merge.http.protocol.EcpmReportRequest;
import com.obnorex.merge.http.protocol.ShowReportRequest;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private static StandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandIn(new File("."));
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void setUp() {
        // Every test sets all ids and the server URL again, because SdkInfo is static and the
        // failure test replaces serverUrl.
        SdkInfo.serverUrl = standIn.url;
        SdkInfo.projectId = "p1";
        SdkInfo.channel = "ch";
        SdkInfo.androidId = "a1";
        SdkInfo.imei = "i1";
        SdkInfo.oaid = "o1";
        SdkInfo.trackingKey = "t1";
        SdkInfo.userId = "u1";
    }

    private static RetryTask send(RetryTask task) throws InterruptedException {
        task.start();
        task.join();
        return task;
    }

    private static void assertIds(JSONObject data) throws Exception {
        // Joining the seven ids with "|" checks them all in one assertion. A missing id makes
        // getString throw first.
        assertEquals("p1|ch|a1|i1|o1|t1|u1", String.join("|", data.getString("projectId"), data.getString("channel"),
                data.getString("androidId"), data.getString("imei"), data.getString("oaid"),
                data.getString("trackingKey"), data.getString("userId")));
    }

    @Test
    public void ecpmReportReachesTheServerEncrypted() throws Exception {
        EcpmReportRequest request = new EcpmReportRequest();
        request.videoEcpm = 12.5;
        request.adsClick = 3;
        // The test expects retryCount 2 after a successful report, compared with 1 after the
        // failing one below.
        assertEquals(2, send(new RetryTask(request)).retryCount);

        // await matches the actionId the server printed, 93000 for this request, and returns the
        // JSON it decrypted.
        JSONObject data = standIn.await(93000);
        assertIds(data);
        assertEquals(12.5, data.getDouble("videoEcpm"), 0);
        assertEquals(3, data.getInt("adsClick"));
        // Fields that were never set must not be sent at all, not even with a default value.
        assertFalse(data.has("plaqueEcpm") || data.has("hongbaoCoin") || data.has("gameTime"));
    }

    @Test
    public void showReportReachesTheServerEncrypted() throws Exception {
        ShowReportRequest request = new ShowReportRequest();
        request.videoShowNum = 4;
        request.ltv = 1.5f;
        assertEquals(2, send(new RetryTask(request)).retryCount);

        JSONObject data = standIn.await(93006);
        assertIds(data);
        assertEquals(4, data.getInt("videoShowNum"));
        assertEquals(1.5, data.getDouble("ltv"), 0);
        assertFalse(data.has("plaqueShowNum") || data.has("videoEcpm") || data.has("messageShowNum"));
    }

    @Test
    public void failedReportCallsOnFailureAndCountsDownRetries() throws Exception {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the requests are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            SdkInfo.serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        RetryTask task = send(new RetryTask(new EcpmReportRequest()));

        assertEquals(1, task.retryCount);
        // ShadowLog keeps the Android log lines, so the test can find the line that
        // ReportHttpClient.onFailure writes under the ObnorexMerge tag.
        assertTrue(ShadowLog.getLogsForTag("ObnorexMerge").stream().anyMatch(log -> log.msg.equals("report failed")));
    }
}
