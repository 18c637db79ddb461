package com.valvobex.utils;

import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityUtils.class);
    
    private static final String MD5 = "MD5";

    private SecurityUtils() {
    }
    
    public static final String getMd5Hash(byte[] bytes) {
        try {
            byte[] messageDigest = getMd5HashBytes(bytes);
     
            //Converting the byte array in to HexString format
            StringBuilder hexString = new StringBuilder();
         
            for(byte messageDigestByte : messageDigest) {
                String hex = Integer.toHexString(0xFF & messageDigestByte);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
         
            return hexString.toString();
            
        } catch (NoSuchAlgorithmException e) {
            LOG.error("MD5 algorithm is not implemented: {}", e.getMessage(), e);
        }
        
        return "";
    }

    public static byte[] getMd5HashBytes(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(MD5);
        messageDigest.update(bytes);
   
        return messageDigest.digest();
    }
    
    public static final String getMd5Hash(String s) {
        try {
            byte[] bytes = s.getBytes("ISO-8859-1");
            return getMd5Hash(bytes);
        } catch (UnsupportedEncodingException e) {
            LOG.error("Cannot calculate md5 due to unsupported encoding: {}", e.getMessage(), e);
        }
        
        return "";
    }
    
    /**
     * @param message e.g. stringValue.getBytes("UTF-8")
     * @param key key string, its MD5 hash is used as AES key
     * @return cipherBytes, possibly longer to be a multiple of 16
     * @throws InvalidKeyException 
     * @throws NoSuchPaddingException 
     * @throws UnsupportedEncodingException 
     * @throws NoSuchAlgorithmException 
     * @throws IllegalBlockSizeException 
     * @throws BadPaddingException 
     */
    public static final byte[] aesEncryptEcb(byte[] message, String key)
            throws NoSuchPaddingException, InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException {
        return aesEncryptEcb(message, key, null);
    }

    /**
     * @param message converted with ISO-8859-1
     * @param key key string, its MD5 hash is used as AES key
     * @return
     * @throws InvalidKeyException 
     * @throws NoSuchPaddingException 
     * @throws UnsupportedEncodingException 
     * @throws NoSuchAlgorithmException 
     * @throws IllegalBlockSizeException 
     * @throws BadPaddingException 
     */
    public static final byte[] aesEncryptEcb(String message, String key) throws NoSuchPaddingException,
                InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        byte[] messageBytes = message.getBytes("ISO-8859-1"); // one byte per char
        return aesEncryptEcb(messageBytes, key, null);
    }

    /**
     * @param message
     * @param key key bytes, their MD5 hash is used as AES key
     * @return
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static final byte[] aesEncryptEcb(String message, byte[] key) throws NoSuchPaddingException,
                InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        byte[] messageBytes = message.getBytes("ISO-8859-1"); // one byte per char
        return aesEncryptEcb(messageBytes, null, key);
    }

    /**
     * @param message e.g. stringValue.getBytes("ISO-8859-1")
     * @param keyString used if not null
     * @param keyByte used if keyString is null
     * @return
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    private static final byte[] aesEncryptEcb(byte[] message, String keyString, byte[] keyByte) throws NoSuchPaddingException,
                InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        int nrofOutputBlocks = (int) Math.ceil(message.length / 16f);
        
        byte[] cipherBytes = new byte[nrofOutputBlocks * 16];
        
        // set unused bytes in message to 0
        byte[] messageBytes = new byte[nrofOutputBlocks * 16];
        byte[] messageBytesUnpadded = message;
        for(int i = 0; i < messageBytes.length; i++) {
            if(i < message.length) {
                messageBytes[i] = messageBytesUnpadded[i];
            } else {
                messageBytes[i] = 0;
            }
        }
        
        byte[] keyMD5DigestBytes;
        if(keyString != null) {
            // key schedule with an MD5 hash of the actual key
            keyMD5DigestBytes = SecurityUtils.getMd5HashBytes(keyString.getBytes("ISO-8859-1"));
        } else {
            keyMD5DigestBytes = SecurityUtils.getMd5HashBytes(keyByte);
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyMD5DigestBytes, "AES");
        
        // Instantiate the cipher
        Cipher aesCipher = Cipher.getInstance("AES/ECB/NOPADDING");
        
        byte[] messageBlock = new byte[16];
        for(int i = 0; i < nrofOutputBlocks; i++) {
            System.arraycopy(messageBytes, i*16, messageBlock, 0, 16);

            aesCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] cipherBlock = aesCipher.doFinal(messageBlock);

            System.arraycopy(cipherBlock, 0, cipherBytes, i*16, 16);
        }
        
        return cipherBytes;
    }

    public static final String aesDecryptEcbToString(byte[] cipherBytes, String key) throws UnsupportedEncodingException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] decryptedMessageBytes = aesDecryptEcb(cipherBytes, key);
        if(decryptedMessageBytes != null) {
            String decryptedMessage = new String(decryptedMessageBytes, "ISO-8859-1"); // 1 byte per char
            return decryptedMessage;
        } else {
            return null;
        }
    }

    public static final byte[] aesDecryptEcb(byte[] cipherBytes, String key) throws UnsupportedEncodingException, NoSuchPaddingException,
                    NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if((cipherBytes == null) || (key == null) || (cipherBytes.length <= 0) || ((cipherBytes.length % 16) != 0)) {
            return null;
        }
        
        int nrofCipherBlocks = cipherBytes.length / 16;
        
        byte[] messageBytes = new byte[nrofCipherBlocks * 16];
        
        // key schedule with an MD5 hash of the actual key
        byte[] keyMD5DigestBytes = SecurityUtils.getMd5HashBytes(key.getBytes("ISO-8859-1"));
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyMD5DigestBytes, "AES");
        
        // Instantiate the cipher
        Cipher aesCipher = Cipher.getInstance("AES/ECB/NOPADDING");

        byte[] cipherBlock = new byte[16];
        for(int i = 0; i < nrofCipherBlocks; i++) {
            System.arraycopy(cipherBytes, i*16, cipherBlock, 0, 16);

            aesCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] messageBlock = aesCipher.doFinal(cipherBlock);

            System.arraycopy(messageBlock, 0, messageBytes, i*16, 16);
        }
        
        return messageBytes;
    }
    
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
