/*
 * Turns text or bytes into hex MD5 digests, and produces and checks salted PBKDF2 password hashes
 * stored as "salt:hash". The String overloads encode as UTF-8 and delegate to the byte overloads;
 * on any exception, null text included, they log and return null. getSecretHash(String) draws a
 * fresh salt, and checkSecretHash reads the salt back from the stored value, so both go through
 * the same private form with the same settings.
 */
package com.ixmeno.lib.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Crypto {

    public static String getHashOld(String sText) {
    	String sRes = null;
    	try {
    		sRes =  getHashOld(sText.getBytes("UTF-8"));
    	}
    	catch(Exception oEx) {
    		Log.e(oEx.getMessage());
    	}
    	return sRes;
    }
    
    
    public static String getHashOld(byte[] vBytes) {
    	String sRes = null;
        try {
        	MessageDigest oMd5 = MessageDigest.getInstance("MD5");
        	oMd5.reset();
        	oMd5.update(vBytes);
        	byte[] vDigest = oMd5.digest();
        	StringBuffer hexString = new StringBuffer();
        	// Bytes get no zero padding, so 0x0A becomes "a" and the result is 16 to 32 characters
        	// long; it differs from getHash whenever any byte is below 0x10.
        	for (int i=0;i<vDigest.length;i++) hexString.append(Integer.toHexString(0xFF & vDigest[i]));
            sRes = hexString.toString();
        }
        catch(Exception oEx) {
        	Log.e("Exception: "+oEx.getMessage());
        }
    	return sRes;
    }
    
    
    /**
     * получить хеш для строки
     * @param sText
     */
    public static String getHash(String sText) {
    	String sRes = null;
    	try {
    		sRes =  getHash(sText.getBytes("UTF-8"));
    	}
    	catch(Exception oEx) {
    		Log.e(oEx.getMessage());
    	}
    	return sRes;
    }
    
    
    /**
     * получить хеш для массива байт
     * @param vBytes
     */
    public static String getHash(byte[] vBytes) {
    	String sRes = null;
        try {
        	MessageDigest oMd5 = MessageDigest.getInstance("MD5");
        	oMd5.reset();
        	oMd5.update(vBytes);
        	byte[] vDigest = oMd5.digest();
        	StringBuffer hexString = new StringBuffer();
        	String sAdd;
        	for (int i=0;i<vDigest.length;i++) {
        		sAdd = Integer.toHexString(0xFF & vDigest[i]);
        		// Every digest comes out exactly 32 hex characters long, e.g. 0x0A gives "0a".
        		if (sAdd.length() == 1) //добавляем ноль при необходимости
        			hexString.append('0');
        		hexString.append(sAdd);
        	}
            sRes = hexString.toString();
        }
        catch(Exception oEx) {
        	Log.e("Exception: "+oEx.getMessage());
        }
    	return sRes;
    }
    
    
    /**
     * хеш пароля (ответа) для хранения: "соль:хеш", PBKDF2 с новой случайной солью;
     * пустая строка остаётся пустой (пароля нет)
     * @param sText
     */
    public static String getSecretHash(String sText) {
    	// An empty result has no colon, so checkSecretHash later matches it only against empty
    	// text.
    	if (sText.length() == 0) return "";
    	byte[] vSalt = new byte[16];
    	new SecureRandom().nextBytes(vSalt);
    	return getSecretHash(sText, Base64.encodeToString(vSalt, Base64.NO_WRAP));
    }
    
    
    /**
     * совпадает ли текст с сохранённым getSecretHash; сохранённое без соли (пустое или прежнее
     * открытое) сравнивается как есть
     */
    public static boolean checkSecretHash(String sText, String sStored) {
    	int nSep = sStored.indexOf(':');
    	// Base64 never contains ':', so the first colon always ends the salt, and rehashing the
    	// text with that salt must reproduce the whole stored string.
    	return nSep < 0 ? sText.equals(sStored) : sStored.equals(getSecretHash(sText, sStored.substring(0, nSep)));
    }
    
    
    private static String getSecretHash(String sText, String sSalt) {
    	try {
    		// A 16-byte salt is 24 Base64 characters and the 256-bit key is 32 bytes, or 44
    		// characters, so a stored value is 69 characters long.
    		PBEKeySpec oSpec = new PBEKeySpec(sText.toCharArray(), Base64.decode(sSalt, Base64.NO_WRAP), 10000, 256);
    		return sSalt + ":" + Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(oSpec).getEncoded(), Base64.NO_WRAP);
    	}
    	catch(Exception oEx) {
    		// без хеша пароль не сохранить и не проверить
    		throw new IllegalStateException(oEx);
    	}
    }
}
