/*
 * Shows the stored serial number as three groups of three characters joined by dashes, e.g.
 * "123456789" becomes "123-456-789".
 */
package com.sina.vdun;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.utils.Logger;

public class SerialNumActivity extends BaseActivity {

    TextView tvSerialNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_num);
        updateTitle("查看序列号");
        tvSerialNum = (TextView) findViewById(R.id.tv_serial_num);
        String sn = TokenInfo.getTokenInfo(this).SN;
        if (!TextUtils.isEmpty(sn)) {
            try{
                // All three substrings are taken before sn is reassigned. A number shorter than
                // nine characters throws, the exception is caught, and the number is shown as
                // stored. Characters past the ninth are dropped: "1234567890" shows as
                // "123-456-789".
                String part1 = sn.substring(0, 3);
                String part2 = sn.substring(3, 6);
                String part3 = sn.substring(6, 9);
                Logger.d("Test", part1);
                Logger.d("Test", part2);
                Logger.d("Test", part3);
                sn = part1 + "-" + part2 + "-" + part3;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        tvSerialNum.setText(sn);
    }
}
