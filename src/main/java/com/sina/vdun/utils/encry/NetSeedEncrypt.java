package com.sina.vdun.utils.encry;

import com.sina.vdun.global.VDunApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Decrypts the seeds the server sends: Base64 of Triple-DES (ECB, PKCS5 padding) whose 24-byte
 * key is the start of the SHA-256 of VDunApplication.NET_DES_SECRET.
 */
public class NetSeedEncrypt {
	private final SecretKeySpec key;

	public NetSeedEncrypt() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(VDunApplication.NET_DES_SECRET.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(digest, 24), "DESede");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String getDesString(String data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.decodeBase64(data)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("not a seed of this server", e);
		}
	}

	/**
	 * RC4 of the UTF-8 bytes of data, keyed by the UTF-8 bytes of key.
	 */
	public static byte[] RC4Enc(String data, String key) {
		return rc4(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] rc4(byte[] input, byte[] key) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[input.length];
		for (int n = 0, i = 0, j = 0; n < input.length; n++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[n] = (byte) (input[n] ^ s[(s[i] + s[j]) & 0xFF]);
		}
		return out;
	}
}
