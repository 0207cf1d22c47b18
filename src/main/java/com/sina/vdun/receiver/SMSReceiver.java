/*
 * Handles an SMS broadcast by turning each PDU in the intent's pdus extra into a message and
 * logging its body.
 */
package com.sina.vdun.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.sina.vdun.utils.Logger;

public class SMSReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("SmsReceiver", "receive message-->");
		// The pdus extra holds one raw byte array per message part, so a long SMS split into parts
		// is logged one part at a time.
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		for (Object pdu : pdus) {
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
			sms.getOriginatingAddress();
			String body = sms.getMessageBody();
			Logger.d("SmsReceiver", "messag-->" + body);
		}
	}

}
