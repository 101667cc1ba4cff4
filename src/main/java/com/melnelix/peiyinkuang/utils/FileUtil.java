package com.melnelix.peiyinkuang.utils;

import android.content.Context;

import com.blankj.utilcode.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File and folder helpers: copy, delete, sizes, save paths, and the raw PCM helpers of the dubbing screens.
 */
public class FileUtil {

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void deleteDirs(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirs(child);
                }
            }
        }
        file.delete();
    }

    public static void deleteDirs(String path) {
        deleteDirs(new File(path));
    }

    public static void deleteDir(File file) {
        deleteDirs(file);
    }

    public static void deleteDir(String path) {
        deleteDirs(new File(path));
    }

    /**
     * Deletes everything inside the folder and keeps the folder.
     */
    public static void deleteFilesInDir(String dirPath) {
        File dir = new File(dirPath);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirs(child);
            }
        }
    }

    /**
     * Copies a file (its folder is made when missing); returns the number of bytes copied, -1 on failure.
     */
    public static int CopyFile(String fromFile, String toFile) {
        File from = new File(fromFile);
        if (!from.isFile()) {
            return -1;
        }
        File to = new File(toFile);
        if (to.getParentFile() != null && !to.getParentFile().exists()) {
            to.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
            return total;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Where a chat file is saved: type 0 pictures, 1 videos, 2 other files (the folder is made).
     */
    public static String getSavePath(String fileName, int type) {
        String dir;
        if (type == 0) {
            dir = GlobalUtil.MY_PICTURE_PATH;
        } else if (type == 1) {
            dir = GlobalUtil.MY_DOWNLOAD_PATH + "video/";
        } else {
            dir = GlobalUtil.MY_DOWNLOAD_PATH + "file/";
        }
        existsMkdirs(dir);
        return dir + fileName;
    }

    /**
     * The temp folder (made when missing), ending with "/".
     */
    public static String getTempPath() {
        existsMkdirs(GlobalUtil.TEMP_PATH);
        return GlobalUtil.TEMP_PATH;
    }

    /**
     * Deletes the file when it exists and makes it new and empty (with its folder); false when that fails.
     */
    public static boolean deleteFileAndCreateFile(String path) {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            return false;
        }
        if (file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Makes the file's folder and deletes an old file at the path, so it can be written anew.
     */
    public static void checkFile(String path) {
        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
    }

    public static void existsMkdirs(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    /**
     * Total size in bytes of the files in the folder and its sub folders.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * A byte count as text: "512.0B", "1.5KB", "2.25MB", "1.1GB".
     */
    public static String getFormatSize(double size) {
        double kb = size / 1024;
        if (kb < 1) {
            return size + "B";
        }
        double mb = kb / 1024;
        if (mb < 1) {
            return new BigDecimal(Double.toString(kb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gb = mb / 1024;
        if (gb < 1) {
            return new BigDecimal(Double.toString(mb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        return new BigDecimal(Double.toString(gb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }

    /**
     * A file name for a URL: the MD5 of it in hex (its hash code when MD5 is missing).
     */
    public static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Writes a silent PCM file (all zero samples) as long as the given one; returns its length in bytes,
     * -1 on failure.
     */
    public static long pcmMute(String pcmIn, String pcmOut) {
        File in = new File(pcmIn);
        if (!in.isFile()) {
            return -1;
        }
        long length = in.length();
        checkFile(pcmOut);
        try (OutputStream out = new FileOutputStream(pcmOut)) {
            byte[] zeros = new byte[8192];
            long left = length;
            while (left > 0) {
                int n = (int) Math.min(zeros.length, left);
                out.write(zeros, 0, n);
                left -= n;
            }
            return length;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Appends the whole source audio to the target; first starts the target anew.
     */
    public static void jointAudio(File source, File target, boolean first) throws IOException {
        jointAudio(source, target, source.length(), first);
    }

    /**
     * Appends the first size bytes of the source audio to the target; first starts the target anew.
     */
    public static void jointAudio(File source, File target, long size, boolean first) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target, !first)) {
            byte[] buffer = new byte[8192];
            long left = size;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    /**
     * Where the installer of an advertised app is downloaded to: the download folder, named by the app.
     */
    public static File getApkDownloadPath(String appName, String appId) {
        existsMkdirs(GlobalUtil.MY_DOWNLOAD_PATH + "apk/");
        return new File(GlobalUtil.MY_DOWNLOAD_PATH + "apk/" + appName + "_" + appId + ".apk");
    }

    /**
     * Opens the system installer for the apk (the served utilcode AppUtils shares it through its file
     * provider).
     */
    public static void install(Context context, File apkFile) {
        AppUtils.installApp(apkFile);
    }
}
