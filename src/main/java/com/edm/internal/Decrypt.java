package com.edm.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import main.edm.util.MetaDBUtil;

/**
 * Deciphers values that the metadata database keeps enciphered: AES (ECB,
 * PKCS5 padding) over Base64 text, with the key of platform.properties.
 */

public class Decrypt {

	public static String getDeciphered(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MetaDBUtil.getProperty("cipher.key").getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
