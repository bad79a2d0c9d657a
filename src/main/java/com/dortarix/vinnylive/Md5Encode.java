/*
 * Computes MD5 digests, either of a file's contents or of a string's UTF-8 bytes. Both paths hand
 * the raw 16-byte digest to byteToHexStringSingle, which returns 32 lowercase hex characters. Each
 * failure prints the stack trace and returns null instead of throwing.
 */
package com.dortarix.vinnylive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Encode {

    static final String TAG = "Md5Encode";

    static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String getMD5(File file) {
        FileInputStream  fis = null;

        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            // Reads in 2048-byte chunks so that a large file is never held in memory at once.
            byte[] buffer = new byte[2048];
            int length = -1;

            while ((length = fis.read(buffer)) != -1) {
                // Only the first length bytes are fed in, because the last read usually fills the
                // buffer only partly.
                mDigest.update(buffer, 0, length);
            }

            return byteToHexStringSingle(mDigest.digest());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally{
            // the stream stays null when opening the file failed
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getMD5(String val) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // A null val throws NullPointerException, which neither catch clause handles.
            return byteToHexStringSingle(md5.digest(val.getBytes("utf-8")));

        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }


    public static String byteToHexStringSingle(byte[] byteArray) {
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, which gives "ff".
            // Values below 16 give a single digit, so they get a leading zero: 10 gives "a",
            // written as "0a".
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString();

    }
}
