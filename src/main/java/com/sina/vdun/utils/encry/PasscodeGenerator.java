package com.sina.vdun.utils.encry;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

import javax.crypto.Mac;

/**
 * Time-based codes: the HMAC of the count of intervals since the epoch, taken at the device time
 * less the stored server offset, truncated to the given number of digits.
 */
public class PasscodeGenerator {
	private final Mac mac;
	private final int digits;
	private final int intervalSec;
	private final Handler handler;

	public PasscodeGenerator(Mac mac, int digits, int intervalSec) {
		this(mac, digits, intervalSec, null);
	}

	public PasscodeGenerator(Mac mac, int digits, int intervalSec, Handler handler) {
		this.mac = mac;
		this.digits = digits;
		this.intervalSec = intervalSec;
		this.handler = handler;
	}

	public String generateTimeoutCode(long offsetMs) {
		return generateResponseCode(intervalCount(offsetMs));
	}

	/**
	 * The same code; when isCreated and a handler is given, the handler is also told the seconds the
	 * code has left (arg1). Callers that show a countdown call this once a second.
	 */
	public String generateTimeoutCode(boolean isCreated, long offsetMs) {
		if (handler != null && isCreated) {
			long serverSec = (System.currentTimeMillis() - offsetMs) / 1000;
			Message msg = handler.obtainMessage(0, (int) (intervalSec - serverSec % intervalSec), 0);
			handler.sendMessage(msg);
		}
		return generateTimeoutCode(offsetMs);
	}

	private long intervalCount(long offsetMs) {
		return (System.currentTimeMillis() - offsetMs) / 1000 / intervalSec;
	}

	private String generateResponseCode(long state) {
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(state).array());
		int offset = hash[hash.length - 1] & 0xF;
		int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
		int code = binary % (int) Math.pow(10, digits);
		StringBuilder result = new StringBuilder(Integer.toString(code));
		while (result.length() < digits) {
			result.insert(0, '0');
		}
		return result.toString();
	}
}
