package com.priteza.maxxutil;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Computes MD5 digests as lowercase hex. Failures are logged and an empty string is returned,
 * never an exception.
 */
public class md5
{
	private static char[] hexDigits = "0123456789abcdef".toCharArray();
	/**
	 * Create md5 Hash form input stream
	 *
	 * @param istrStream the input stream
	 *
	 * @return the string
	 */
	public static String Md5CalcStream(InputStream istrStream)
	{
		MaxxLogger.Debug("Md5CalcStream");
		
		// Stays "" if anything fails, so callers must treat "" as "no digest".
		String strResult = "";
		try
		{
			byte[] bytBuffer = new byte[4096];
			MessageDigest objMD5Digest = MessageDigest.getInstance("MD5");
			int intBytesReaded;
			// Reads in 4 KB chunks, so large files are not loaded into memory at once. The stream
			// is not closed here. The caller owns it.
			while ((intBytesReaded = istrStream.read(bytBuffer)) != -1)
			{
				objMD5Digest.update(bytBuffer, 0, intBytesReaded);
			}
			
			byte[] bytResult = objMD5Digest.digest();
			
			
			// An MD5 digest is 16 bytes, so the result is always 32 hex characters.
			StringBuilder objHexChars = new StringBuilder(bytResult.length * 2);
			int intNum;
			
			for (byte b : bytResult)
			{
				intNum = b;
				// Masks the byte to 0..255 because Java bytes are signed. For example, byte -1
				// becomes 255, which gives "ff" rather than a negative index.
				intNum = intNum & 0xFF;
				objHexChars.append(hexDigits[(intNum >> 4)& 0xF]);
				objHexChars.append(hexDigits[intNum & 0xF]);
			}
			
			strResult = objHexChars.toString();
		}
		catch(Exception objException)
		{
			MaxxLogger.Error(objException);
		}
		return strResult;
	}
	
	/**
	 * Create md5 Hash form file in the assets directory
	 *
	 * @param cntConstext the Context
	 * @param strFileName the name of the file
	 *
	 * @return the string
	 */
	public static String Md5CalcFromAsset(Context cntConstext, String strFileName)
	{
		MaxxLogger.Debug("Md5CalcFromAsset: " + strFileName);
		
		String strResult = "";
		// The path is relative to the app's assets, not the file system.
		try (InputStream istrStream = cntConstext.getAssets().open(strFileName))
		{
			strResult = Md5CalcStream(istrStream);
		}
		catch (IOException objException)
		{
			MaxxLogger.Error(objException);
		}
		return strResult;
	}
	
	/**
	 * Create md5 Hash form file by full path
	 *
	 * @param strFilePath the file full path
	 *
	 * @return the string
	 */
	public static String Md5Calc(String strFilePath)
	{
		MaxxLogger.Debug("Md5Calc: " + strFilePath);
		
		String strResult = "";
		try (InputStream istrStream = new FileInputStream(strFilePath))
		{
			strResult = Md5CalcStream(istrStream);
		}
		catch (IOException objException)
		{
			MaxxLogger.Error(objException);
		}
		return strResult;
	}
}
