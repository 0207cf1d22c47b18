/*
 * Checks, without the UI, the rules the code tab and menu depend on. These are time-based
 * passcodes, the stored token list with its merge and removal by SN, renaming tokens from a server
 * user map, and the local seed cipher.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;
import com.sina.vdun.utils.encry.PasscodeGenerator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The rules the code tab and the menu rest on. */
@RunWith(RobolectricTestRunner.class)
public class CodeRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static PasscodeGenerator rfcGenerator() throws Exception {
        Mac mac = Mac.getInstance("HMACSHA1");
        mac.init(new SecretKeySpec("12345678901234567890".getBytes(), ""));
        // Six digits per code, with a 30 s interval.
        return new PasscodeGenerator(mac, 6, 30);
    }

    @Test
    public void passcodeFollowsTimeLessOffsetAndIntervalBoundary() throws Exception {
        // RFC 6238 SHA-1 values (last six digits), mid-interval with 30 s intervals: 1111111095 s
        // -> 081804, and in the next interval 1111111125 s -> 050471.
        long now = System.currentTimeMillis();
        // The argument is subtracted from the current time, so the generator sees about 1111111095
        // s. Divided by 30 that is interval 37037036 plus 15 s, so the few milliseconds before the
        // call cannot cross a boundary. Likewise, 1111111125 s lands 15 s into interval 37037037.
        assertEquals("081804", rfcGenerator().generateTimeoutCode(now - 1_111_111_095_000L));
        assertEquals("050471", rfcGenerator().generateTimeoutCode(now - 1_111_111_125_000L));
    }

    private TokenInfo token(String sn, int type, String name) {
        TokenInfo info = new TokenInfo();
        info.SN = sn;
        // data is derived from the SN, so each token's seed differs.
        info.data = "secret" + sn;
        info.type = type;
        info.name = name;
        return info;
    }

    @Test
    public void tokenListKeepsOneTokenPerSnAndRemovesListedSns() {
        TokenInfo.addTokenInfo(token("123", TokenInfo.TYPE_WEIBO, "a"), app);
        // A second token with SN 123 is ignored, and the first keeps its place and name.
        TokenInfo.addTokenInfo(token("123", TokenInfo.TYPE_EMAIL, "b"), app);
        TokenInfo.addTokenInfo(token("456", TokenInfo.TYPE_EMAIL, "c"), app);
        TokenInfo.addTokenInfo(token("12", TokenInfo.TYPE_WPAY, "d"), app);
        ArrayList<TokenInfo> list = TokenInfo.getTokenInfoList(app);
        assertEquals(3, list.size());
        assertEquals("a", list.get(0).name);
        // Whole SNs only: "123" goes, "12" stays.
        TokenInfo.removeTokenInfos("123,789", app);
        list = TokenInfo.getTokenInfoList(app);
        assertEquals(2, list.size());
        assertEquals("456", list.get(0).SN);
        assertEquals("12", list.get(1).SN);
    }

    @Test
    public void updateTokenUserInfoNamesListedAndDropsUnnamedMailAndWallet() throws Exception {
        TokenInfo.addTokenInfo(token("1", TokenInfo.TYPE_EMAIL, "old"), app);
        TokenInfo.addTokenInfo(token("2", TokenInfo.TYPE_WPAY, "w"), app);
        TokenInfo.addTokenInfo(token("3", TokenInfo.TYPE_WEIBO, "weibo"), app);
        JSONObject data = new JSONObject().put("1", new JSONObject().put("appid", "u1").put("username", "new@corp"));
        // Only SN 1 has an entry in data, so it takes username as its name and appid as its uid.
        // The wallet token 2 has no entry and is dropped. The Weibo-type token 3 stays, with its
        // name cleared.
        TokenInfo.updateTokenUserInfo("1,2,3", data, app);
        ArrayList<TokenInfo> list = TokenInfo.getTokenInfoList(app);
        assertEquals(2, list.size());
        assertEquals("new@corp", list.get(0).name);
        assertEquals("u1", list.get(0).uid);
        assertEquals("3", list.get(1).SN);
        assertNull(list.get(1).name);
    }

    @Test
    public void localCipherRoundTripsAndKeepsNull() {
        LocalSeedEncrypt des = new LocalSeedEncrypt("device-1");
        String enc = des.getEncString("种子 seed 123");
        assertEquals("种子 seed 123", des.getDesString(enc));
        // Different device ids give different ciphertexts for the same text.
        assertEquals(false, enc.equals(new LocalSeedEncrypt("device-2").getEncString("种子 seed 123")));
        // null passes through both directions as null.
        assertNull(des.getEncString(null));
        assertNull(des.getDesString(null));
    }
}
