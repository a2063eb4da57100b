/*
 * Builds the JSON body for a show-count report with the same shape as the ECPM report: identifiers
 * from SdkInfo first, then each count, ECPM, ltv, transaction and game-time field only when it is
 * above zero. The filled object is kept in requestData and then encrypted under a newly generated
 * AES key. The encrypted and encoded key is prepended to the ciphertext and placed as data inside
 * biz, beside actionId.
 */
package com.obnorex.merge.http.protocol;

import com.obnorex.merge.util.AesKeyUtil;
import com.obnorex.merge.util.AesUtil;
import com.obnorex.merge.util.EncodeUtil;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShowReportRequest extends BaseRequest {
    /**
     * Counters and amounts are plain public fields set by the caller before buildBody; their zero
     * default means the key is absent from the body.
     */
    public int halfPlaqueShowNum;
    public float halfPlaqueEcpm;
    public int messageShowNum;
    public float messageEcpm;
    public int hongbaoCoin;
    public int videoShowNum;
    public int plaqueShowNum;
    public int videoEcpmNum;
    public int plaqueEcpmNum;
    public float videoEcpm;
    public float plaqueEcpm;
    public int adsClick;
    public float ltv;
    public int videoClickNum;
    public int txNum;
    public float txAmount;
    public int gameTime;
    public int messageClickNum;

    public ShowReportRequest() {
        // Action id written to the outer body in clear, outside the encrypted payload.
        this.actionId = 93006;
    }

    @Override
    public final String buildBody() {
        JSONObject data = new JSONObject();
        try {
            data.put("projectId", SdkInfo.projectId);
            data.put("channel", SdkInfo.channel);
            data.put("androidId", SdkInfo.androidId);
            data.put("imei", SdkInfo.imei);
            data.put("oaid", SdkInfo.oaid);
            data.put("trackingKey", SdkInfo.trackingKey);
            data.put("userId", SdkInfo.userId);

            // Each check drops zero and negative values, so a field reset to 0 disappears from the
            // report instead of reporting 0; for example halfPlaqueShowNum 3 is sent and 0 is not.
            if (this.halfPlaqueShowNum > 0) {
                data.put("halfPlaqueShowNum", this.halfPlaqueShowNum);
            }
            // Float fields are compared against 0 as well, so a small positive value such as 0.01
            // is still sent.
            if (this.halfPlaqueEcpm > 0) {
                data.put("halfPlaqueEcpm", this.halfPlaqueEcpm);
            }
            if (this.messageShowNum > 0) {
                data.put("messageShowNum", this.messageShowNum);
            }
            if (this.messageEcpm > 0) {
                data.put("messageEcpm", this.messageEcpm);
            }
            if (this.hongbaoCoin > 0) {
                data.put("hongbaoCoin", this.hongbaoCoin);
            }
            if (this.videoShowNum > 0) {
                data.put("videoShowNum", this.videoShowNum);
            }
            if (this.plaqueShowNum > 0) {
                data.put("plaqueShowNum", this.plaqueShowNum);
            }
            if (this.videoEcpmNum > 0) {
                data.put("videoEcpmNum", this.videoEcpmNum);
            }
            if (this.plaqueEcpmNum > 0) {
                data.put("plaqueEcpmNum", this.plaqueEcpmNum);
            }
            if (this.videoEcpm > 0) {
                data.put("videoEcpm", this.videoEcpm);
            }
            if (this.plaqueEcpm > 0) {
                data.put("plaqueEcpm", this.plaqueEcpm);
            }
            if (this.adsClick > 0) {
                data.put("adsClick", this.adsClick);
            }
            if (this.ltv > 0) {
                data.put("ltv", this.ltv);
            }
            if (this.txNum > 0) {
                data.put("txNum", this.txNum);
            }
            if (this.txAmount > 0) {
                data.put("txAmount", this.txAmount);
            }
            if (this.gameTime > 0) {
                data.put("gameTime", this.gameTime);
            }

            // Reached only if all puts succeeded; otherwise requestData keeps whatever it held
            // before this call.
            this.requestData = data;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject httpBiz = new JSONObject();

        try {
            // actionId is put first so it is present even when encryption fails and biz is
            // omitted.
            httpBiz.put("actionId", this.actionId);
            if(this.requestData != null) {
                LogInfo.info("data:" + this.requestData.toString());
                // 加密后的密钥在前，加密数据在后
                String generatedAesKey = AesKeyUtil.generateKey();
                // A new key per call means two builds of the same report produce different data
                // strings.
                String encryptData = AesUtil.encrypt(generatedAesKey, this.requestData.toString());
                JSONObject secretBiz = new JSONObject();
                secretBiz.put("data", EncodeUtil.encode(AesKeyUtil.encryptKey(generatedAesKey)) + encryptData);
                httpBiz.put("biz", secretBiz);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return httpBiz.toString();
    }
}
