package br.com.galmetec.gesconsys.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * UUIDs of version 4 (random) and version 5 (name-based, SHA-1): the same namespace and name
 * always give the same version 5 UUID.
 */
public class UUIDGenerator {

	private UUIDGenerator() {
	}

	public static UUID generateType4UUID() {
		return UUID.randomUUID();
	}

	/**
	 * Name-based UUID: SHA-1 of the namespace followed by the name, with the version and variant
	 * bits set as RFC 4122 requires.
	 */
	public static UUID generateType5UUID(String namespace, String name) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(namespace.getBytes(StandardCharsets.UTF_8));
			byte[] hash = sha1.digest(name.getBytes(StandardCharsets.UTF_8));
			hash[6] &= 0x0f;
			hash[6] |= 0x50;
			hash[8] &= 0x3f;
			hash[8] |= (byte) 0x80;
			long msb = 0;
			long lsb = 0;
			for (int i = 0; i < 8; i++) {
				msb = (msb << 8) | (hash[i] & 0xff);
			}
			for (int i = 8; i < 16; i++) {
				lsb = (lsb << 8) | (hash[i] & 0xff);
			}
			return new UUID(msb, lsb);
		} catch (NoSuchAlgorithmException nsaExc) {
			throw new IllegalStateException(nsaExc);
		}
	}
}
