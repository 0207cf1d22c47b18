/*
 * Drives the identity check end to end under Robolectric against a fresh stub server for each
 * test: the detection screen opens with a new face session, the ID card step gets one synthetic
 * NV21 frame pushed into the shadow camera, and the face step runs while a background thread keeps
 * feeding preview frames. The frame's colour plane stands for the person, and once the face screen
 * shows an instruction the fed frame is swapped for one whose brightness layout matches it. The
 * tests compare the result codes handed back to the detection screen (10, 12, 13). The fields
 * frame and feeding are shared between the test thread and the feeder thread, and tearDown clears
 * feeding so the feeder ends.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.vdun.stub.StubServer;
import com.sina.vdun.utils.encry.MD5;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.IntBinaryOperator;

/** The identity check, ID card then face, against the stub server's face service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class FaceCheckTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /** Alice's face colour (u, v) as the stub server holds it; another person's is swapped. */
    private static final int[] ALICE = {100, 160};
    /**
     * The frame the feeder thread passes to the camera's preview callback; volatile so a swap made
     * on the test thread reaches the next tick.
     */
    private volatile byte[] frame;
    /**
     * Loop flag for the feeder thread, cleared when the face screen reaches an end state and again
     * in tearDown.
     */
    private volatile boolean feeding;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        // The test device's front camera, mounted upright.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing; orientation keeps its default of 0, which is the
        // upright mounting the comment means.
        ShadowCamera.addCameraInfo(0, info);
        // The instruction sounds play as empty media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        feeding = false;
        // Clears the registered camera so the next test registers camera 0 from empty.
        ShadowCamera.clearCameraInfo();
        server.stop();
    }

    /** An NV21 preview frame: luminance by position, one colour. */
    private static byte[] nv21(int w, int h, IntBinaryOperator lum, int[] colour) {
        // A full-size luminance plane plus a half-size interleaved chroma plane: for 640x480 that
        // is 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The cast keeps the low 8 bits, so 128, 220 and similar values land as negative
                // signed bytes with the right unsigned value.
                data[y * w + x] = (byte) lum.applyAsInt(x, y);
            }
        }
        // NV21 puts V before U in each pair, so colour[1] (v) goes first and colour[0] (u) second;
        // a swapped (u, v) therefore yields the same plane with each pair's bytes exchanged.
        for (int i = w * h; i < data.length; i += 2) {
            data[i] = (byte) colour[1];
            data[i + 1] = (byte) colour[0];
        }
        return data;
    }

    /** The frame that shows the action a face-check instruction asks for (see StubServer.detectFace). */
    private static IntBinaryOperator pose(String instruction, int w, int h) {
        // Strips the instruction prefix; callers only pass text already seen to start with it.
        // Each case splits the frame into a dark (40) and a bright half: top against bottom for
        // the vertical actions, left against right for turning, so 请向左转头 gives a bright left half
        // and 请向右转头 is its mirror.
        switch (instruction.substring("指令：".length())) {
            case "请闭眼": return (x, y) -> y < h / 2 ? 40 : 128;
            case "请张嘴": return (x, y) -> y < h / 2 ? 128 : 220;
            case "请向左转头": return (x, y) -> x < w / 2 ? 220 : 40;
            case "请向右转头": return (x, y) -> x < w / 2 ? 40 : 220;
            case "请抬头": return (x, y) -> y < h / 2 ? 220 : 40;
            default: return (x, y) -> y < h / 2 ? 40 : 220;
        }
    }

    private static Camera camera(Activity activity) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so it throws
        // NoSuchFieldException if mCamera is declared on a superclass.
        Field field = activity.getClass().getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    private DetectMainActivity detect(String uid) throws Exception {
        // Each call asks the server for a new session; its id and code travel as extras together
        // with the uid.
        JSONObject session = server.faceSession(uid);
        return (DetectMainActivity) AppRun.launch(new Intent(app, DetectMainActivity.class)
                .putExtra("uid", uid).putExtra("id", session.getString("id")).putExtra("code", session.getString("code")));
    }

    /** The screen's preview surface comes into being, as the window creates it on a device. */
    private static SurfaceHolder createSurface(Activity activity, int surfaceViewId) {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(surfaceViewId)).getFakeSurfaceHolder();
        // Only surfaceCreated is sent here, the point at which the screen binds its camera
        // preview; faceCheck also sends surfaceChanged.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /** Photographs an ID card of the given person's colour and types its number; returns the screen. */
    private void takeIdCard(DetectMainActivity detect, String number, int[] colour) throws Exception {
        detect.findViewById(R.id.btn_verify_idcard).performClick();
        Intent cardIntent = AppRun.next(detect);
        IDCardDetectActivity card = (IDCardDetectActivity) AppRun.launch(cardIntent);
        SurfaceHolder holder = createSurface(card, R.id.sv_idcard);
        // Confirms that surfaceCreated bound the camera preview to this fake holder.
        assertSame(holder, shadowOf(card.mCamera).getPreviewDisplay());
        Camera.Size size = card.mCamera.getParameters().getPreviewSize();
        // One uniform mid-grey frame in the person's colour, delivered before the shutter click.
        shadowOf(card.mCamera).invokePreviewCallback(nv21(size.width, size.height, (x, y) -> 128, colour));
        ((EditText) card.findViewById(R.id.et_id_num)).setText(number);
        card.findViewById(R.id.btn_take_picture).performClick();
        // The card screen reports success as 10. Robolectric does not pass results between the two
        // separately launched screens, so receiveResult hands over the same code and intent.
        assertEquals(10, shadowOf(card).getResultCode());
        shadowOf(detect).receiveResult(cardIntent, 10, shadowOf(card).getResultIntent());
        assertEquals(number, ((TextView) detect.findViewById(R.id.tv_id_num)).getText().toString());
    }

    /** Runs the face screen DetectMainActivity opens, as the given person, and returns its result code. */
    private int faceCheck(DetectMainActivity detect, int[] colour) throws Exception {
        // After the card step the same button is reused, and this text shows the screen is ready
        // for the face step.
        AppRun.await(() -> "开始识别".equals(((TextView) detect.findViewById(R.id.btn_verify_idcard)).getText().toString()));
        detect.findViewById(R.id.btn_verify_idcard).performClick();
        Intent faceIntent = AppRun.next(detect);
        FaceDetectActivity2 face = (FaceDetectActivity2) AppRun.launch(faceIntent);
        SurfaceView surface = (SurfaceView) face.findViewById(R.id.sv_face_detect);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Sends both created and changed, the latter with a portrait 480x640 size, to every
        // registered callback.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        Camera camera = camera(face);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // Starts with neutral grey in the person's colour until an instruction appears.
        frame = nv21(w, h, (x, y) -> 128, colour);
        feeding = true;
        // Feeds the current frame about every 40 ms, roughly 25 per second, until feeding is
        // cleared or the thread is interrupted.
        new Thread(() -> {
            while (feeding) {
                shadowOf(camera).invokePreviewCallback(frame);
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        face.findViewById(R.id.btn_instraction_done).performClick();
        // Reports a face only after the instruction screen is dismissed.
        showFace(face, camera);
        TextView action = (TextView) face.findViewById(R.id.tv_face_action);
        AppRun.await(() -> action.getText().toString().startsWith("指令："));
        // Swapping the field is enough, because the feeder reads it again on its next tick.
        frame = nv21(w, h, pose(action.getText().toString(), w, h), colour);
        // Three end states: the screen finishes, or it shows the face-exists panel or the mismatch
        // panel.
        AppRun.await(() -> face.isFinishing() || face.findViewById(R.id.ll_face_exist).isShown()
                || face.findViewById(R.id.ll_face_miss_match).isShown());
        feeding = false;
        if (!face.isFinishing()) {
            // In either panel, clicking its done button lets the screen set its result code.
            face.findViewById(face.findViewById(R.id.ll_face_exist).isShown() ? R.id.btn_face_exist_done : R.id.ll_face_miss_match_done)
                    .performClick();
        }
        int result = shadowOf(face).getResultCode();
        // The face step hands back no data, only the code.
        shadowOf(detect).receiveResult(faceIntent, result, null);
        return result;
    }

    /** The camera sees one face, in the middle of the outline and of a fitting size. */
    private static void showFace(FaceDetectActivity2 face, Camera camera) {
        int outline = face.findViewById(R.id.iv_face_outline).getWidth();
        Camera.Face seen = new Camera.Face();
        // A square whose half-side is 0.3 of the outline's width, centred on 0; for a 400 px
        // outline that is (-120, -120, 120, 120).
        seen.rect = new Rect(-outline * 3 / 10, -outline * 3 / 10, outline * 3 / 10, outline * 3 / 10);
        // Calls the screen's listener directly with this single face.
        face.faceDetectionListener.onFaceDetection(new Camera.Face[] {seen}, camera);
    }

    private String instruction(Activity detect) {
        return ((TextView) detect.findViewById(R.id.tv_detect_instraction)).getText().toString();
    }

    @Test
    public void idCardThenFaceUnlocksAndLeadsToPasswordChange() throws Exception {
        DetectMainActivity detect = detect("1000000001");
        takeIdCard(detect, "110101199001011234", ALICE);
        detect.findViewById(R.id.btn_verify_idcard_done_next).performClick();
        // The matching card number and colour for account 1000000001 pass with result 10. The
        // instruction then asks for a password change, and the same button opens the web page
        // titled 修改密码.
        assertEquals(10, faceCheck(detect, ALICE));
        assertEquals("为了您的帐号安全，请您修改密码", instruction(detect));
        detect.findViewById(R.id.btn_verify_idcard).performClick();
        Intent page = AppRun.next(detect);
        assertEquals(WebViewBaseActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("修改密码", page.getStringExtra("title"));
    }

    @Test
    public void wrongCardOrFaceIsRefusedAndTheSessionRenewed() throws Exception {
        DetectMainActivity wrongCard = detect("1000000001");
        takeIdCard(wrongCard, "110101199001019999", ALICE);
        wrongCard.findViewById(R.id.btn_verify_idcard_done_next).performClick();
        // A card number the server doesn't match for the account stops before the face step, with
        // a refusal message.
        AppRun.await(() -> instruction(wrongCard).startsWith("抱歉，系统无法匹配该身份证"));

        DetectMainActivity detect = detect("1000000001");
        String first = detect.sessionId;
        takeIdCard(detect, "110101199001011234", ALICE);
        detect.findViewById(R.id.btn_verify_idcard_done_next).performClick();
        // The right card with u and v swapped counts as another person and ends with 13. The
        // screen then renews its session, so sessionId changes and code becomes 100009.
        assertEquals(13, faceCheck(detect, new int[] {ALICE[1], ALICE[0]}));
        AppRun.await(() -> !first.equals(detect.sessionId));
        assertEquals("100009", detect.code);
    }

    @Test
    public void firstCheckVerifiesCardAgainstFaceAndASecondFindsTheFaceOnFile() throws Exception {
        // A live reference to the server's account object, so a face stored during the check shows
        // in it.
        JSONObject bob = server.account("uid", "1000000002");
        DetectMainActivity detect = detect("1000000002");
        takeIdCard(detect, "310101198505052468", ALICE);
        detect.findViewById(R.id.btn_verify_idcard_done_next).performClick();
        assertEquals(10, faceCheck(detect, ALICE));
        assertTrue(bob.has("face"));

        DetectMainActivity again = detect("1000000002");
        // The second session comes back with code 100009. The test overrides it to 100010, and the
        // same card and face then end with 12 instead of 10.
        assertEquals("100009", again.code);
        again.code = "100010";
        takeIdCard(again, "310101198505052468", ALICE);
        again.findViewById(R.id.btn_verify_idcard_done_next).performClick();
        assertEquals(12, faceCheck(again, ALICE));
    }

    @Test
    public void pausedScreenOpensItsCameraAgainAndACheckWithoutFramesFails() throws Exception {
        ActivityController<FaceDetectActivity2> controller = Robolectric.buildActivity(FaceDetectActivity2.class,
                new Intent(app, FaceDetectActivity2.class).putExtra("uid", "1000000001")).setup();
        FaceDetectActivity2 face = controller.get();
        createSurface(face, R.id.sv_face_detect);
        // A dialog over the screen pauses it and keeps its surface.
        controller.pause().resume();
        face.findViewById(R.id.btn_instraction_done).performClick();
        // No preview frame comes: the check fails, and the screen offers it again.
        showFace(face, camera(face));
        AppRun.await(() -> face.findViewById(R.id.ll_failed).isShown());
        assertEquals("验证失败", ((TextView) face.findViewById(R.id.tv_face_action)).getText().toString());
    }

    @Test
    public void facialFeatureHeightAndCardHash() throws Exception {
        // The method is private, so reflection calls it.
        Method features = FaceDetectActivity2.class.getDeclaredMethod("calculateFacialFeatures", JSONObject.class, String.class);
        features.setAccessible(true);
        FaceDetectActivity2 face = (FaceDetectActivity2) AppRun.launch(new Intent(app, FaceDetectActivity2.class));
        JSONObject mouth = new JSONObject("{\"face\":[{\"face_shape\":{\"mouth\":[{\"y\":30},{\"y\":12},{\"y\":41}]}}]}");
        // The mouth's y values 30, 12 and 41 give 41 - 12 = 29, the spread between the highest and
        // lowest point.
        assertEquals(29, features.invoke(face, mouth, "mouth"));
        // A feature missing from face_shape, or an empty face array, yields -1.
        assertEquals(-1, features.invoke(face, mouth, "left_eye"));
        assertEquals(-1, features.invoke(face, new JSONObject("{\"face\":[]}"), "mouth"));

        Method cardData = FaceDetectActivity2.class.getDeclaredMethod("getCardData");
        cardData.setAccessible(true);
        // A 320x240 JPEG on disk, so getCardData has an ID photo at idFile to read.
        java.io.File card = new java.io.File(app.getFilesDir(), "card.jpg");
        java.io.FileOutputStream out = new java.io.FileOutputStream(card);
        android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        face.idFile = card.getPath();
        // 32 MD5 hex characters followed by 20 more, which makes 52. Indices 38 to 43 therefore
        // fall in the appended part, at offsets 6 to 11, giving 6789AB.
        face.sessionId = MD5.hexdigest("a") + "0123456789ABCDEFGHIJ";
        // An 18-character number expected with gender 0 and a 15-character one with gender 1.
        String[][] cases = {{"110101199001011234", "0"}, {"110101900101124", "1"}};
        for (String[] idAndGender : cases) {
            face.id = idAndGender[0];
            JSONObject data = (JSONObject) cardData.invoke(face);
            // The number's MD5, taken five more times, with session id characters 38-43 set in
            // at positions 1, 7, 13, 19, 25 and 31.
            String hash = idAndGender[0];
            // Six rounds in all, matching the comment's first hash plus five more.
            for (int i = 0; i < 6; i++) {
                hash = MD5.hexdigest(hash);
            }
            StringBuilder expected = new StringBuilder(hash);
            for (int i = 0; i < 6; i++) {
                // Each insert lengthens the builder by one, so the positions count in the string
                // as it grows. The final hash is 32 + 6 = 38 characters.
                expected.insert(1 + 6 * i, face.sessionId.charAt(38 + i));
            }
            assertEquals(expected.toString(), data.getString("hash"));
            // The prefix is the first 12 characters of the number, for both lengths.
            assertEquals(idAndGender[0].substring(0, 12), data.getString("prefix"));
            assertEquals(idAndGender[1], data.getString("gender"));
        }
    }
}
