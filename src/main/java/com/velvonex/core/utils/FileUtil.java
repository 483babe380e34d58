/*
 * Writes and reads whole UTF-8 text files and swallows I/O errors: a failed write is only logged,
 * and a failed read returns an empty string.
 */
package com.velvonex.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Small text files the SDK keeps on external storage.
 */
public class FileUtil {

    public static void saveInfoInFile(String path, String content) {
        try {
            File file = new File(path);
            // Missing parent directories are created first; a bare file name has no parent, so
            // this step is skipped.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // Opens without append, so each save replaces the whole file.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (IOException e) {
            LogUtil.w("saveInfoInFile " + e);
        }
    }

    /**
     * @return the file's text, or "" when it can't be read
     */
    public static String readSaveFileStr(String path) {
        try {
            FileInputStream inputStream = new FileInputStream(new File(path));
            byte[] buffer = new byte[1024];
            int len;
            ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((len = inputStream.read(buffer)) > 0) {
                fileBytes.write(buffer, 0, len);
            }
            inputStream.close();
            return new String(fileBytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
