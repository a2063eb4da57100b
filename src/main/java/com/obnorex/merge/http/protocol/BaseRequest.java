/*
 * Base for requests sent to the server. Subclasses set actionId and implement buildBody, here by
 * calling encryptedBody with their fields. encryptedBody adds projectId and channel from SdkInfo
 * and encrypts the JSON with a fresh AES key on each call. It then puts the RSA-encrypted key in
 * front, giving {"actionId":…,"biz":{"data":…}}.
 */
package com.obnorex.merge.http.protocol;

import com.obnorex.merge.util.AesKeyUtil;
import com.obnorex.merge.util.AesUtil;
import com.obnorex.merge.util.EncodeUtil;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONObject;

/**
 * 请求基类
 */
public abstract class BaseRequest {
    public int actionId;
    public JSONObject requestData;

    public abstract String buildBody();

    /**
     * requestData为projectId、channel及给出的字段（名, 值, 名, 值…），
     * 用新的AES密钥加密：加密后的密钥在前，加密数据在后
     */
    protected final String encryptedBody(Object... fields) {
        JSONObject httpBiz = new JSONObject();
        try {
            this.requestData = new JSONObject().put("projectId", SdkInfo.projectId).put("channel", SdkInfo.channel);
            // Fields come as name/value pairs: ("userId", "u1", "position", 3) adds userId=u1 and
            // position=3. An odd count throws on the missing value before actionId is put, so the
            // catch leaves an empty body.
            for (int i = 0; i < fields.length; i += 2) {
                this.requestData.put((String) fields[i], fields[i + 1]);
            }
            httpBiz.put("actionId", this.actionId);
            LogInfo.info("data:" + this.requestData.toString());
            String generatedAesKey = AesKeyUtil.generateKey();
            String encryptData = AesUtil.encrypt(generatedAesKey, this.requestData.toString());
            JSONObject secretBiz = new JSONObject();
            // The Base64 key and the Base64 data are joined with no separator. The receiver
            // therefore splits them by the fixed length of an encoded RSA block.
            secretBiz.put("data", EncodeUtil.encode(AesKeyUtil.encryptKey(generatedAesKey)) + encryptData);
            httpBiz.put("biz", secretBiz);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpBiz.toString();
    }
}
