package br.com.galmetec.gesconsys.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 digest as the user profile stores passwords: 32 lower-case hexadecimal characters.
 */
public class MD5Utils {

	private MD5Utils() {
	}

	/**
	 * "abc" gives "900150983cd24fb0d6963f7d28e17f72". A null text gives null.
	 */
	public static String transformToMD5(String texto) {
		if (texto == null) {
			return null;
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(md5.digest(texto.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException nsaExc) {
			throw new IllegalStateException(nsaExc);
		}
	}
}
