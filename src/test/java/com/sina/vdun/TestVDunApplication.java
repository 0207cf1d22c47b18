package com.sina.vdun;

import com.sina.vdun.global.VDunApplication;

/**
 * Robolectric keeps static fields from one test's application to the next, while Android starts
 * each process with them as written: this puts back the values VDunApplication's fields held when
 * the class was loaded before its onCreate runs them through LocalSeedEncrypt again, and drops the
 * VDunAPI instance that holds the previous test's context.
 */
public class TestVDunApplication extends VDunApplication {
    private static final String[] LOADED = { APPKEY, VERIFY_BIND_SECRET_KEY, SECRET_KEY4, NET_DES_SECRET };

    @Override
    public void onCreate() {
        APPKEY = LOADED[0];
        VERIFY_BIND_SECRET_KEY = LOADED[1];
        SECRET_KEY4 = LOADED[2];
        NET_DES_SECRET = LOADED[3];
        try {
            java.lang.reflect.Field api = com.sina.vdun.net.VDunAPI.class.getDeclaredField("sApi");
            api.setAccessible(true);
            api.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
