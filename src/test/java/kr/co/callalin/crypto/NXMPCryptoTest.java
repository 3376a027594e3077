/*
 * Checks NXMPCrypto against known answers: HMAC-SHA256 from RFC 4231's second case, AES-128 from
 * the FIPS-197 example, and RSA by decrypting its output with the JDK's own PKCS#1 cipher. The hex
 * and Base64 variants are compared with the raw byte results, so each output format is tested
 * against the same core result.
 */
package kr.co.callalin.crypto;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import javax.crypto.Cipher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NXMPCryptoTest {

	@Test
	public void hmacSha256MatchesRfc4231Case2() throws Exception {
		String d = "what do ya want for nothing?";
		assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
				NXMPCrypto.encHmacSha256ToHexString("Jefe", d));
		assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=", NXMPCrypto.encHmacSha256ToBase64String("Jefe", d));
		// A null key gives null rather than an exception.
		assertNull(NXMPCrypto.encHmacSha256ToHexString(null, d));
	}

	@Test
	public void rsaCipherOpensWithPrivateKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key leaves room for up to 117 plaintext bytes under PKCS#1 v1.5 padding, far
		// more than the 9-byte password.
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		// Exponent and modulus are given as hex text in the form BigInteger.toString(16) writes,
		// lowercase and without leading zeros.
		String hex = NXMPCrypto.RSAEncryptToHexString(pub.getPublicExponent().toString(16),
				pub.getModulus().toString(16), "secret pw");
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		// Decrypting with a standard cipher shows the hex output is ordinary PKCS#1 ciphertext and
		// that HexStringToBytes reverses bytesToHexString.
		assertEquals("secret pw", new String(c.doFinal(NXMPCrypto.HexStringToBytes(hex))));
	}

	@Test
	public void aes128MatchesFips197AndRoundTrips() throws Exception {
		byte[] key = NXMPCrypto.HexStringToBytes("000102030405060708090A0B0C0D0E0F");
		byte[] plain = NXMPCrypto.HexStringToBytes("00112233445566778899AABBCCDDEEFF");
		byte[] enc = NXMPCrypto.AES128Encrypt(key, plain);
		// ECB block of FIPS-197 C.1, then one PKCS5 padding block
		assertTrue(NXMPCrypto.bytesToHexString(enc).startsWith("69C4E0D86A7B0430D8CDB78070B4C55A"));
		// One 16-byte data block plus a full padding block: 16 + 16 = 32 bytes.
		assertEquals(32, enc.length);
		assertEquals(NXMPCrypto.bytesToHexString(enc), NXMPCrypto.AES128EncryptToHex(key, plain));
		// The Base64 variants equal the standard encoder's text with a trailing newline.
		assertEquals(Base64.getEncoder().encodeToString(enc) + "\n", NXMPCrypto.AES128EncryptToBase64String(key, plain));
		assertArrayEquals(plain, NXMPCrypto.AES128Decrypt(key, enc));
		assertEquals("00112233445566778899AABBCCDDEEFF", NXMPCrypto.AES128DecryptToHex(key, enc));
		assertEquals(Base64.getEncoder().encodeToString(plain) + "\n", NXMPCrypto.AES128DecryptToBase64String(key, enc));
		// String keys: UTF-8 bytes, cut or zero-padded to 16
		byte[] p = "user info".getBytes();
		// A 19-character key encrypts the same as its first 16 characters.
		assertArrayEquals(NXMPCrypto.AES128Encrypt("0123456789abcdef", p), NXMPCrypto.AES128Encrypt("0123456789abcdefXYZ", p));
		// Byte keys are zero-padded as well: the 4-byte array {a, b, 0, 0} and the string "ab" end
		// up as the same 16-byte key.
		assertArrayEquals(NXMPCrypto.AES128Encrypt(new byte[] {'a', 'b', 0, 0}, p), NXMPCrypto.AES128Encrypt("ab", p));
		assertArrayEquals(p, NXMPCrypto.AES128Decrypt("0123456789abcdefXYZ", NXMPCrypto.AES128Encrypt("0123456789abcdef", p)));
		// A null byte key gives null from both the encrypt and the Base64 decrypt paths.
		assertNull(NXMPCrypto.AES128Encrypt((byte[]) null, p));
		assertNull(NXMPCrypto.AES128DecryptToBase64String((byte[]) null, enc));
	}
}
