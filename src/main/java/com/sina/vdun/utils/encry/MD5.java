package com.sina.vdun.utils.encry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5 {
	/**
	 * 32 lower-case hex digits of the MD5 of the UTF-8 bytes.
	 */
	public static String hexdigest(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return Hex.encode(md.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
