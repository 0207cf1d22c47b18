/*
 * Robolectric tests that show QR codes to CaptureActivity as a shadow camera preview frame and
 * follow what each scan starts: mail and wallet binding, unbinding, QR login pages, and plain
 * text. setUp registers a back-facing camera and runs the app's start screen until it has stored a
 * token in vdun_token_prefs, since the bind requests are signed with it. The StubServer creates
 * the bind request codes and records bindings, which the tests check after each confirm.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Scanning codes, binding and unbinding mail and wallet accounts by code, the bind start screen. */
@RunWith(RobolectricTestRunner.class)
public class ScanBindTest {
    /**
     * Side of both the square preview frame and the QR image, in pixels.
     */
    private static final int SIZE = 240;
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        // The temp token the bind requests are signed with, fetched as the start does.
        Activity splash = AppRun.launchApp();
        AppRun.await(() -> splash.isFinishing()
                && app.getSharedPreferences("vdun_token_prefs", Context.MODE_PRIVATE).contains("token"));
        shadowOf(splash).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Shows the text as a QR code to the scanner's camera, as one NV21 preview frame. */
    private Activity scan(String text) throws Exception {
        CaptureActivity capture = (CaptureActivity) AppRun.launch(new Intent(app, CaptureActivity.class));
        Camera camera = capture.mCamera;
        Camera.Parameters params = camera.getParameters();
        // The preview size must match the frame built below, 240 by 240.
        params.setPreviewSize(SIZE, SIZE);
        camera.setParameters(params);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // NV21 is a full luminance plane followed by a half-size chroma plane, so the buffer is
        // 240 * 240 * 3 / 2 = 86,400 bytes; only the luminance plane is filled.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Dark modules become luminance 0 and light ones 255; matrix.get takes x then y,
                // while the frame is laid out row by row.
                frame[y * SIZE + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        // Hands the frame to the scanner's preview callback as a camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        return capture;
    }

    @Test
    public void bindCodeBindsMailAndUnbindRemovesIt() throws Exception {
        // The second argument becomes the screen's type extra, and 3 leads to a TYPE_EMAIL token.
        String qr = server.createBindRequest("carol@corp.example", 3);
        Activity capture = scan(qr);
        Intent confirm = AppRun.next(capture);
        assertEquals(BindEmailActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(3, confirm.getIntExtra("type", 0));
        Activity bindEmail = AppRun.launch(confirm);
        bindEmail.findViewById(R.id.confirm).performClick();
        AppRun.await(bindEmail::isFinishing);
        TokenInfo token = TokenInfo.getTokenInfo(app);
        assertEquals(TokenInfo.TYPE_EMAIL, token.type);
        assertEquals("carol@corp.example", server.bindings.get(token.SN).getString("username"));
        assertTrue(TokenInfo.getTokenInfoList(app).contains(token));

        // The unbind screen gets the token named after the account, and the same account is typed
        // in before unbinding.
        token.name = "carol@corp.example";
        Activity unbind = AppRun.launch(new Intent(app, UnbindEmailActivity.class).putExtra("tokenInfo", token));
        ((EditText) unbind.findViewById(R.id.et_account)).setText("carol@corp.example");
        unbind.findViewById(R.id.btn_unbind).performClick();
        AppRun.await(() -> !TokenInfo.getTokenInfoList(app).contains(token));
        // Unbinding removes the token from the stored list and the binding from the server.
        assertFalse(server.bindings.containsKey(token.SN));
    }

    @Test
    public void walletCodeKeepsWalletTokenAndOtherTypeIsRefused() throws Exception {
        // Type 4 binds a TYPE_WPAY token.
        Activity bindEmail = AppRun.launch(AppRun.next(scan(server.createBindRequest("wallet-dave", 4))));
        bindEmail.findViewById(R.id.confirm).performClick();
        AppRun.await(bindEmail::isFinishing);
        assertEquals(TokenInfo.TYPE_WPAY, TokenInfo.getTokenInfo(app).type);

        // Type 7 is not bound: confirming shows the data error toast, and the current token stays
        // the wallet one.
        Activity other = AppRun.launch(AppRun.next(scan(server.createBindRequest("x@corp.example", 7))));
        other.findViewById(R.id.confirm).performClick();
        AppRun.await(() -> "数据异常, 请稍后在试!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(TokenInfo.TYPE_WPAY, TokenInfo.getTokenInfo(app).type);
    }

    @Test
    public void loginCodeIsConfirmedAndOpensThePage() throws Exception {
        // With no web session stored, a login code opens the signin page for the same code,
        // flagged as coming from the scanner.
        Intent page = AppRun.next(scan("https://vdun.weibo.com/qrlogin?code=c1"));
        assertEquals(WebViewBaseActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("fromCapture", false));
        assertEquals("https://vdun.weibo.com/qrlogin/signin?code=c1", page.getStringExtra("url"));

        // The web session's cookie goes with its login request alone, not with later requests.
        WeiboTokenInfo.writeGsid(server.signIn("alice@example.com", "alice-pass"), app);
        assertEquals("https://vdun.weibo.com/qrlogin/done?code=c2",
                AppRun.next(scan("https://vdun.weibo.com/qrlogin?code=c2")).getStringExtra("url"));
        // Once the gsid is deleted, the next scan goes back to the signin page.
        WeiboTokenInfo.deleteGsid(app);
        assertEquals("https://vdun.weibo.com/qrlogin/signin?code=c3",
                AppRun.next(scan("https://vdun.weibo.com/qrlogin?code=c3")).getStringExtra("url"));
    }

    @Test
    public void otherCodeShowsItsText() throws Exception {
        // Text that is neither a bind code nor a login code is only shown in a toast.
        scan("hello scanner");
        assertEquals("hello scanner", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindStartOpensWeiboBindingOrScanner() throws Exception {
        Activity start = AppRun.launch(new Intent(app, BindStartActivity.class));
        // The bind start screen's two buttons open the account binding screen and the scanner.
        start.findViewById(R.id.bt_enter).performClick();
        assertEquals(BindAccountActivity.class.getName(), AppRun.next(start).getComponent().getClassName());
        start.findViewById(R.id.btn_qrcode).performClick();
        Intent scanner = AppRun.next(start);
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
    }
}
