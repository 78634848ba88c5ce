/*
 * Computes the MD5 digest of a byte array and formats it as 32 lowercase hex digits.
 */
package ralrarex.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5ハッシュ
 */
public final class Md5Hash
{
    /**
     * バイト配列からMD5ハッシュ(16進数32桁)を取得
     *
     * @param bytes  入力バイト配列
     *
     * @return MD5ハッシュ
     */
    public static String md5Hex(byte[] bytes) {
        String hex = "";
        
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            byte[] md5Bytes = md5.digest();
            
            StringBuffer hexstr = new StringBuffer();
            for (int iii = 0; iii < md5Bytes.length; iii ++) {
                // & 0xff turns the signed byte into 0..255; a single digit gets a leading zero, so
                // 0x0a gives "0a" and every byte takes two digits.
                String hx = Integer.toHexString(md5Bytes[iii] & 0xff);
                if (hx.length() == 1) {
                    hx = "0" + hx;
                }
                hexstr.append(hx);
            }
            
            hex = hexstr.toString();
        }
        catch (NoSuchAlgorithmException ignore) {
        }
        
        // Stays an empty string if the MD5 algorithm is not available.
        return hex;
    }
}
