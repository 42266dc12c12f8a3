package com.dallator.eop.bean.action;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decrypts the &lt;webdav encryptedpassword&gt; of the config: the value is the Base64 form of the
 * UTF-8 password bytes each XORed with the bytes of the key "edit-on" (repeated). It hides the
 * password from a casual reader of the config; it is no protection against anyone with this class.
 * To make a value: Base64(xor(password, "edit-on")).
 */
public class StringCipher {

	private static final byte[] KEY = "edit-on".getBytes(StandardCharsets.UTF_8);

	/**
	 * @return the password, or null if the text is not Base64
	 */
	public String decrypt(String text) {
		try {
			byte[] data = Base64.getDecoder().decode(text.trim());
			for (int i = 0; i < data.length; i++)
				data[i] ^= KEY[i % KEY.length];
			return new String(data, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
