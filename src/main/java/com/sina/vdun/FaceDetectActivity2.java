/*
 * Runs a liveness check with the front camera. Once the user dismisses the instructions, the
 * camera's face detection watches for one centred, right-sized face, and that detection starts a
 * worker thread for the attempt. The thread keeps previewBtitmap at the latest frame and collects
 * landmark-tagged frames into imageDatas during a countdown. It then asks VDunAPI for an action
 * and checks it by comparing Youtu.DetectFace landmarks or head angles taken before and after, and
 * sends the frames to faceCheckFace or, with ID-card data from getCardData, to faceVerify. The
 * worker reports only through mHandler, which updates views, plays clips and finishes with a
 * result code; the SurfaceHolder callbacks and onPause/onResume open and release the shared
 * mCamera.
 */
package com.sina.vdun;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.vdun.global.Constants;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.CameraUtils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vdun.utils.youtu.Youtu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 人脸识别
 *
 */

public class FaceDetectActivity2 extends BaseActivity implements SurfaceHolder.Callback {

    public static String TAG = "CameraFaceDetectionActivity";

    /**
     * Result codes passed to setResult for the calling activity: OK on a passed check, FACEEXIST
     * and MISSMATCH from their panels' buttons, TIMEOUT when the action request is not answered
     * with "100000". CANCEL is not set here; the close button finishes without a result.
     */
    private static final int ACTIVITY_RESULT_OK = 10;
    private static final int ACTIVITY_RESULT_CANCEL = 11;
    private static final int ACTIVITY_RESULT_FACEEXIST = 12;
    private static final int ACTIVITY_RESULT_MISSMATCH = 13;
    private static final int ACTIVITY_RESULT_TIMEOUT = 14;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView ivClose;
    private ImageView ivVolume;
    private ImageView faceOutline;
    private LinearLayout instraction;
    private LinearLayout failed;
    private LinearLayout faceExist;
    private LinearLayout faceMissMatch;
    private Button instractionDone;
    private Button failedDone;
    private Button faceExistDone;
    private Button faceMissMatchDone;
    private TextView tvFaceAction;
    private TextView tvFaceGuide;

    /**
     * Message what values sent to mHandler, mostly from the worker thread; ACTION alone has an
     * empty case and is ignored.
     */
    private final int ACTION = 0;
    private final int ACTION_DONE = 1;
    private final int ACTION_FAILED = 2;
    private final int ACTION_SUCCESS = 3;
    private final int ACTION_MESSAGE = 4;
    private final int ACTION_EXIST = 5;
    private final int ACTION_MISSMATCH = 6;
    private final int ACTION_TIMEOUT = 7;

    private Camera mCamera;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to decide whether the
     * camera must be reopened on a surface that survived the pause.
     */
    private boolean mSurfaceExists = false;
    /**
     * Gate for starting an attempt: set by the instruction and failed-panel buttons, cleared by
     * the FAILED and MISSMATCH messages, so no attempt starts while a result panel is showing.
     */
    private boolean instractionClicked = false;
    /**
     * Set before a worker thread starts so repeated face detection callbacks do not start a second
     * attempt; FAILED and MISSMATCH clear it again.
     */
    private boolean mIsVerifingAction = false;
    private Youtu faceYoutu;
    /**
     * Prompts indexed by the action code the server returns: 0 eyes, 1 mouth, 2 to 5 head turns,
     * matching the branches in verifyAction.
     */
    String[] actions = new String[]{"请闭眼", "请张嘴", "请向左转头", "请向右转头", "请抬头", "请低头"};


    /**
     * Clip per playSound index: 0 to 5 follow the actions array, 6 is played on success and 7 on
     * failure.
     */
    int[] actionVoice = new int[]{R.raw.face_detect_eyes_close, R.raw.face_detect_mouse_open, R.raw.face_detect_head_left, R.raw.face_detect_head_right, R.raw.face_detect_head_up, R.raw.face_detect_head_down, R.raw.face_detect_success, R.raw.face_detect_faild};
    /**
     * Frames of one attempt as objects with "image" (Base64) and "points" (face_profile
     * landmarks); rebuilt at the start of each attempt.
     */
    JSONArray imageDatas = new JSONArray();
    /**
     * Latest preview frame, written by the preview callback set in getPreViewImage and read by the
     * worker thread.
     */
    Bitmap previewBtitmap;
    boolean volumeOn = true;
    Handler mHandler;
    String id;
    String idFile;
    String username;
    String sessionId;
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_face_detect);
        // Inputs from the starting intent: the ID number, the path of the ID-card picture, the
        // user, the session and a code that selects which server check runs after the action.
        id = getIntent().getStringExtra("id");
        idFile = getIntent().getStringExtra("idFile");
        username = getIntent().getStringExtra("uid");
        sessionId = getIntent().getStringExtra("sessionId");
        code = getIntent().getStringExtra("code");
        surfaceView = (SurfaceView) findViewById(R.id.sv_face_detect);
        faceOutline = (ImageView) findViewById(R.id.iv_face_outline);
        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivVolume = (ImageView) findViewById(R.id.iv_volume_up);

        tvFaceGuide = (TextView) findViewById(R.id.tv_face_guide);
        tvFaceAction = (TextView) findViewById(R.id.tv_face_action);
        instraction = (LinearLayout) findViewById(R.id.ll_instraction);
        failed = (LinearLayout) findViewById(R.id.ll_failed);
        faceExist = (LinearLayout) findViewById(R.id.ll_face_exist);
        faceMissMatch = (LinearLayout) findViewById(R.id.ll_face_miss_match);
        instractionDone = (Button) findViewById(R.id.btn_instraction_done);
        failedDone = (Button) findViewById(R.id.btn_failed_done);
        faceExistDone = (Button) findViewById(R.id.btn_face_exist_done);
        faceMissMatchDone = (Button) findViewById(R.id.ll_face_miss_match_done);

        // Dismissing the instructions is what first enables attempts: it sets the gate and
        // attaches the face detection listener to the already opened camera.
        instractionDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instraction.setVisibility(View.GONE);
                instractionClicked = true;
                System.out.println("instractionClicked:" + instractionClicked);
                mCamera.setFaceDetectionListener(faceDetectionListener);
                mCamera.startFaceDetection();
            }
        });
        // Reopens the gate after a failure; detection is still running, so the next valid face
        // starts a new attempt.
        failedDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failed.setVisibility(View.GONE);
                instractionClicked = true;
            }
        });
        // These two buttons only close the activity, passing the matching result code back to the
        // caller.
        faceExistDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                setResult(ACTIVITY_RESULT_FACEEXIST, i);
                FaceDetectActivity2.this.finish();
            }
        });
        faceMissMatchDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                setResult(ACTIVITY_RESULT_MISSMATCH, i);
                FaceDetectActivity2.this.finish();
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaceDetectActivity2.this.finish();
            }
        });
        // Only toggles the flag and icon; playSound reads volumeOn each time it is called.
        ivVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeOn = !volumeOn;
                if (volumeOn) {
                    ivVolume.setImageResource(R.drawable.ic_volume_up);
                } else {
                    ivVolume.setImageResource(R.drawable.ic_volume_down);
                }

            }
        });
        // Client for the face detection service; its DetectFace replies carry the face array,
        // face_shape landmarks and the yaw and pitch that the checks read.
        faceYoutu = new Youtu("YOUR_APP_ID",
                "YOUR_SECRET_ID",
                "YOUR_SECRET_KEY",
                "https://api.youtu.qq.com/youtu/");
        // Created on the main thread, so every case runs where views may be touched; the worker
        // thread only posts messages here.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                System.out.println("handleMessage");
                switch (msg.what) {
                    // Shows the failed panel and clears both flags, so a new attempt waits for the
                    // panel's button.
                    case ACTION_FAILED:
                        playSound(7);
                        tvFaceAction.setText("验证失败");
                        failed.setVisibility(View.VISIBLE);
                        instractionClicked = false;
                        mIsVerifingAction = false;
                        break;
                    // Success clip starts, then the activity finishes with the OK result.
                    case ACTION_SUCCESS:
                        playSound(6);
                        Intent i = new Intent();
                        setResult(ACTIVITY_RESULT_OK, i);
                        finish();
                        break;
                    case ACTION:
                        break;
                    case ACTION_DONE:
                        tvFaceAction.setText("验证成功");
                        playSound(6);
                        break;
                    // Unlike the failure cases, this keeps mIsVerifingAction set, so no further
                    // attempt starts while the panel waits for its button.
                    case ACTION_EXIST:
                        playSound(7);
                        faceExist.setVisibility(View.VISIBLE);
                        break;
                    case ACTION_MISSMATCH:
                        playSound(7);
                        faceMissMatch.setVisibility(View.VISIBLE);
                        instractionClicked = false;
                        mIsVerifingAction = false;
                        break;
                    // Text from sendMessage, used for the countdown and the action prompt.
                    case ACTION_MESSAGE:
                        tvFaceAction.setText((String) msg.obj);
                        break;
                    case ACTION_TIMEOUT:
                        Intent iTimeout = new Intent();
                        setResult(ACTIVITY_RESULT_TIMEOUT, iTimeout);
                        finish();
                        break;
                }
            }

        };

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The surface callbacks registered here drive opening, sizing and releasing the camera.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * Opens the front camera and starts face detection in one step, without attaching a preview
     * surface.
     */
    private void startCamera() {
        mCamera = Camera.open(CameraUtils.findFrontFacingCameraID());
        mCamera.setFaceDetectionListener(faceDetectionListener);
        mCamera.startFaceDetection();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing to configure until the holder has a surface.
        if (holder.getSurface() == null) {
            return;
        }

        // The preview is stopped before the size is changed, since the camera does not accept a
        // new preview size while previewing; a missing camera only prints the exception.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Portrait (ROTATION_0) turns the display 90 degrees and ROTATION_270 turns it 180;
            // other rotations keep 90 for the size choice but leave the display orientation
            // unchanged.
            int orentation = 90;
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display.getRotation() == Surface.ROTATION_0) {
                orentation = 90;
                mCamera.setDisplayOrientation(90);
            } else if (display.getRotation() == Surface.ROTATION_270) {
                orentation = 180;
                mCamera.setDisplayOrientation(180);
            }

            Camera.Parameters mParameters = mCamera.getParameters();
            // Picks a supported preview size that fits the surface for the chosen orientation; any
            // failure here is printed and leaves the preview stopped.
            Camera.Size bestSize = CameraUtils.getBestAspectPreviewSize(orentation, width, height, mParameters);
            mParameters.setPreviewSize(bestSize.width, bestSize.height);

            mCamera.setParameters(mParameters);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Marked before the open, so if the open fails mCamera stays null and onResume retries
        // while the surface lives.
        mSurfaceExists = true;
        try {
            mCamera = Camera.open(CameraUtils.findFrontFacingCameraID());
        } catch (RuntimeException exception) {
            System.err.println(exception);
            return;
        }
        try {
            // The preview must be attached to the surface before it starts; face detection is
            // started separately, once the instructions are dismissed.
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (Exception exception) {
            System.err.println(exception);
            return;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is gone, so the camera is released; onResume will not reopen it until a new
        // surface is created.
        mSurfaceExists = false;
        destroyCamera();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Releases the camera before the default back handling finishes the activity.
            case KeyEvent.KEYCODE_BACK:
                destroyCamera();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called repeatedly by the camera while face detection runs; does nothing unless the gate is
     * open, exactly one face is seen, it fits the outline and no attempt is running.
     */
    Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (instractionClicked && faces.length == 1 && checkFaceDetectIsValid(faces[0].rect) && !mIsVerifingAction) {

                // Set here on the detection callback's thread, before the worker starts, so the
                // next callback already sees an attempt in progress.
                mIsVerifingAction = true;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            System.out.println("start action thread");

                            // Each attempt starts from an empty list so the index order below
                            // holds: countdown frames at 0 to 2, the before frame at 3, the after
                            // frame at 4.
                            imageDatas = new JSONArray();

                            // Installs the preview callback; the 500 ms sleep gives it time to
                            // deliver a first frame before previewBtitmap is read.
                            getPreViewImage();
                            Thread.sleep(500);
                            // The before frame: captured now, but added to imageDatas only inside
                            // verifyAction, after the three countdown frames.
                            Bitmap action_before_bm = rotate(previewBtitmap);
                            String action_before_base64 = Youtu.bitmapToBase64(action_before_bm);
                            JSONObject action_before_result = faceYoutu.DetectFace(action_before_base64, 0);
                            // There are no sleeps between counts; each step lasts as long as its
                            // DetectFace call, and a frame without a face throws and ends the
                            // attempt as a failure.
                            sendMessage("准备验证：3");
                            addImageDatas();
                            sendMessage("准备验证：2");
                            addImageDatas();
                            sendMessage("准备验证：1");
                            addImageDatas();
                            sendMessage("准备验证：0");
                            // Only when this reply's code is "100000" is the first entry of
                            // result.actions checked; any other code ends the attempt with the
                            // TIMEOUT result.
                            JSONObject jo = VDunAPI.getInstance(FaceDetectActivity2.this).faceAction(username, sessionId);
                            System.out.println(jo);
                            if (jo.getString("code").equalsIgnoreCase("100000")) {
                                JSONArray actions = jo.getJSONObject("result").getJSONArray("actions");
                                System.out.println(actions);
                                boolean result = verifyAction(action_before_base64, action_before_result, actions.getJSONObject(0));
                                if (result) {
                                    Log.v("imageDatas", imageDatas.toString());
                                    // The intent's code selects the check: "100009" sends frames 1
                                    // to 4 to faceCheckFace, any other value sends all frames plus
                                    // the card data to faceVerify.
                                    if (FaceDetectActivity2.this.code.equalsIgnoreCase("100009")) {
                                        JSONArray imageArray = new JSONArray();
                                        // Indices 1 and 2 are countdown frames, 3 the before frame
                                        // and 4 the after frame; a list shorter than five throws
                                        // and the catch reports a failure.
                                        imageArray.put(imageDatas.getJSONObject(1).getString("image"));
                                        imageArray.put(imageDatas.getJSONObject(2).getString("image"));
                                        imageArray.put(imageDatas.getJSONObject(3).getString("image"));
                                        imageArray.put(imageDatas.getJSONObject(4).getString("image"));
                                        JSONObject joVerify = VDunAPI.getInstance(FaceDetectActivity2.this).faceCheckFace(username, sessionId, imageArray.toString());
                                        System.out.println("joVerify:" + joVerify);
                                        // "100000" finishes with success and "100011" shows the
                                        // mismatch panel; any other code is a failure.
                                        if (joVerify.getString("code").equalsIgnoreCase("100000")) {
                                            mHandler.sendEmptyMessage(ACTION_SUCCESS);
                                        } else if (joVerify.getString("code").equalsIgnoreCase("100011")) {
                                            mHandler.sendEmptyMessage(ACTION_MISSMATCH);
                                        } else {
                                            mHandler.sendEmptyMessage(ACTION_FAILED);
                                        }
                                    } else {
                                        // Here "100007" shows the face-exist panel and "100000"
                                        // succeeds; "100004" and every other code are failures.
                                        JSONObject joVerify = VDunAPI.getInstance(FaceDetectActivity2.this).faceVerify(username, imageDatas.toString(), getCardData().toString(), sessionId);
                                        System.out.println(joVerify);
                                        if (joVerify.getString("code").equalsIgnoreCase("100007")) {
                                            mHandler.sendEmptyMessage(ACTION_EXIST);
                                        } else if (joVerify.getString("code").equalsIgnoreCase("100000")) {
                                            mHandler.sendEmptyMessage(ACTION_SUCCESS);
                                        } else if (joVerify.getString("code").equalsIgnoreCase("100004")) {
                                            mHandler.sendEmptyMessage(ACTION_FAILED);
                                        }
                                        else{
                                            mHandler.sendEmptyMessage(ACTION_FAILED);
                                        }
                                    }
                                    // The worker's work is done, so it removes the preview
                                    // callback; stopPreviewCallback tolerates a camera already
                                    // released by the main thread.
                                    stopPreviewCallback();
                                } else {
                                    mHandler.sendEmptyMessage(ACTION_FAILED);
                                    stopPreviewCallback();
                                }
                            } else {
                                mHandler.sendEmptyMessage(ACTION_TIMEOUT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(ACTION_FAILED);
                        }
                    }

                    // Plays and shows the prompt for the server's action code, stores the before
                    // frame, then samples the latest preview frame about every 100 ms until the
                    // action is seen. The eye and mouth branches compare the vertical span of
                    // landmarks from calculateFacialFeatures before and after; the other codes
                    // read yaw or pitch of the first face. It gives up after roughly six samples
                    // or, for eyes and mouth, as soon as a sample lacks the landmarks.
                    private boolean verifyAction(String action_before_base64, JSONObject action_before_result, JSONObject jsonObject) throws Exception {
                        playSound(jsonObject.getInt("code"));
                        sendMessage("指令：" + actions[jsonObject.getInt("code")]);
                        // This adds the before frame at index 3; it throws if the before reply has
                        // no face, failing the attempt.
                        addImageDatas(action_before_base64, action_before_result);
                        if (jsonObject.getInt("code") == 0) {
                            // Closing the eyes shrinks each eye's vertical landmark span; -1 means
                            // the before reply had no usable face.
                            int left_eye_y_before = calculateFacialFeatures(action_before_result, "left_eye");
                            int right_eye_y_before = calculateFacialFeatures(action_before_result, "right_eye");
                            if (left_eye_y_before != -1 && right_eye_y_before != -1) {
                                boolean verifySuccess = false;
                                int try_times = 0;
                                while (!verifySuccess) {
                                    Bitmap action_after_bm = rotate(previewBtitmap);
                                    String action_after_base64 = Youtu.bitmapToBase64(action_after_bm);
                                    JSONObject respose_action_after = faceYoutu.DetectFace(action_after_base64, 0);
                                    int left_eye_y_after = calculateFacialFeatures(respose_action_after, "left_eye");
                                    int right_eye_y_after = calculateFacialFeatures(respose_action_after, "right_eye");
                                    if (left_eye_y_after != -1 && right_eye_y_after != -1) {
                                        // Samples run with try_times 0 to 5; the seventh pass
                                        // returns false before testing, so at most six samples are
                                        // compared.
                                        if (try_times > 5) {
                                            return false;
                                        }
                                        // Integer arithmetic: a before span of 12 gives a limit of
                                        // 2*12/3 = 8, so an after span of 7 on either eye passes
                                        // and 8 does not.
                                        if (left_eye_y_after < 2 * left_eye_y_before / 3 || right_eye_y_after < 2 * right_eye_y_before / 3) {
                                            verifySuccess = true;
                                            addImageDatas(action_after_base64, respose_action_after);
                                        }
                                        // Sleeps even after a success; the loop then ends on its
                                        // condition and the method returns true.
                                        Thread.sleep(100);
                                        try_times++;
                                    } else {
                                        return false;
                                    }
                                }
                                return true;
                            } else {
                                return false;
                            }
                        } else if (jsonObject.getInt("code") == 1) {
                            // The mouth check uses the mouth landmarks' vertical span, expected to
                            // grow as the mouth opens.
                            int mouth_y_before = calculateFacialFeatures(action_before_result, "mouth");
                            if (mouth_y_before != -1) {
                                boolean verifySuccess = false;
                                int try_times = 0;
                                while (!verifySuccess) {
                                    Bitmap action_after_bm = rotate(previewBtitmap);
                                    String action_after_base64 = Youtu.bitmapToBase64(action_after_bm);
                                    JSONObject respose_action_after = faceYoutu.DetectFace(action_after_base64, 0);
                                    int mouth_y_after = calculateFacialFeatures(respose_action_after, "mouth");
                                    if (mouth_y_after != -1) {
                                        if (try_times > 5) {
                                            return false;
                                        }
                                        // Passes when the before span is under two thirds of the
                                        // after span: before 30, after 60 gives 2*60/3 = 40, and
                                        // 30 < 40 passes; after 45 gives 30, which does not.
                                        if (mouth_y_before < 2 * mouth_y_after / 3) {
                                            verifySuccess = true;
                                            addImageDatas(action_after_base64, respose_action_after);
                                        }
                                        Thread.sleep(100);
                                        try_times++;
                                    } else {
                                        return false;
                                    }
                                }
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            // Codes 2 to 5 are head turns judged by the first face's yaw and
                            // pitch; a reply with an empty face array counts as a missed sample
                            // rather than ending the check.
                            boolean verifySuccess = false;
                            int try_times = 0;
                            while (!verifySuccess) {
                                Bitmap action_after_bm = rotate(previewBtitmap);
                                String action_after_base64 = Youtu.bitmapToBase64(action_after_bm);
                                JSONObject respose_action_after = faceYoutu.DetectFace(action_after_base64, 0);
                                JSONArray faces = respose_action_after.getJSONArray("face");
                                if (faces.length() > 0) {
                                    JSONObject face = faces.getJSONObject(0);
                                    int yaw = face.getInt("yaw");
                                    int pitch = face.getInt("pitch");
                                    System.out.println("code=" + code + "：yaw=" + yaw + "：pitch=" + pitch);
                                    // Thresholds in degrees: code 2 needs yaw above 15, code 3 yaw
                                    // below -15, code 4 pitch below -10, code 5 pitch above 10.
                                    if (jsonObject.getInt("code") == 2 && yaw > 15) {
                                        verifySuccess = true;
                                    }
                                    if (jsonObject.getInt("code") == 3 && yaw < -15) {
                                        verifySuccess = true;
                                    }
                                    if (jsonObject.getInt("code") == 4 && pitch < -10) {
                                        verifySuccess = true;
                                    }
                                    if (jsonObject.getInt("code") == 5 && pitch > 10) {
                                        verifySuccess = true;
                                    }
                                } else {
                                    verifySuccess = false;
                                }
                                // Tested after the angle check, so a success found on the seventh
                                // pass is still returned as false.
                                if (try_times > 5) {
                                    return false;
                                }
                                if (verifySuccess) {
                                    addImageDatas(action_after_base64, respose_action_after);
                                }
                                Thread.sleep(100);
                                try_times++;
                            }
                            return true;

                        }
                    }

                }).start();
            }
        }
    };


    /**
     * Compares the camera's face rectangle, whose coordinates are centred on (0,0), with the
     * outline view's pixel width. For an outline 500 px wide, deviation is 100, so centreY must
     * lie in -100..100 and the face width in 250..375 (500*3/4 with integer division).
     */
    private boolean checkFaceDetectIsValid(Rect rect) {
        int deviation = (faceOutline.getRight() - faceOutline.getLeft()) / 5;
        int width = faceOutline.getRight() - faceOutline.getLeft();
        boolean isCenterY = rect.centerY() >= 0 - deviation && rect.centerY() <= deviation;
        boolean isWidth = rect.width() >= width / 2 && rect.width() <= width * 3 / 4;

        return isCenterY && isWidth;
    }

    /**
     * Decodes JPEG bytes as RGB_565 to halve memory, then applies the sensor rotation and half
     * scale of rotate.
     */
    private Bitmap rotationBinaryBitmap(byte[] data) {
        BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
        bitmap_options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length, bitmap_options);
        return rotate(realImage);
    }

    /**
     * Turns a frame by the front camera's sensor orientation and scales it to half size before
     * upload; a 640x480 frame at 270 degrees becomes 240x320.
     */
    private Bitmap rotate(Bitmap bitmap) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraUtils.findFrontFacingCameraID(), info);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int angle = info.orientation;
        Matrix mtx = new Matrix();
        mtx.postRotate(angle);
        mtx.postScale(0.5f, 0.5f);
        // Create new Bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Turns by a fixed angle with no scaling; getCardData uses it to turn the ID-card picture 90
     * degrees.
     */
    private Bitmap rotate(Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * JPEG at quality 100, for callers that need bytes rather than Base64.
     */
    private byte[] bitmapToBin(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * 存储图像并将路径返回
     *
     * @param bm
     * @param fileName
     * @return
     */
    public String saveBitmap(Bitmap bm, String fileName) {
        // Null is returned when the write fails; an existing file of that name is deleted first so
        // it is replaced, not appended.
        String s = null;
        File f = new File(this.getExternalFilesDir(null), fileName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            // Quality 80 JPEG; the stream is flushed and closed before the path is taken.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            s = f.getAbsoluteFile().getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause so other apps can use it; onResume reopens it if
        // the surface remains.
        destroyCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause that keeps the surface (a dialog over the screen) released the camera: it opens
        // again here, with face detection if the instructions had started it.
        if (mCamera == null && mSurfaceExists) {
            // The surface callbacks are called directly because no new surface event comes for a
            // surface that survived the pause.
            surfaceCreated(surfaceHolder);
            surfaceChanged(surfaceHolder, 0, surfaceView.getWidth(), surfaceView.getHeight());
            if (instractionClicked && mCamera != null) {
                mCamera.setFaceDetectionListener(faceDetectionListener);
                mCamera.startFaceDetection();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The media player shared by playSound is released with the activity.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** The worker thread's end of the frames; the main thread may have released the camera. */
    private synchronized void stopPreviewCallback() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
        }
    }

    /**
     * Synchronized with stopPreviewCallback so the worker thread never calls into a camera this
     * method is releasing; the order removes callbacks and stops detection and preview before
     * release, and nulling mCamera marks it closed for onResume.
     */
    private synchronized void destroyCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.setFaceDetectionListener(null);
            mCamera.stopFaceDetection();
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Each preview frame, NV21 by default, is compressed to JPEG at quality 80 and decoded into
     * previewBtitmap, so readers always see the newest whole frame. The callback stays installed
     * until stopPreviewCallback or destroyCamera removes it; a failed frame is only logged and
     * leaves the previous bitmap in place.
     */
    private void getPreViewImage() {
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The size is read per frame from the camera's parameters, so it matches the
                // buffer after any change made in surfaceChanged.
                Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
                try {
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                    if (image != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        image.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, stream);
                        Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
                        previewBtitmap = bmp;
                        stream.close();
                    }
                } catch (Exception ex) {
                    Log.e("Sys", "Error:" + ex.getMessage());
                }
            }
        });
    }

    /**
     * Detects on the current preview frame and stores it with the first face's face_profile
     * points; one detection call per stored frame.
     */
    private void addImageDatas() {
        try {
            Bitmap image = rotate(previewBtitmap);
            String base64 = Youtu.bitmapToBase64(image);
            JSONObject detectResult = faceYoutu.DetectFace(base64, 0);
            JSONArray face_profile = detectResult.getJSONArray("face").getJSONObject(0).getJSONObject("face_shape").getJSONArray("face_profile");
            JSONObject jo = new JSONObject();
            jo.put("image", base64);
            jo.put("points", face_profile);
            imageDatas.put(jo);
            System.out.println("addImageDatas:" + face_profile.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // A frame without a face fails the check instead of leaving a gap in the images.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores a frame whose detection reply is already at hand, without a second DetectFace call.
     */
    private void addImageDatas(String action_after_base64, JSONObject respose_action_after) {
        try {
            JSONArray face_profile = respose_action_after.getJSONArray("face").getJSONObject(0).getJSONObject("face_shape").getJSONArray("face_profile");
            JSONObject jo = new JSONObject();
            jo.put("image", action_after_base64);
            jo.put("points", face_profile);
            imageDatas.put(jo);
            System.out.println("addImageDatas:" + face_profile.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // A frame without a face fails the check instead of leaving a gap in the images.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the vertical span (max y minus min y) of the named organ's landmarks on the first
     * face, or -1 when there is no face or a field is missing. Points at y 100, 104 and 112 give
     * 12.
     */
    private int calculateFacialFeatures(JSONObject faceResult, String organ) {
        try {
            JSONArray faces = faceResult.getJSONArray("face");
            if (faces.length() > 0) {
                JSONObject face_shape = faces.getJSONObject(0).getJSONObject("face_shape");
                JSONArray organArray = face_shape.getJSONArray(organ);
                int max_y = organArray.getJSONObject(0).getInt("y");
                int min_y = organArray.getJSONObject(0).getInt("y");
                for (int i = 1; i < organArray.length(); i++) {
                    int cur_y = organArray.getJSONObject(i).getInt("y");
                    if (max_y < cur_y) {
                        max_y = cur_y;
                    }
                    if (min_y > cur_y) {
                        min_y = cur_y;
                    }
                }
                System.out.println("max_y-min_y=" + (max_y - min_y));
                return max_y - min_y;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;

    }

    /**
     * Builds the ID-card part of the faceVerify request: a cropped head picture, a gender digit,
     * the first 12 characters of the ID number and a hash mixed with session characters. Any
     * failure, such as an unreadable file, a short ID or a sessionId under 44 characters, returns
     * an empty object instead.
     */
    private JSONObject getCardData() {
        JSONObject object;
        try {
            Bitmap image = BitmapFactory.decodeFile(idFile);
            image = rotate(image, 90);
            String base64 = Youtu.bitmapToBase64(image);
            JSONObject detect_result = faceYoutu.DetectFace(base64, 0);
            System.out.println("getCardData:" + detect_result.toString());

            Bitmap head;
            JSONArray faces = detect_result.getJSONArray("face");
            if (faces.length() != 0) {
                JSONObject face_shape = faces.getJSONObject(0).getJSONObject("face_shape");
                JSONArray face_profile = face_shape.getJSONArray("face_profile");
                // Points 0 and 20 of face_profile give the face's sides and point 10 its bottom;
                // the top mirrors the bottom around the midpoint of points 0 and 20.
                int left = face_profile.getJSONObject(0).getInt("x");
                int right = face_profile.getJSONObject(20).getInt("x");
                int bottom = face_profile.getJSONObject(10).getInt("y");
                int mid_y = (face_profile.getJSONObject(0).getInt("y") + face_profile.getJSONObject(20).getInt("y")) / 2;
                int mid_x = (face_profile.getJSONObject(0).getInt("x") + face_profile.getJSONObject(20).getInt("x")) / 2;
                // Example: left 100, right 300, bottom 400 and side points at y 200 and 220 give
                // mid_y 210, top 20 and boader 50; the crop starts at x 50, y 0 and spans 300 by
                // 450 if the picture is that large.
                int top = mid_y * 2 - bottom;
                int boader = (right - left) / 4;
                // The crop stays inside the picture when the face lies near its edge.
                int cropLeft = Math.max(0, left - boader);
                int cropTop = Math.max(0, top - boader);
                head = Bitmap.createBitmap(image,
                        cropLeft,
                        cropTop,
                        Math.min(image.getWidth(), right + boader) - cropLeft,
                        Math.min(image.getHeight(), bottom + boader) - cropTop
                );
            } else {
                // With no face found, the right half of the turned card picture is used as the
                // head.
                head = Bitmap.createBitmap(
                        image,
                        image.getWidth() / 2,
                        0,
                        image.getWidth() / 2,
                        image.getHeight());
            }
            String headBase64 = Youtu.bitmapToBase64(head);
            int x = 0;
            // The digit at index 16 of an 18-character number, or 14 of a 15-character one, is
            // read; any other length keeps 0. Even digits give gender "1", so 3 gives "0" and 4
            // gives "1".
            if (id.length() == 18) {
                x = Integer.parseInt(id.substring(16, 17));
            } else if (id.length() == 15) {
                x = Integer.parseInt(id.substring(14, 15));
            }
            boolean sex = x % 2 == 0 ? true : false;
            String gender = sex ? "1" : "0";
            System.out.println("x:" + x);
            System.out.println("gender:" + gender);
            object = new JSONObject();
            // The ID number is hashed with MD5 once and then Constants.FACE_ID_HASH_TIMES more
            // times, each pass hashing the previous hex string.
            String hash = MD5.hexdigest(id);
            for (int i = 0; i < Constants.FACE_ID_HASH_TIMES; i++) {
                hash = MD5.hexdigest(hash);
            }
            // Characters 38 to 43 of sessionId go into the hex digest at positions 1, 7, 13, 19,
            // 25 and 31; each insert shifts the later text, so the spacing counts the characters
            // already added.
            StringBuilder hashBuilder = new StringBuilder(hash);
            hashBuilder.insert(1, sessionId.charAt(38));
            hashBuilder.insert(7, sessionId.charAt(39));
            hashBuilder.insert(13, sessionId.charAt(40));
            hashBuilder.insert(19, sessionId.charAt(41));
            hashBuilder.insert(25, sessionId.charAt(42));
            hashBuilder.insert(31, sessionId.charAt(43));

            object.put("hash", hashBuilder.toString());
            object.put("prefix", id.substring(0, 12));
            object.put("gender", gender);
            object.put("face", headBase64);
        } catch (Exception e) {
            e.printStackTrace();
            object = new JSONObject();
        }
        return object;
    }

    /**
     * One player reused for every clip; the completion listener resets it so the next
     * setDataSource is accepted.
     */
    MediaPlayer mediaPlayer;
    boolean isPlaying = false;
    /**
     * Overwritten with the current music volume as a fraction of its maximum when the player is
     * first created, e.g. 6 of 15 gives 0.4.
     */
    private static float BEEP_VOLUME = 0.10f;


    /**
     * The index selects a clip from actionVoice. The player is built once, sets the data source,
     * prepares synchronously and starts; any error releases it and clears the field, so the next
     * call builds a fresh one. Nothing plays while volumeOn is false.
     */
    private void playSound(int action) {
        if (volumeOn) {
            if (mediaPlayer == null) {
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(beepListener);
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                BEEP_VOLUME = actualVolume / maxVolume;
            }
            try {
                AssetFileDescriptor file = getResources().openRawResourceFd(
                        actionVoice[action]);
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
                mediaPlayer.start();

            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Lets the worker thread change the action text, since views may only be touched from the main
     * thread where mHandler runs.
     */
    private void sendMessage(String s) {
        Message msg = mHandler.obtainMessage();
        msg.what = ACTION_MESSAGE;
        msg.obj = s;
        mHandler.sendMessage(msg);
    }

    /**
     * Returns the player to its idle state after each clip, which setDataSource in playSound
     * requires.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.reset();
        }
    };


}
