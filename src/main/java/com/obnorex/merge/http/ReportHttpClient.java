/*
 * Posts request bodies as JSON over HttpURLConnection and reads the whole reply as UTF-8 text.
 * send uses this for the /report path and judges success by the reply's code field, and
 * LoginHttpClient reuses the static post for /login. send logs failures and returns false instead
 * of throwing. onFailure only writes a fixed error line to the log.
 */
package com.obnorex.merge.http;

import com.obnorex.merge.http.protocol.BaseRequest;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 上报请求
 */
public final class ReportHttpClient {
    public ReportHttpClient(boolean retry) {
        if (retry) {
            LogInfo.info("retry report");
        }
    }

    public boolean send(BaseRequest request) {
        try {
            // optInt gives 0 when code is missing, so a reply without code counts as a failure. A
            // reply that is not JSON also counts as a failure, through the catch.
            return new JSONObject(post("/report", request.buildBody())).optInt("code") == 200;
        } catch (Exception e) {
            LogInfo.error("report error: " + e);
            return false;
        }
    }

    public static void onFailure() {
        LogInfo.error("report failed");
    }

    /**
     * 以JSON POST到服务器的path，返回应答内容
     */
    static String post(String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SdkInfo.serverUrl + path).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // On an HTTP error status getInputStream throws, so post throws to its caller. The finally
        // still disconnects, because a failing resource initializer is inside this try.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int numRead;
            while ((numRead = in.read(buf)) > 0) {
                answer.write(buf, 0, numRead);
            }
            return answer.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
