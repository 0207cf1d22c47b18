package com.sina.vdun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sina.vdun.net.VDunRestClient;
import com.sina.vdun.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: the stub server, and running the main looper until something shows. */
public class AppRun {
    /*
     * The app's AsyncHttpClient hands every request its one HttpContext, where each request puts
     * its connection just before its interceptors read it back. Two requests at once can read the
     * other's connection after it was released: "Connection has been shut down". The tests run the
     * app's requests one at a time, in the order it sends them, and a test's server stops only once
     * they have run, so none of them reaches the next test.
     */
    private static final ThreadPoolExecutor REQUESTS = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    static {
        VDunRestClient.getHttpClient().setThreadPool(REQUESTS);
    }

    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer() {
            @Override
            public void stop() {
                try {
                    REQUESTS.submit(() -> { }).get(60, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                super.stop();
            }
        };
        server.start();
        return server;
    }

    /** A token from a seed the server issued, bound to an account when one is given. */
    public static com.sina.vdun.bean.TokenInfo token(StubServer server, int type, org.json.JSONObject account, String name) throws Exception {
        com.sina.vdun.bean.TokenInfo info = com.sina.vdun.bean.TokenInfo.create(server.issueSeed(), type);
        if (account != null) {
            server.bind(info.SN, account);
            info.uid = account.getString("uid");
        }
        info.name = name;
        return info;
    }

    /**
     * Idles the main looper (with its delayed tasks) until the condition holds: 600 steps of 100 ms
     * of looper time, each with a short real pause for the stub server's answers.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(30);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The next activity the given one starts, once the looper has run far enough for it. */
    public static Intent next(Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity an intent names, as Android does, and brings it to the resumed state. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The launcher activity of the manifest, started and resumed. */
    public static Activity launchApp() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return launch(main);
    }

    /** Starts from the launcher and lets the splash fetch its temp token; returns the finished splash. */
    public static Activity splash() throws Exception {
        Activity splash = launchApp();
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("vdun_token_prefs", android.content.Context.MODE_PRIVATE);
        await(() -> splash.isFinishing() && prefs.contains("token"));
        return splash;
    }

    /** Starts from the launcher, lets the splash fetch its temp token, then opens the home screen. */
    public static HomeTabActivity home() throws Exception {
        return (HomeTabActivity) launch(shadowOf(splash()).getNextStartedActivity());
    }

    /** The home screen with one of its tabs open, once the given view of that tab is there. */
    public static HomeTabActivity homeTab(String tab, int view) throws Exception {
        HomeTabActivity home = home();
        home.changeTab(tab);
        await(() -> home.findViewById(view) != null);
        return home;
    }

    /** Opens a tab of the home screen and taps one of its rows once it shows; returns the intent it starts. */
    public static Intent fromTab(String tab, int row) throws Exception {
        HomeTabActivity home = homeTab(tab, row);
        await(() -> home.findViewById(row).isShown() && home.findViewById(row).isEnabled());
        home.findViewById(row).performClick();
        return next(home);
    }

    /** Follows the app from the launcher until the next screen is started, and starts that one. */
    public static Activity launchAppToNextScreen() throws Exception {
        Activity splash = launchApp();
        await(splash::isFinishing);
        return launch(shadowOf(splash).getNextStartedActivity());
    }
}
