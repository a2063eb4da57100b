package com.obnorex.merge;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server stand-in of stubs/ as the README does, on a free port, and reads what it prints.
 */
public final class StandIn {
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    public final String url;

    public StandIn(File folder) throws Exception {
        // Port "0" lets the server pick a free port. The relative script path means tests must run
        // from the project root.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SdkServer.java", "0", folder.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The first line announces the port and is read before the reader thread starts, so url is
        // set when the constructor returns.
        url = "http://127.0.0.1:" + out.readLine().replace("listening on ", "");
        // This drains the rest so the server never blocks on a full output pipe.
        Thread reader = new Thread(() -> out.lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
    }

    /** The data that the stand-in decrypted from the next request with this actionId. */
    public JSONObject await(int actionId) throws Exception {
        // Lines for other actionIds are dropped while searching, and each line is waited for up to
        // 20 seconds.
        for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(actionId + " ")) {
                return new JSONObject(line.substring(line.indexOf(' ') + 1));
            }
        }
        throw new AssertionError("the stand-in received no request " + actionId);
    }

    public void stop() {
        process.destroy();
    }
}
