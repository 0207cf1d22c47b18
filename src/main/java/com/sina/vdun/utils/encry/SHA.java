package com.sina.vdun.utils.encry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SHA {
	/**
	 * 64 lower-case hex digits of the SHA-256 of the UTF-8 bytes.
	 */
	public static String sha256(String s) {
		try {
			return Hex.encode(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * HMAC-SHA256 of data under key, as 64 lower-case hex digits (VDunAPI.getS cuts it into four
	 * parts of 16).
	 */
	public static String encrypt(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Hex.encode(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
