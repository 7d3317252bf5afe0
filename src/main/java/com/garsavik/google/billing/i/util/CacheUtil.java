/*
 * Stores string values in a private SharedPreferences file under MD5-hashed keys, scrambling each
 * value before it is written and unscrambling it on read. saveCache and getCache are the public
 * entry points. Both hash the key with MD5Encode and go through getSP, so the same key always maps
 * to the same stored entry. Values of nine or more characters are Base64-encoded and then shuffled
 * by sign, which writes the parameters unsign needs into the stored string itself. Shorter values
 * are kept as plain text.
 */
package com.garsavik.google.billing.i.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CacheUtil {
    /**
     * Not used directly as the file name; getSP hashes it first.
     */
    private static final String FILE_NAME = "bb_bl_tiger_c_a";

    private static final String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    public static void saveCache(Context context, String key, String source) {
        String uKey = key;
        uKey = MD5Encode(key);
        String uVal = sign(source);
        // commit writes synchronously, so a getCache called right after this sees the new value.
        CacheUtil.getSP(context).edit().putString(uKey, uVal).commit();
    }

    public static String getCache(Context context, String key) {
        String uKey = key;
        uKey = MD5Encode(key);
        // A missing key yields "", which unsign returns unchanged because it is shorter than nine
        // characters.
        String val = CacheUtil.getSP(context).getString(uKey, "");
        val = unsign(val);
        return val;
    }

    private static SharedPreferences getSP(Context context) {
        String name = MD5Encode(FILE_NAME);
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Output layout: the first character (a random filler), the step digit, the digit count of
     * stepCount, then the rest. Every character at a multiple of step is swapped for a random one,
     * the originals are appended at the end, and the filler at index step*2 becomes the decimal
     * stepCount. Example: 12-char Base64 with step 3 moves indices 0, 3, 6 and 9, so stepCount is
     * 4 and the output is filler, '3', '1', chars 1-5, '4', then the remaining 9 chars, 18 in all.
     */
    private static String sign(String source) {
        String ret = source;
        if (ret == null || ret.length() < 9) {
            return ret;
        }

        String base64 = encodeBase64(ret);
        StringBuffer newStr = new StringBuffer(); // 干扰代码
        StringBuffer odds = new StringBuffer();
        Random random = new Random();
        // step * 2 must fall inside the base64 part, where the step count is written
        int step = random.nextInt(Math.min(7, (base64.length() - 1) / 2 - 1)) + 2;
        int stepCount = 0;
        for (int i = 0; i < base64.length(); i++) {
            char c = base64.charAt(i);
            if (i % step == 0) {
                odds.append(c);
                newStr.append(getRandomChar());
                stepCount++;
            } else {
                newStr.append(c);
            }
        }
        newStr = newStr.append(odds);

        StringBuffer sBuffer = new StringBuffer(); // 最终结果
        int oddsLength = String.valueOf(stepCount).length();
        for (int i = 0; i < newStr.length(); i++) {
            char c = newStr.charAt(i);
            // Index step*2 is a multiple of step, so it holds a random filler, and overwriting it
            // with the count loses no data.
            if (i == step * 2) {
                sBuffer.append(stepCount);
            } else {
                sBuffer.append(c);
            }
            // The two digits inserted after the first character shift the count to output offset
            // step*2+2, which is where unsign reads it.
            if (i == 0) {
                sBuffer.append(step);
                sBuffer.append(oddsLength);
            }
        }
        ret = sBuffer.toString();
        return ret;
    }

    /**
     * Reverses sign. It reads step and the count's digit count at offsets 1 and 2, then reads
     * stepCount from offset step*2+2. It rebuilds the shuffled string and puts each moved
     * character back at the multiples of step before Base64-decoding.
     */
    private static String unsign(String source) {
        String ret = source;
        if (ret == null || ret.length() < 9) {
            return ret;
        }
        if (ret == null) {
            return "";
        }
        if (ret.length() < 2) {
            return "";
        }
        StringBuffer sBuffer = new StringBuffer(); // 拼接后的
        StringBuffer odds = new StringBuffer();
        List<Integer> oddsPosition = new ArrayList<Integer>();
        boolean isT = false;
        int step = 0; // 分组数
        int oddsLength = 0;
        for (int i = 0; i < ret.length(); i++) {
            char c = ret.charAt(i);
            if (i == 1) { // 得到step
                step = Integer.parseInt(String.valueOf(c));
            } else if (i == 2) { // 得到odds长度
                oddsLength = Integer.parseInt(String.valueOf(c));
                StringBuffer sb = new StringBuffer();
                for (int i2 = 0; i2 < oddsLength; i2++) {
                    // These positions hold the stepCount digits; the main loop skips them.
                    int position = (step * 2) + 2 + i2;
                    oddsPosition.add(position);
                    sb.append(ret.charAt(position));
                }
                // From here oddsLength holds stepCount, the number of characters that were moved
                // to the tail.
                oddsLength = Integer.parseInt(sb.toString());
            } else if (!oddsPosition.contains(i)) {
                sBuffer.append(c);
            } else if (!isT) {
                isT = true;
                sBuffer.append('t');
            }
        }

        String str = sBuffer.toString();
        String newStr = str.substring(0, str.length() - oddsLength);
        String odd = str.substring(str.length() - oddsLength);
        int index = 0;
        StringBuffer base64 = new StringBuffer();
        for (int i = 0; i < newStr.length(); i++) {
            char c = str.charAt(i);
            // Starts at index 0 like sign, which moved index 0 too.
            if (i % step == 0 && index < odd.length()) {
                base64.append(odd.charAt(index));
                index++;
            } else {
                base64.append(c);
            }
        }
        ret = decodeBase64(base64.toString());
        return ret;
    }

    private static char getRandomChar() {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        // 62 is the length of str, so any of its letters or digits can be picked.
        return str.charAt(random.nextInt(62));
    }

    private static String encodeBase64(String str) {
        String ret = "";
        try {
            // On UnsupportedEncodingException the result stays "".
            ret = Base64.encodeToString(str.getBytes("utf-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static String decodeBase64(String str) {
        String ret = "";
        try {
            // On UnsupportedEncodingException the result stays "".
            ret = new String(Base64.decode(str.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static String byteArrayToHexString(byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++)
            resultSb.append(byteToHexString(b[i]));
        return resultSb.toString();
    }

    private static String byteToHexString(byte b) {
        int n = b;
        if (n < 0)
            n = 256 + n;
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes. If hashing
     * throws after the copy is made, that unhashed copy is returned instead.
     */
    private static String MD5Encode(String origin) {
        String resultString = null;
        try {
            resultString = new String(origin);
            MessageDigest md = MessageDigest.getInstance("MD5");
            resultString = byteArrayToHexString(md.digest(resultString.getBytes()));
        } catch (Exception ex) {
        }
        return resultString;
    }
}
