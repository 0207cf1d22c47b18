/*
 * Lets the user lock or unlock the account at once, or set a timed lock window, by sending an
 * operate code to VDunAPI.timerLock and redrawing the screen from the server's reply. Every screen
 * action goes through doTimerLock. Each successful change is followed by a fresh inquiry request,
 * so updateView is driven by the inquiry reply rather than by local state. A failed lock or unlock
 * request flips the lock checkbox back. Each successful change also updates a 24-hour counter kept
 * in encrypted shared preferences.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;
import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LockAccountActivity extends BaseActivity {

    TextView tvControl;
    TextView tvInfo;
    CheckBox cbLock;
    CheckBox cbTimerLock;
    CheckBox cbSms;
    ImageView ivIcon;
    Spinner startTimePicker;
    Spinner endTimePicker;
    Button confirm;
    ProgressDialog pbProgress;

    private static final String TAG = "LockAccountActivity";
    private static final int MAX_RETRY_COUNT = 6;
    /**
     * 24 hours in milliseconds (3600 * 24 * 1000 = 86,400,000), which still fits in an int;
     * getRetryCount discards a stored record older than this.
     */
    private static final long MAX_RETRY_TIME = 3600 * 24 * 1000;

    /**
     * Operate codes sent to the server and matched in onSuccess to choose the follow-up action;
     * resetCheckStatus reverts only LOCK and UNLOCK.
     */
    private static final int REQUEST_INQUIRY = 0;
    private static final int REQUEST_LOCK = 1;
    private static final int REQUEST_UNLOCK = 2;
    private static final int REQUEST_TIME_LOCK = 3;
    private static final int REQUEST_TIME_UNLOCK = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_account);
        tvControl = (TextView)findViewById(R.id.tv_control);
        tvInfo = (TextView)findViewById(R.id.tv_info);
        cbLock = (CheckBox)findViewById(R.id.cb_toggle);
        cbTimerLock = (CheckBox)findViewById(R.id.cb_toggle2);
        cbSms = (CheckBox)findViewById(R.id.cb_toggle3);
        ivIcon = (ImageView)findViewById(R.id.iv_icon);
        startTimePicker = (Spinner)findViewById(R.id.spinner1);
        endTimePicker = (Spinner)findViewById(R.id.spinner2);
        confirm = (Button)findViewById(R.id.btn_confirm);

        cbLock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A CheckBox has already toggled itself when its click listener runs, so isChecked
                // is the state the user asked for; a failed reply flips it back.
                if (cbLock.isChecked()) {
                    Logger.d(TAG, "ischecked..");
                    doTimerLock(REQUEST_LOCK, 0, 0);
                }else{
                    Logger.d(TAG, "is not checked..");
                    doTimerLock(REQUEST_UNLOCK, 0, 0);
                }
            }
        });
        cbTimerLock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checking the timer box only enables the pickers and confirm button on screen and
                // keeps the other states; nothing is sent until confirm is pressed. Unchecking
                // sends the cancel request at once.
                if (cbTimerLock.isChecked()) {
                    Logger.d(TAG, "ischecked..");
                    updateView(cbLock.isChecked(), true, 0, 0, cbSms.isChecked());
                }else{
                    Logger.d(TAG, "is not checked..");
                    doTimerLock(REQUEST_TIME_UNLOCK, 0, 0);
                }
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The selected spinner positions are sent as the lock and unlock times. Equal
                // positions, e.g. 3 and 3, are rejected with a toast before any request is made.
                int startTime = startTimePicker.getSelectedItemPosition();
                int endTime = endTimePicker.getSelectedItemPosition();
                Logger.d(TAG, startTime+"---"+endTime);
                if (startTime == endTime) {
                    ToastUtils.show(LockAccountActivity.this, "起止时间相同，请重新设定");
                }else{
                    doTimerLock(REQUEST_TIME_LOCK, startTime, endTime);
                }
            }
        });
        // The title stays blank until the inquiry reply reaches updateView, which sets it.
        updateTitle("");
        doTimerLock(REQUEST_INQUIRY, 0, 0);
    }

    /**
     * Redraws the screen for one server state. isLocked picks the title, icon, text and lock
     * checkbox. timerIsLocked enables the time pickers, the SMS box and the confirm button. Picker
     * positions are applied only when the timer is on, so a reply with no timer leaves the last
     * selection in place.
     */
    private void updateView(boolean isLocked, boolean timerIsLocked, int lock_time, int unlock_time, boolean sms) {
        Logger.d(TAG, "updateView..");
        if(isLocked){
            updateTitle("解锁帐号");
            tvControl.setText("解锁帐号");
            ivIcon.setImageResource(R.drawable.ic_account_unlock);
            tvInfo.setText("解锁帐号: 若未手动解锁, 15天后将自动解锁. 解锁后, 需要重新登录微博, 恢复正常使用.");
            cbLock.setChecked(true);
        }else{
            updateTitle("锁定帐号");
            tvControl.setText("锁定帐号");
            ivIcon.setImageResource(R.drawable.ic_account_lock);
            tvInfo.setText("锁定帐号: 锁定后微博帐号处于只可浏览的状态, 可防止他人利用该帐号发送恶意微博.");
            cbLock.setChecked(false);
        }

        // Both the spinner and its currently shown item view are switched, so the displayed
        // selection follows the spinner's enabled state.
        startTimePicker.getSelectedView().setEnabled(timerIsLocked);
        startTimePicker.setEnabled(timerIsLocked);
        endTimePicker.getSelectedView().setEnabled(timerIsLocked);
        endTimePicker.setEnabled(timerIsLocked);
        // Confirm is toggled with setClickable, and its background color below shows the state:
        // blue when usable, gray otherwise.
        confirm.setClickable(timerIsLocked);
        cbTimerLock.setChecked(timerIsLocked);
        cbSms.setEnabled(timerIsLocked);
        cbSms.setChecked(sms);
        if (timerIsLocked) {
            confirm.setBackgroundColor(getResources().getColor(R.color.blue));
            startTimePicker.setSelection(lock_time);
            endTimePicker.setSelection(unlock_time);
        }else{
            confirm.setBackgroundColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Sends one timer-lock request with the given operate code and handles its reply; every caller
     * except confirm passes 0 for both times. When no TokenInfo is stored, nothing is sent and the
     * screen is left unchanged. The SMS flag is read from cbSms at call time: 1 when checked, 0
     * otherwise.
     */
    private void doTimerLock(final int operateCode, int lock_time, int unlock_time) {
        TokenInfo tokenInfo = TokenInfo.getTokenInfo(this);
        if (tokenInfo != null) {
            // The progress dialog is created once and reused by every later request; onStart shows
            // it and onFinish dismisses it.
            if (pbProgress == null) {
                pbProgress = new ProgressDialog(this);
                pbProgress.setMessage("正在加载, 请稍候...");
            }
            int smsFlag = cbSms.isChecked()?1:0;
            VDunAPI.getInstance(this).timerLock(tokenInfo.uid, tokenInfo, operateCode, lock_time, unlock_time, smsFlag, new ResponseHandler(this) {
                @Override
                public void onStart() {
                    pbProgress.show();
                }

                @Override
                public void onSuccess(int responseCode, Header[] header, byte[] response) {
                    String res = new String(response);
                    Logger.d(TAG, "result timerLock-->" + res);
                    try {
                        JSONObject jo = new JSONObject(res);
                        NetInfo info = NetInfo.create(jo);
                        // A result of 0 is handled as success. Any other value shows info.msg and
                        // reverts the lock toggle.
                        if (info.result == 0) {
                            switch (operateCode) {
                            case REQUEST_INQUIRY:
                                // Without an active timer (cron_status not 1), the positions stay
                                // 0 and SMS stays off. With one, lock_time, unlock_time and sms
                                // come as strings inside the JSON text of info.data: "5" becomes
                                // spinner position 5, and an sms of "1" means true.
                                int lt = 0, ut = 0;
                                boolean sms = false;
                                if (jo.getInt("cron_status") == 1) {
                                    JSONObject data = new JSONObject(info.data);
                                    lt = Integer.valueOf(data.getString("lock_time"));
                                    ut = Integer.valueOf(data.getString("unlock_time"));
                                    if (Integer.valueOf(data.getString("sms")) == 1) {
                                        sms = true;
                                    }else{
                                        sms = false;
                                    }
                                }
                                // cur_status and cron_status are read from the top-level reply,
                                // not from data; a value of 1 means locked or timer active.
                                updateView(jo.getInt("cur_status") == 1, jo.getInt("cron_status") == 1, lt, ut, sms);
                                break;
                            case REQUEST_LOCK:
                                // Each successful change re-runs the inquiry so the view shows the
                                // server's state, then records the change in the retry counter.
                                ToastUtils.show(LockAccountActivity.this, "锁定成功!");
                                doTimerLock(REQUEST_INQUIRY, 0, 0);
                                updateRetryCount();
                                // Lock and timed lock also clear the stored Weibo token; unlock
                                // and timer cancel keep it.
                                WeiboTokenInfo.clear(LockAccountActivity.this);
                                break;
                            case REQUEST_UNLOCK:
                                ToastUtils.show(LockAccountActivity.this, "解锁成功!");
                                doTimerLock(REQUEST_INQUIRY, 0, 0);
                                updateRetryCount();
                                break;
                            case REQUEST_TIME_LOCK:
                                ToastUtils.show(LockAccountActivity.this, "定时锁定成功!");
                                doTimerLock(REQUEST_INQUIRY, 0, 0);
                                updateRetryCount();
                                WeiboTokenInfo.clear(LockAccountActivity.this);
                                break;
                            case REQUEST_TIME_UNLOCK:
                                ToastUtils.show(LockAccountActivity.this, "解除定时锁定成功!");
                                doTimerLock(REQUEST_INQUIRY, 0, 0);
                                updateRetryCount();
                                break;
                            default:
                                break;
                            }
                        }else {
                            showErrmsg(info.msg);
                            resetCheckStatus(operateCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrmsg(null);
                        resetCheckStatus(operateCode);
                    }
                }
                
                @Override
                public void onFailure(int responseCode, Header[] header, byte[] response, Throwable throwable) {
                    // Network or HTTP failures go through the base handler and then revert the
                    // lock toggle as well.
                    super.onFailure(responseCode, header, response, throwable);
                    resetCheckStatus(operateCode);
                }
                
                @Override
                public void onFinish() {
                    pbProgress.dismiss();
                }
            });
        }
    }

    // Reverts the lock toggle when a lock/unlock request did not succeed
    private void resetCheckStatus(int state) {
        // Timer codes are not reverted here, so after a failed timer request cbTimerLock keeps the
        // state the user clicked.
        if (state == REQUEST_LOCK || state == REQUEST_UNLOCK) {
            cbLock.setChecked(cbLock.isChecked()?false:true);
        }
    }
    
    /**
     * Counts successful changes within a 24-hour window in the private (mode 0) vdun_prefs file,
     * with values stored through LocalSeedEncrypt keyed by the device id. If getRetryCount finds a
     * live record whose count is above 0, only the count grows (2 becomes 3) and the window start
     * is kept. Otherwise (-1, meaning no record, an expired one or an unreadable one) a new window
     * starts now with a count of 1.
     */
    private void updateRetryCount() {
        SharedPreferences sp = this.getSharedPreferences("vdun_prefs", 0);
        SharedPreferences.Editor edit = sp.edit();
        LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(this));
        int count = getRetryCount();
        if (count > 0) {
            count ++;
            edit.putString("account_lock_count", des.getEncString(String.valueOf(count)));
        }else{
            edit.putString("account_lock_time", des.getEncString(String.valueOf(System.currentTimeMillis())));
            edit.putString("account_lock_count", des.getEncString(String.valueOf(1)));
        }
        edit.commit();
    }

    /**
     * Returns the stored count, or -1 when no window start is stored, the window has expired, or
     * decrypting or parsing fails. An expired record is removed here, so the next updateRetryCount
     * starts a fresh window.
     */
    private int getRetryCount() {
        int retryCount = -1;
        try{
            SharedPreferences sp = this.getSharedPreferences("vdun_prefs", 0);
            LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(this));
            String desTime = sp.getString("account_lock_time", null);
            if (desTime != null) {
                long time = Long.parseLong(des.getDesString(desTime));
                // Example: a window started 25 hours ago gives 90,000,000 ms, which is not below
                // 86,400,000, so both keys are deleted.
                if (System.currentTimeMillis() - time < MAX_RETRY_TIME) {
                    String desCount = sp.getString("account_lock_count", null);
                    if (desCount != null) {
                        retryCount = Integer.parseInt(des.getDesString(desCount));
                    }
                }else{
                    SharedPreferences.Editor edit = sp.edit();
                    edit.remove("account_lock_time");
                    edit.remove("account_lock_count");
                    edit.commit();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return retryCount;
    }
}
