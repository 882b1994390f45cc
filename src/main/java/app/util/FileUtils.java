/*
 * Static helpers that copy files, directory trees and bundled assets, delete files, split names
 * and paths, read and write text or bytes, and save bitmaps, with most methods reporting failure
 * as false or null instead of throwing. The copy and delete methods call themselves on
 * subdirectories, and the text readers route through one shared Reader-based method. No state is
 * shared between calls, so the methods can be called in any order.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.daltavex.bitmaker.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtils {
    /**
     * Copies without touching the destination's modification time.
     */
    public static boolean copyFile(String srcFileName, String destFileName) {
        return copyFile(srcFileName, destFileName, false);
    }

    // 复制文件
    public static boolean copyFile(String srcFileName, String destFileName, boolean isKeepModDate) {
        File srcFile;
        File destFile;

        // Only the literal strings are compared, so two different spellings of the same path get
        // past this check.
        if ((srcFileName.equals(destFileName))) return false;

        srcFile = new File(srcFileName);
        if (!srcFile.exists()) {
            return false;
        }
        destFile = new File(destFileName);
        // The output stream creates or truncates the destination before any byte is copied, so an
        // error after this point can leave a partial or empty file behind.
        try (FileInputStream fis = new FileInputStream(srcFile);
             FileOutputStream fos = new FileOutputStream(destFile);
             FileChannel in = fis.getChannel();
             FileChannel out = fos.getChannel()  // 得到对应的文件通道
        ) {
            // A single transferTo call copies from position 0 for the full source size, reported
            // by the input channel.
            in.transferTo(0, in.size(), out);  // 连接两个通道，并且从in通道读取，然后写入out通道
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("复制单个文件操作出错");
            return false;
        }
        // The time is copied only after the streams have closed, so the final close cannot bump it
        // again.
        if (isKeepModDate) {
            destFile.setLastModified(srcFile.lastModified());
        }
        return true;
    }

    // 复制整个文件夹的内容
    public static boolean copyDirectory(
            String srcPathName,
            String destPathName,
            boolean isKeepModDate
    ) {
        try {
            // A trailing slash is added so the prefix test matches whole path segments: for source
            // "/a/b", destination "/a/b/c" is refused because it would recurse into itself, while
            // "/a/bc" is allowed.
            String path = srcPathName.endsWith("/") ? srcPathName : srcPathName + "/";
            if (destPathName.startsWith(path)) {
                return false;
            }

            // 创建一个File对象
            File srcDirectory = new File(srcPathName);
            File destDirectory = new File(destPathName);
            // The destination tree is created up front, and the result of mkdirs is ignored
            // because an existing directory is fine.
            destDirectory.mkdirs();

            // 获取传入目录中的文件列表
            String[] fileList = srcDirectory.list();
            // list() returns null when the source is not a readable directory, which still counts
            // as success here.
            if (fileList == null) {
                if (isKeepModDate) {
                    destDirectory.setLastModified(srcDirectory.lastModified());
                }
                return true;
            }
            for (String fileName : fileList) {
                // 创建一个"File"类，用于传递"String"对象，该对象保存要复制的文件的名称
                File file =
                        srcPathName.endsWith(File.separator) ?
                                new File(srcPathName + fileName) :
                                new File(srcPathName + File.separator + fileName);
                // Copy plain files that don't exist yet at the destination
                if (file.isFile()) {
                    String destFileName = destPathName + "/" + file.getName();
                    File destFile = new File(destFileName);
                    // Files already present at the destination are skipped, never overwritten, so
                    // re-running the copy only fills in missing files.
                    if (!destFile.exists()) {
                        FileInputStream input = new FileInputStream(file);
                        FileOutputStream output = new FileOutputStream(destFile);
                        int len;//每次读取到的数据长度
                        byte[] buffer = new byte[5 * 1024];//缓冲区，可提高文件读写性能
                        while ((len = input.read(buffer)) != -1) {
                            output.write(buffer, 0, len);//将数据写入磁盘
                        }//刷新输出流
                        output.flush();
                        output.close();
                        input.close();
                        if (isKeepModDate) {
                            destFile.setLastModified(file.lastModified());
                        }
                    }
                }
                // If file is a directory (or sub-directory) copy it too
                if (file.isDirectory()) {
                    // Copy the current directory
                    if (!copyDirectory(
                            srcPathName + "/" + fileName,
                            destPathName + "/" + fileName,
                            isKeepModDate
                    )) {
                        // The first failing subdirectory aborts the whole copy, leaving whatever
                        // was already copied in place.
                        return false;
                    }
                }
            }
            // The directory's time is set last, after its children are written, because adding
            // entries would change it again.
            if (isKeepModDate) {
                destDirectory.setLastModified(srcDirectory.lastModified());
            }
        } catch (Exception e) {
            System.out.println("复制整个文件夹内容操作出错");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Streams an APK asset to a file, returning false when the target exists and isOverwrite is
     * false, or when any I/O step fails.
     */
    public static boolean copyAssetToFile(
            Context context,
            boolean isOverwrite,
            String assetFile,
            String destFile
    ) {
        File destFileHandle = new File(destFile);
        if (!isOverwrite && destFileHandle.exists()) {
            return false;
        }

        InputStream ins = null;
        FileOutputStream fos = null;
        try {
            ins = context.getResources().getAssets().open(assetFile);
            fos = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int byteCount;
            // The asset stream returns -1 at its end, so the >= 0 test ends the loop only then; a
            // zero-length read just writes nothing.
            while ((byteCount = ins.read(buffer, 0, 1024)) >= 0) {
                fos.write(buffer, 0, byteCount);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    // delete an entire directory tree rooted at the given file
    public static boolean deleteRecursively(File file) {
        // Children are removed first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            String[] files = file.list();
            if (files != null) {
                for (String s : files) {
                    if (!deleteRecursively(new File(file, s))) {
                        return false;
                    }
                }
            }
        }
        // Also used for plain files and for directories whose listing returned null; it stops at
        // the first failure, so part of the tree may already be gone.
        return file.delete();
    }

    /**
     * Deletes the plain files directly inside dirPath that match any colon-separated pattern in
     * exclFiles, without entering subdirectories, and returns true for any directory even if
     * nothing was deleted.
     */
    public static boolean deleteMatchingFiles(String dirPath, String exclFiles) {
        File dirHandle = new File(dirPath);
        if (dirHandle.isDirectory()) {
            // For example, "tmp:.log:cache.*" yields the three patterns "tmp", ".log" and
            // "cache.*".
            String[] excludedFiles = exclFiles.split(":");
            // The filter is used only to visit each entry; because deleteIfMatches always returns
            // false, listFiles collects nothing and its result is dropped.
            dirHandle.listFiles(
                    file -> deleteIfMatches(excludedFiles, file)
            );
            return true;
        }
        return false;
    }

    /**
     * Returns the text after the last dot, for example "archive.tar.gz" gives "gz" and "notes"
     * gives "".
     */
    public static String getFileExtension(String fileName) {
        int position = fileName.lastIndexOf(".");
        return (position >= 0) ? fileName.substring(position + 1) : "";
    }

    /**
     * Only "/" is treated as a separator, for example "/sdcard/a/b.wav" gives "b.wav".
     */
    public static String getFileName(String fullFileName) {
        int position = fullFileName.lastIndexOf("/");
        return (position >= 0) ? fullFileName.substring(position + 1) : fullFileName;
    }



    /**
     * Cuts at the last dot, for example "archive.tar.gz" gives "archive.tar".
     */
    public static String getBaseName(String fileNameWithExt) {
        int position = fileNameWithExt.lastIndexOf(".");
        return (position >= 0) ? fileNameWithExt.substring(0, position) : fileNameWithExt;
    }

    /**
     * Falls back to the localized generic name when objName is null, then appends the invalid-name
     * message after a space.
     */
    public static String buildInvalidNameInfo(Context context, String objName) {
        return (objName == null ? context.getString(R.string.name) : objName) + " "  +
                context.getString(R.string.invalid_name_info);
    }

    /**
     * Returns a File that did not exist when checked but does not create it. When fileExtension is
     * empty, the extension of baseFileName is reused.
     */
    public static File createUniqueFile(
            File fileDir,
            String baseFileName,
            String fileAppendName,
            String fileExtension
    ) {
        String fileExt = fileExtension;
        if (TextUtils.isEmpty(fileExt)) {
            fileExt = FileUtils.getFileExtension(baseFileName);
        }
        String fileName = FileUtils.getBaseName(baseFileName);
        if (!TextUtils.isEmpty(fileAppendName)) {
            fileName += "_" + fileAppendName;
        }

        // For example, base "photo.png", append "edit" and an empty extension first try
        // "photo_edit.png".
        File destFile = new File(fileDir, fileName + "." + fileExt);
        int i = 0;
        // Counts upward from 1, trying "photo_edit_1.png", then "photo_edit_2.png", until a free
        // name is found.
        while (destFile.exists()) {
            i++;
            destFile = new File(fileDir, fileName + "_" + i + "." + fileExt);
        }
        return destFile;
    }

    /**
     * Names longer than 255 characters or null are rejected before any pattern check.
     */
    public static boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.length() > 255) {
            return false;
        }
        // A single character passes unless it is one of the reserved characters in this string, so
        // "." and " " are accepted here.
        if (fileName.length() == 1) {
            return !"\0/:*?\"\'<>|\\".contains(fileName);
        } else {
            // For two or more characters: the first may not be whitespace or reserved, inner
            // characters may be a plain space but no other whitespace or reserved character, and
            // the last may also not be a dot, so "a b" passes while " ab" and "ab." fail.
            return fileName.matches(
                    "[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*" +
                            "\\?\\\"<>\\|\\.]$"
            );
        }
    }

    /**
     * Deletes fileToCheck when it is a plain file matching one of the patterns, and always returns
     * false, which is what keeps the caller's listFiles result empty.
     */
    private static boolean deleteIfMatches(String[] filePatterns, File fileToCheck) {
        if (!fileToCheck.isDirectory()) {
            // Delete the file if its name ends with any pattern, a pattern is '.*',
            // or its name starts with the prefix of a 'prefix.*' pattern
            String fname = fileToCheck.getName();
            for (String pattern: filePatterns) {
                // For example, ".log" deletes "run.log", "cache.*" keeps "cache." as a prefix and
                // deletes "cache.01", and ".*" deletes every file.
                if (
                        fname.endsWith(pattern) ||
                                pattern.equals(".*") ||
                                (pattern.endsWith(".*") && pattern.length() > 2 && fname.startsWith(pattern.substring(0, pattern.length() - 1)))
                ) {
                    //noinspection ResultOfMethodCallIgnored
                    fileToCheck.delete();
                    break;
                }
            }
        }
        return false;
    }

    /**
     * 仅读取文本文件的第一行文字
     * @param file 文件
     * @return 文本文件的第一行文字
     */
    public static String readFirstLine(File file) {
        // A null file yields null, the same value as an empty file or a read error, so callers
        // cannot tell these cases apart.
        if (file == null) {
            return null;
        }
        try {
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            // readLine drops the line terminator and returns null for an empty file.
            String ls = br.readLine();
            br.close();
            return ls;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据文件读取文本
     * @return 文本文件的内容
     */
    public static String readTextFile(File file) {
        if (file == null) {
            return null;
        }
        try {
            FileReader fr = new FileReader(file);
            // FileReader decodes with the platform default charset, and readText closes it.
            return readText(fr);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据文件路径读取文本
     * @param filePath 文件路径
     * @return 文本文件的内容
     */
    public static String readTextFile(String filePath) {
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        return readTextFile(file);
    }

    /**
     * 根据Reader读取文本
     * @return 文本内容
     */
    public static String readText(Reader reader) {
        // Reads every line and appends "\n" after each, so "\r\n" endings become "\n", a final
        // newline is always added, and an empty input gives "".
        if (reader == null) {
            return null;
        }
        try {
            BufferedReader br = new BufferedReader(reader);
            String line;
            StringBuilder responseStrings = new StringBuilder();
            while ((line = br.readLine()) != null) {
                responseStrings.append(line).append("\n");
            }
            br.close();
            return responseStrings.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据InputStream读取文本
     * @return 文本内容
     */
    public static String readText(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        // The reader wraps the stream with the default charset, and closing it in readText also
        // closes inputStream.
        return readText(new InputStreamReader(inputStream));
    }

    /**
     * Writes the bitmap as a JPEG at quality 95, returning the compress result, or false when the
     * file cannot be opened or compression throws.
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return false;
        }

        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(new File(fileName));
        } catch (FileNotFoundException e) {
            return false;
        }

        boolean ret;
        try {
            ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                fOut.close();
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * Replaces the file's contents with data and reports any I/O error as false.
     */
    public static boolean writeBytes(byte[] data, String fname) {
        try {
            File fd = new File(fname);
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(fd));
            stream.write(data);
            stream.flush();
            stream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null path fails, but null text is logged and written as an empty file so the target is
     * still created or truncated.
     */
    public static boolean writeText(String strings, String fname) {
        if (fname == null) {
            Log.e("appcore", "saveTextToFile 文件路径为空");
            return false;
        }
        if (strings == null) {
            Log.e("appcore", "saveTextToFile 文本内容为空");
            strings = "";
        }
        try {
            File fd = new File(fname);
            BufferedWriter writer = new BufferedWriter(new FileWriter(fd));
            writer.write(strings);
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Broadcasts a media-scanner request carrying a file URI for soundFile, so the system media
     * index can pick up a new or changed file.
     */
    public static void notifyMediaScanner(Context context, String soundFile) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(soundFile)));
        context.sendBroadcast(scanIntent);
    }

    /**
     * 读取字节
     * @return 读取到的字节，如果读取失败则未定义，因此需要调用者捕获异常
     * @throws IOException 读取失败捕获异常
     */
    public static byte[] readBytes(String fileName) throws IOException {
        FileChannel fc = null;
        try {
            // The file is mapped read-only over its full current size and loaded into memory
            // before copying.
            fc = new RandomAccessFile(fileName, "r").getChannel();
            MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size()).load();
            // The array is sized from the channel, and only the mapped bytes still remaining are
            // copied, so an empty file gives a zero-length array.
            byte[] result = new byte[(int) fc.size()];
            if (byteBuffer.remaining() > 0) {
                byteBuffer.get(result, 0, byteBuffer.remaining());
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建文件或更改修改日期
     * @param file 文件
     */
    public static void touchFile(File file) {
        // The timestamp is taken before creating the file, and it is applied whether or not
        // creation succeeded.
        long currentTime = System.currentTimeMillis();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        file.setLastModified(currentTime);
    }
}
