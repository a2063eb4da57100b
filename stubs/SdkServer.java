/*
 * Stand-in for the SDK's report and sign-in server, which can't be had here: not the real server,
 * just enough of it for the SDK's code to run against. JDK only; start it from the project root with
 *   java stubs/SdkServer.java PORT [FOLDER]
 * It holds the private half of the key pair whose public half is in AesKeyUtil.
 * - POST /report: decrypts biz.data (the RSA-encrypted AES key first, the AES-encrypted data after),
 *   prints "actionId json" on one line and answers {"actionId":...,"code":200}.
 * - POST /login: decrypts and prints likewise. 93001 (WeChat login): an openid derived from the code,
 *   a fresh access_token and the userid it issues for that openid. 93002 (user login): shiTuInfo and
 *   weChatUserId for a userid it issued; an unknown userid gets code 404.
 * - GET /files/NAME: the file NAME of FOLDER (default: the current folder), for downloads.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SdkServer {
    private static final String PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDiXKdObkCYkEhy922YlVwFzZPwyzI6LvkSd+FRPp09MFuFnTTF7Uj8CvqqhJa0yx0vzWBUfzB+4WCKcm9DU+B7y+GN07Lj5W+Zht6lCyZd4BbupRPlxwPtVMELSuIly5eMaHsf3LSqqqwVMDGCrRbhNf4JRVFq7GwJjOYsm+4DuruxZKbVRPvfaxzuZ9XJOwETuEpwA9eS3xalUdFXORBwIhf6mZsNMv3M6FQ//igc3ab76OUUavLaNke8W/Dilac39LLR6p+eTfMbcpL3YUQsBrxuCXrZuCf6vW8Oul0yOdKRGKFi0Ry6LQGloSn+0oZN+VAuRKufJpqL+jkAS7OdAgMBAAECggEAIrQgxFH73kf0i4eqikOPzaX0YezNIQV1kyLE7P9D/Q8OYQA2iIe18ko+nujf8AzZxyvd8mZjiXhFJESiETjpSCF8TZGgsfbJcsiuFrCMa8UAzwqI7+fgjsC5LeGHpVK+w7x67+oW2rl6027FkGq4AMQV09cIQfPIJnivCzTGu1RaQVeO76+3X5fAFP4SjHskUdxPU3tERuTYY43qOxGtDzMPk413hTQSRyCjrBtGR2iPsMeu6Q8UlMf4YRPSNQBVLkOua8ZAaarGAmM8Eu/qeaOSiKCUIlerqYgo10ICBCSzcmOH85gVz5F+wDUS8C1Pj/oG7SGADU7zer6+uoHBQQKBgQD1qX1R1L1aV1nj/BOSNfq5ExKAiILqXByMJGCGBeQ7dosyKb+N1kKK0UctmnQAlaz2TV0+oGmd/2s7mXFVENA9JC1maFixqH04SwouElPKzh4kcb78LbFDlv06ZBLX9KfIGYXPKZxTz+RMz6KVSAat4qWGwXZs2muo2HIcDeEJfQKBgQDr4z6AUqUIPfvnoxKnkOo35lZXKkGUTQnF5dGd2DGnqe0mVqQIyieJASKTlqYIBMe22g3XyXmDIMUUzEup4CcsLHIXkfMnDEUzz0SL0n3QKNjutfqZTK1FDT3SAFtU05xRwUWi/rfgZyLMXE+zx33MFIFiSDg+7R1F3bgaeBRsoQKBgFxSDsOS9Hof+6sfD2fSG2A0F67wHmrepOfRv+h+DFCAcz0tzUwLakRq85niwpd5qF+DoXgopqh21aC3QI0cXXWsw9cJfdN+I1jlcnTv9EdyAIfnq0NwFH73HkE0XJSF4Avl85Bv7czdgsmO+mWphMESPOyQheXQi8cPWIrMeHatAoGALUH2VeyFWWV7FWBGTfwR1BPPcP3cgzWcsGl9pEk8jayeoYJyCnWuzCx5k9ONm3A/WSfRDBvNwojhBzKDOd6V5XXJlhgcjNtf06bqweDq3qtXo8UqhYsem2cE+2uyGj5XeaAZWkKAyP9Av/DeIeIekq9Ee7Tbhcc8nJEDp6BuWsECgYB85xy0TjYd1N9CH8wTO4H4W0ptk91OxwKAKWT/n7+7fxsNjvAVXvKWfBArPpc4UC/RAX4/tPrjFXXaPYGfmnOpOuAhHKq8wz77LlghnBwgzF/s4NuG1Ju5bUyXrr2EL6L+JQLoIZ1i3XmJ6WWyDzsEGXgtQP8UKZlhywtAOsVPjA==";
    // Base64 length of a 2048-bit RSA block: the encrypted AES key at the head of biz.data
    private static final int KEY_HEAD = 344;
    // userid -> {openid, createdAt}
    private static final Map<String, String[]> users = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        File folder = new File(args.length > 1 ? args[1] : ".");
        server.createContext("/report", ex -> {
            String[] request = decrypt(ex);
            answer(ex, 200, "{\"actionId\":" + request[0] + ",\"code\":" + (request[1] == null ? 400 : 200) + "}");
        });
        server.createContext("/login", ex -> {
            String[] request = decrypt(ex);
            answer(ex, 200, request[1] == null ? "{\"code\":400}" : login(Integer.parseInt(request[0]), request[1]));
        });
        server.createContext("/files/", ex -> {
            File file = new File(folder, new File(ex.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                answer(ex, 404, "");
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    /** {actionId, decrypted data or null} */
    private static String[] decrypt(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String actionId = field(body, "actionId");
        try {
            String data = field(body, "data");
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            byte[] key = rsa.doFinal(Base64.getDecoder().decode(data.substring(0, KEY_HEAD)));
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            String json = new String(aes.doFinal(Base64.getDecoder().decode(data.substring(KEY_HEAD))), StandardCharsets.UTF_8);
            System.out.println(actionId + " " + json);
            return new String[] {actionId, json};
        } catch (Exception e) {
            System.out.println(actionId + " undecryptable: " + e);
            return new String[] {actionId, null};
        }
    }

    private static synchronized String login(int actionId, String json) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (actionId == 93001) {
            String openId = "o" + hex(field(json, "code")).substring(0, 27);
            String userId = null;
            for (Map.Entry<String, String[]> user : users.entrySet()) {
                if (user.getValue()[0].equals(openId)) {
                    userId = user.getKey();
                }
            }
            if (userId == null) {
                userId = String.valueOf(10001 + users.size());
                users.put(userId, new String[] {openId, now});
            }
            return String.format("{\"actionId\":93001,\"code\":200,\"msg\":\"ok\",\"biz\":{\"openid\":\"%s\","
                    + "\"access_token\":\"%s\",\"userid\":\"%s\"}}", openId, UUID.randomUUID(), userId);
        }
        String userId = field(json, "userId");
        String[] user = users.get(userId);
        if (actionId != 93002 || user == null) {
            return "{\"actionId\":" + actionId + ",\"code\":404,\"msg\":\"no such user\"}";
        }
        String expEndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 30L * 86400000));
        return String.format("{\"actionId\":93002,\"code\":200,\"msg\":\"ok\",\"biz\":{\"shiTuInfo\":{\"userId\":\"st%s\","
                + "\"openid\":\"%s\",\"nickName\":\"player%s\",\"image\":\"/files/avatar%s.png\",\"expEndTime\":\"%s\","
                + "\"createdAt\":\"%s\"},\"weChatUserId\":\"%s\"}}", userId, user[0], userId, userId, expEndTime, user[1], userId);
    }

    /** A field of a flat JSON text, unquoted and with \/ unescaped; null when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json == null ? "" : json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    private static String hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
