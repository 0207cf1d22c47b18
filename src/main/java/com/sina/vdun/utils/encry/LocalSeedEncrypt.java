package com.sina.vdun.utils.encry;

import java.nio.charset.StandardCharsets;

/**
 * The cipher for what the app stores: RC4 keyed by the MD5 of the device id, kept as upper-case
 * hex. getDesString(getEncString(s)) gives s back; null in gives null out.
 */
public class LocalSeedEncrypt {
	private final byte[] key;

	public LocalSeedEncrypt(String deviceId) {
		key = MD5.hexdigest(deviceId).getBytes(StandardCharsets.UTF_8);
	}

	public String getEncString(String plain) {
		if (plain == null) {
			return null;
		}
		return Hex.encode(NetSeedEncrypt.rc4(plain.getBytes(StandardCharsets.UTF_8), key)).toUpperCase();
	}

	public String getDesString(String hex) {
		if (hex == null) {
			return null;
		}
		return new String(NetSeedEncrypt.rc4(Hex.decode(hex), key), StandardCharsets.UTF_8);
	}
}
