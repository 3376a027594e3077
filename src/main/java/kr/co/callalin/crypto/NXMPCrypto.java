package kr.co.callalin.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * RESTful API에서 사용될 암호화/복호화 로직을 제공합니다.
 *
 */
public class NXMPCrypto {

	public static String bytesToHexString(byte[] src){   
		StringBuilder ret = new StringBuilder(""); 
		if (src == null){
			return null;
		}

		for(int i = 0; i < src.length; i++){
			String hex = String.format("%02X", src[i]);
			ret.append(hex);
		}

		return ret.toString();
	} 

    public static byte[] HexStringToBytes(String s) { 
        byte[] data = new byte[s.length()/2]; 
        for (int i=0;i<s.length();i+=2) { 
            data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + 
                                (byte) Character.digit(s.charAt(i+1), 16)); 
        } 
        return data; 
    }

    /**
     * HmacSha256을 이용하여 인코딩한다.
     * @param key 키 
     * @param destStr 대상 문자열
     * @return result 인코딩된 결과(Hex String 값)
     * @throws Exception
     */
    public static String encHmacSha256ToHexString(String key, String destStr)
    	throws Exception {
    	
    	return bytesToHexString(encHmacSha256(key, destStr));
    }

    /**
     * HmacSha256을 이용하여 인코딩한다.
     * @param key 키 
     * @param destStr 대상 문자열
     * @return result 인코딩된 결과(Base64 String 값)
     * @throws Exception
     */
    public static String encHmacSha256ToBase64String(String key, String destStr)
    	throws Exception {

    	return Base64.encodeToString(encHmacSha256(key, destStr), Base64.NO_WRAP);
    }
    
    public static byte[] encHmacSha256(String key, String destStr)
	   	throws Exception {
    	
       	byte[] encryptBytes = null;
    		
    	if (key == null || destStr == null) {
    		return null;
    	}
    		
    	try{
       		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
       		
       		// Instance HMAC SHA256
       		Mac mac = Mac.getInstance("HmacSHA256");
       		mac.init(skeySpec);
    	    	    	
       		encryptBytes = mac.doFinal(destStr.getBytes("UTF-8"));
       	} catch(NoSuchAlgorithmException e) {
       		e.printStackTrace();
       		throw e;
       	} catch(UnsupportedEncodingException e) {
       		e.printStackTrace();
       		throw e;
       	} catch(InvalidKeyException e) {
       		e.printStackTrace();
       		throw e;
       	} catch(Exception e) {
       		e.printStackTrace();
       		throw e;
       	}
   	
    	return encryptBytes;
    }    
        
    public static String RSAEncryptToHexString(String exponentHex, String modulusHex, String destStr) 
        	throws Exception {
    	
        	return bytesToHexString(RSAEncrypt(exponentHex, modulusHex, destStr)); 	
    }
    
    public static byte[] RSAEncrypt(String exponentHex, String modulusHex, String destStr)
   	       throws Exception {
    	
    	byte[] encryptBytes = null;
    	    	
    	try {
    		
    		BigInteger n = new BigInteger(modulusHex, 16);
    		BigInteger e = new BigInteger(exponentHex, 16);
    		
    		KeyFactory kf = KeyFactory.getInstance("RSA");
    		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(n, e);
    		RSAPublicKey publicKey = (RSAPublicKey)kf.generatePublic(keySpec);
    		    		
    		// get an RSA cipher object
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    		 
    		// encrypt the plain text using the public key
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			encryptBytes = cipher.doFinal(destStr.getBytes());
			
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    		throw e;
    	} catch (InvalidKeySpecException e) {
    		e.printStackTrace();
    		throw e;
    	} catch (NoSuchPaddingException e) {
    		e.printStackTrace();
    		throw e;
    	} catch (InvalidKeyException e) {
    		e.printStackTrace();
    		throw e;
    	} catch (IllegalBlockSizeException e) {
    		e.printStackTrace();
    		throw e;
    	} catch (BadPaddingException e) {
    		e.printStackTrace();
    		throw e;
    	}

    	return encryptBytes;
    }
    
    
	/*
	 * AES 128 Encryption/Decryption
	 * @param byte[] key
	 * @param byte[] destBytes
	 * @return byte[] : 암호화/복호화된 byte Array
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    private static byte[] AES128(byte[] key, byte[] destBytes, int mode)
        throws Exception {
        
    	SecretKeySpec skeySpec;
		byte[] transbytes = null;		
		
    	if (key == null || destBytes == null || (! (mode == Cipher.ENCRYPT_MODE || mode == Cipher.DECRYPT_MODE))) {
    		return null;
    	}
    		
    	try {
    		
    		byte[] keyBytes16 = new byte[16];
    		System.arraycopy(key, 0, keyBytes16, 0, Math.min(key.length, 16));

    		skeySpec = new SecretKeySpec(keyBytes16, "AES"); 
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, skeySpec);
			transbytes = cipher.doFinal(destBytes);			    
    	} catch(NoSuchAlgorithmException e) {
    		e.printStackTrace();
    		throw e;
    	} catch(NoSuchPaddingException e) {
    		e.printStackTrace();
    		throw e;
    	} catch(InvalidKeyException e) {
    		e.printStackTrace();
    		throw e;
    	} catch(IllegalBlockSizeException e) {
    		e.printStackTrace();
    		throw e;
    	} catch(BadPaddingException e) {
    		e.printStackTrace();
    		throw e;
    	}
        
        return transbytes;
    }
    
    /*
	 * AES 128 Encryption/Decryption
	 * @param String key
	 * @param byte[] destBytes
	 * @return byte[] : 암호화/복호화된 byte Array
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    private static byte[] AES128(String key, byte[] destBytes, int mode)
        		throws Exception {
       
    	return AES128(key.getBytes("UTF-8"), destBytes, mode);
    }
    
    /*
	 * AES 128 Encryption
	 * @param String key
	 * @param byte[] destBytes
	 * @return byte[] : 암호화된 byte Array
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static byte[] AES128Encrypt(String key, byte[] destBytes) 
    		throws Exception {
    	
    	return AES128(key, destBytes, Cipher.ENCRYPT_MODE);
    }
    
    /*
	 * AES 128 Encryption
	 * @param byte[] key
	 * @param byte[] destBytes
	 * @return byte[] : 암호화된 byte Array
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static byte[] AES128Encrypt(byte[] key, byte[] destBytes)
        throws Exception {
       
    	return AES128(key, destBytes, Cipher.ENCRYPT_MODE);
    }
    
	/*
	 * AES 128 Encryption
	 * @param String key
	 * @param byte[] destBytes
	 * @return String : 암호화된 byte Array 값의 Hex문자열 형태
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static String AES128EncryptToHex(String key, byte[] destBytes)
    		throws Exception {
    	    	
    	return bytesToHexString(AES128(key, destBytes, Cipher.ENCRYPT_MODE));
    }
    
	/*
	 * AES 128 Encryption
	 * @param byte[] key
	 * @param byte[] destBytes
	 * @return String : 암호화된 byte Array 값의 Hex문자열 형태
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static String AES128EncryptToHex(byte[] key, byte[] destBytes)
        throws Exception {
    	    	
    	return bytesToHexString(AES128(key, destBytes, Cipher.ENCRYPT_MODE));
    }

	/*
	 * AES 128 Encryption
	 * @param String key
	 * @param byte[] destBytes
	 * @return String : 암호화된 byte Array 값의 Base64문자열 형태
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static String AES128EncryptToBase64String(String key, byte[] destBytes)
    		throws Exception {
    	
    	byte[] retbytes = AES128(key, destBytes, Cipher.ENCRYPT_MODE);
    	
    	if(retbytes == null) {
    		return null;    		
    	} else {
    		return Base64.encodeToString(retbytes, Base64.DEFAULT);
    	}
    }    
    
	/*
	 * AES 128 Encryption
	 * @param byte[] key
	 * @param byte[] destBytes
	 * @return String : 암호화된 byte Array 값의 Base64문자열 형태
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static String AES128EncryptToBase64String(byte[] key, byte[] destBytes)
        throws Exception {
    	
    	byte[] retbytes = AES128(key, destBytes, Cipher.ENCRYPT_MODE);
    	
    	if(retbytes == null) {
    		return null;    		
    	} else {
    		return Base64.encodeToString(retbytes, Base64.DEFAULT);
    	}
    }    

	/*
	 * AES 128 Decryption
	 * @param String key
	 * @param byte[] destBytes
	 * @return byte[] : 복호화된 byte Array
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static byte[] AES128Decrypt(String key, byte[] destBytes) 
        throws Exception {
       
    	return AES128(key, destBytes, Cipher.DECRYPT_MODE);
    }
    
	/*
	 * AES 128 Decryption
	 * @param byte[] key
	 * @param byte[] destBytes
	 * @return byte[] : 복호화된 byte Array
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static byte[] AES128Decrypt(byte[] key, byte[] destBytes)
        throws Exception {
       
    	return AES128(key, destBytes, Cipher.DECRYPT_MODE);
    }
    
	/*
	 * AES 128 Decryption
	 * @param String key
	 * @param byte[] destBytes
	 * @return String : 복호화된 byte Array 값의 Hex문자열 형태
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static String AES128DecryptToHex(String key, byte[] destBytes)
    		throws Exception {
    	    	
    	return bytesToHexString(AES128(key, destBytes, Cipher.DECRYPT_MODE));
    }
    
	/*
	 * AES 128 Decryption
	 * @param byte[] key
	 * @param byte[] destBytes
	 * @return String : 복호화된 byte Array 값의 Hex문자열 형태
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static String AES128DecryptToHex(byte[] key, byte[] destBytes)
        throws Exception {
    	    	
    	return bytesToHexString(AES128(key, destBytes, Cipher.DECRYPT_MODE));
    }

	/*
	 * AES 128 Decryption
	 * @param String key
	 * @param byte[] destBytes
	 * @return String : 복호화된 byte Array 값의 Base64문자열 형태
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static String AES128DecryptToBase64String(String key, byte[] destBytes)
    		throws Exception {
    	
    	byte[] retbytes = AES128(key, destBytes, Cipher.DECRYPT_MODE);
    	
    	if(retbytes == null) {
    		return null;    		
    	} else {
    		return Base64.encodeToString(retbytes, Base64.DEFAULT);
    	}
    }    
    
	/*
	 * AES 128 Decryption
	 * @param byte[] key
	 * @param byte[] destBytes
	 * @return String : 복호화된 byte Array 값의 Base64문자열 형태
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
    public static String AES128DecryptToBase64String(byte[] key, byte[] destBytes)
        throws Exception {
    	
    	byte[] retbytes = AES128(key, destBytes, Cipher.DECRYPT_MODE);
    	
    	if(retbytes == null) {
    		return null;    		
    	} else {
    		return Base64.encodeToString(retbytes, Base64.DEFAULT);
    	}
    } 

}
