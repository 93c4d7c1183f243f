/*
 * Static helpers for copying text to the clipboard, checking phone numbers and email addresses
 * against regular expressions, rewriting a CDN host segment, wrapping text by measured width, and
 * small file copies. readAuthFileText ties the file helpers together: when its file under the
 * app's external "auth" directory is missing, it creates it and fills it from a copy in the
 * external cache, or else from the bundled assets, then reads the whole file back as UTF-8. Both
 * copy sources go through writeStreamToFile, and file errors are printed or logged instead of
 * thrown.
 */
package com.solvifen.util2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.util.LogUtils;
import com.solvifen.swiss.sdk.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CommonUtils {

    public static final String TAG = "d";

    public static void copyToClipboard(Context context, String copyContent){
        // A null context makes this call do nothing.
        if(context != null) {
            ClipboardManager clip=null;
            // Above Honeycomb the text goes in as a ClipData with a null label; older releases use
            // the legacy text-only clipboard.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB){
                clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData seAuthIDClipData = ClipData.newPlainText(null, copyContent);
                clip.setPrimaryClip(seAuthIDClipData);
            }else{
                android.text.ClipboardManager cmb = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(copyContent);
            }
        }
    }

	
	
    /**
     * 判断是否为正确的电话号码
     */
    public static boolean isValidPhoneNumber(String phoneNumber) throws PatternSyntaxException
    {
        // True when either the mobile or the eight-digit landline pattern matches; a null number
        // throws from Pattern.matcher.
        return isMobileNumber(phoneNumber) || isLocalPhoneNumber(phoneNumber);
    }


    private static final String CDN_REGULAR = ".bj.";
    private static final String CDN_REPLACE = ".cdn.";
    /**
     * 把地址中的 .bj. 替换为 .cdn.，空地址返回空串
     */
    public static String rewriteCdnUrl(String url){
        if(url == null || url.equals("")) return "";
        // Replaces every occurrence, so "a.bj.b/c.bj.d" becomes "a.cdn.b/c.cdn.d".
        return url.replace(CDN_REGULAR,CDN_REPLACE);
    }

    /**
     * 验证手机号码（以1开头的11位号码）
     */
    public static boolean isMobileNumber(String phoneNumber) throws PatternSyntaxException{
        // Eleven digits in all: a leading 1, two digits drawn from the listed second-digit groups,
        // then eight more.
        String phoneRegex = "^1([38][0-9]|4[579]|5[0-3,5-9]|6[6]|7[0135678]|9[89])\\d{8}$";
        Pattern p = Pattern.compile(phoneRegex);
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    /**
     * 验证座机号码
     * 座机：以5、6、8或9开头的8位号码
     */
    public static boolean isLocalPhoneNumber(String phoneNumber) throws PatternSyntaxException{
        // 验证座机号码
        String numberRegex = "^(5|6|8|9)\\d{7}$";
        Pattern p = Pattern.compile(numberRegex);
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    /**
     * 从外部缓存目录 还原配置文件
     */
    public static boolean restoreFromExternalCache(Context context, String fileName, String targetPath){
        String path = context.getExternalCacheDir().getAbsolutePath() + File.separator + fileName;
        File restoreFile = new File(path);
        if(restoreFile.exists()){
            try {
                FileInputStream fis = new FileInputStream(restoreFile);
                // Reports true once the file has opened, even if the copy inside writeStreamToFile
                // failed, since that helper swallows its errors.
                writeStreamToFile(fis, targetPath);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * 检查邮箱地址是否合法
     */
    public static boolean isValidEmail(String email) {
        boolean flag = false;
        try{
            // The local part needs at least two characters, alphanumerics optionally split by
            // single separator characters, and the last domain label needs two or more letters; a
            // null email throws inside the try and yields false.
            String check = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();
        }catch(Exception e){
            flag = false;
        }
        return flag;
    }



    public static String readAuthFileText(Context context, String fileName){
        String decryptFilePath = context.getExternalFilesDir("auth")  + File.separator + fileName;

        try {
            if(!new File(decryptFilePath).exists()){
                // The empty file is created first, then filled from the cached copy if one exists,
                // otherwise from assets; an existing file is read as it is and never refreshed.
                MediaFileUtils.tryCreateEmptyFile(new File(decryptFilePath));
                if(!restoreFromExternalCache(context, fileName, decryptFilePath)) {
                    copyFromAssets(context, fileName, decryptFilePath);
                }
            }
            FileInputStream fis = new FileInputStream(decryptFilePath);
            // Sizes the buffer from available() and fills it with one read call before decoding it
            // as UTF-8; an IOException returns an empty string instead.
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes) ;
            fis.close();
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 按绘制宽度把文本拆成多行，超出宽度的那个字符留在当前行
    public static String[] splitTextByWidth(String strInput, Paint paint, float plannedTextWidth){
        int strLength = strInput.length();
        float textWidth = paint.measureText(strInput);
        if (textWidth <= plannedTextWidth) {
            return new String[]{strInput};
        }

        int curPos = 0;
        int start = 0;
        // For "abcde" with every character 4 wide and a width of 10, the array gets ceil(20/10) =
        // 2 slots; the break fires at i = 3 (width 12), giving "abc", and the tail "de" fills the
        // last slot when i reaches the length.
        String[] lines = new String[(int) Math.ceil(textWidth / plannedTextWidth)];
        for (int i = start + 1; i <= strLength; i++) {
            if (paint.measureText(strInput, start, i) > plannedTextWidth) {
                lines[curPos] = (String) strInput.subSequence(start, i);
                start = i;
                curPos++;
            }
            if (i == strLength) {
                lines[curPos] = (String) strInput.subSequence(start, i);
            }
        }
        // copyOf trims the array to the lines actually written, curPos + 1 of them.
        return Arrays.copyOf(lines, curPos + 1);
    }

    /**
     * 从安装包Assets中拷贝文件到指定路径
     */
    public static void copyFromAssets(Context context, String fileName, String destPath) {
        // Creates the destination first; writeStreamToFile then overwrites it whole.
        if (!new File(destPath).exists()) {
            MediaFileUtils.tryCreateEmptyFile(new File(destPath));
        }

        try {
            InputStream is = context.getAssets().open(fileName);
            writeStreamToFile(is,destPath);
        } catch (IOException e) {
            // Only opening the asset can throw here; that failure is logged under TAG and the
            // destination stays as it was before the copy.
            Log.d(TAG,"copyFileFromAssets IOException-" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Overwrites destPath in 1 KB chunks and closes both streams in every case. Exceptions are
     * printed and not passed to the caller.
     */
    private static void writeStreamToFile(InputStream is ,String destPath){
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(destPath));
            int byteCount;
            byte[] buffer = new byte[1024];
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer,0,byteCount);
            }
            fos.flush();
            is.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(is);
            IoUtils.close(fos);
        }
    }


    //写内容到文件中并保存
    public static void writeStringToFile(String content, String contentFilePath){
        // Replaces any existing content; getBytes uses the platform default charset, and any
        // failure, including null content, is logged under "TestFile" rather than thrown.
        if(!new File(contentFilePath).exists()){
            MediaFileUtils.tryCreateEmptyFile(new File(contentFilePath));
        }

        File file = null;
        FileOutputStream fos = null;
        try {
            file = new File(contentFilePath);
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            LogUtils.error("TestFile", "Error on write File:" + e.toString());
        } finally {
            IoUtils.close(fos);
        }
    }
}
