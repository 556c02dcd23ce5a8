/*
 * Static file helpers with no shared state: copyFile streams one file through NIO channels,
 * deleteFile removes a file or a whole tree depth-first, and dirCopy walks a tree, passing each
 * regular file to copyFile at the same relative path under another root. These three return false
 * on failure instead of throwing. The two text methods use the platform default charset and let
 * IOException escape.
 */
package com.belrobex.dixim.android.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;

public class FileSystemUtil {

    /**
     * ファイルコピー(NIO使用)
     *
     * @param src コピー元ファイル
     * @param dst コピー先ファイル
     * @return コピーの成否
     */
    public static boolean copyFile(File src, File dst) {

        FileChannel fi = null;
        FileChannel fo = null;

        try {
            fi = new FileInputStream(src).getChannel();
            // Opening the target creates it, or truncates an existing file, before any byte moves.
            fo = new FileOutputStream(dst).getChannel();
            long size = fi.size();
            long pos = 0;
            while (pos < size) {
                // transferTo may move less than asked, so the loop resumes at pos. If 4 MB of a 10
                // MB file move first, the next call asks for the remaining 6 MB.
                long count = fi.transferTo(pos, size - pos, fo);
                if (count <= 0) {
                    // A non-positive count would loop forever, so it ends the copy as a failure.
                    return false;
                }
                pos += count;
            }
        } catch (IOException e) {
            // The error is printed and the copy reported as failed.
            e.printStackTrace();
            return false;
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                }
            }
            if (fo != null) {
                try {
                    // Content and metadata are forced to storage before close. Errors there are
                    // ignored, so the result reflects only the transfer.
                    fo.force(true);
                } catch (IOException e) {
                }
                try {
                    fo.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * ファイル削除
     *
     * @param file
     * @return 削除の成否
     */
    public static boolean deleteFile(File file) {
        // A missing path counts as already deleted, so repeat calls return true.
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            if (!file.delete()) {
                return false;
            }
        } else if (file.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory. A null
            // listing, as on an I/O error, is a failure.
            File[] files = file.listFiles();
            if (files == null) {
                return false;
            }
            for (int i = 0; i < files.length; i++) {
                if (!deleteFile(files[i])) {
                    // Deletion stops at the first failing child, and entries already removed stay
                    // deleted.
                    return false;
                }
            }
            if (!file.delete()) {
                return false;
            }
        }
        // A path that exists but is neither a regular file nor a directory is reported as deleted
        // without any delete call.
        return true;
    }

    /**
     * ディレクトリコピー
     *
     * @param src ベースディレクトリ
     * @param copyfrom 現在のディレクトリ
     * @param copyto コピー先ベースディレクトリ
     * @return 結果
     */
    public static boolean dirCopy(File src, File copyfrom, File copyto) {

        // ベースディレクトリ
        if ((src == null) || (copyfrom == null)) {
            return false;
        }

        File[] files = copyfrom.listFiles();
        if (files == null) {
            return false;
        }

        // パスの作成
        for (File file : files) {
            if (file.isDirectory()) {
                // The first failed copy, at any depth, makes the whole result false.
                if (!dirCopy(src, file, copyto)) {
                    return false;
                }
            } else {
                // src stays fixed through the recursion and marks the root whose path is cut off.
                // With src /a, file /a/b/c.txt and copyto /x, to is /b/c.txt and the target
                // becomes /x/b/c.txt.
                String targetDir = file.getAbsolutePath();
                String from = src.getAbsolutePath();

                String to = targetDir.substring(targetDir.indexOf(from)
                        + from.length());

                String topath = copyto.getAbsolutePath() + File.separator + to;

                File targetPath = new File(topath);
                // Only files trigger directory creation, so source directories with no files
                // beneath them are not reproduced.
                if (!targetPath.getParentFile().exists()) {
                    boolean ismake = targetPath.getParentFile().mkdirs();

                    // The empty file made here is overwritten by copyFile below. Failures here are
                    // only printed, and copyFile decides the result.
                    try {
                        if (ismake || targetPath.isDirectory()) {
                            targetPath.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // コピー
                if (!copyFile(file, targetPath)) {
                    return false;
                }
            }
        }
        return true;

    }


    /**
     * テキストファイル読み込み
     *
     * @param dir　ファイルディレクトリ
     * @param fileName ファイル名
     * @return 読み込み結果
     * @throws IOException
     */
    public static String readStringFromFile(File dir, String fileName) throws IOException {
        BufferedReader reader = null;
        Reader fileReader = null;
        // Characters are appended one by one, so an empty file yields an empty string.
        String content = "";
        try {
            fileReader = new FileReader(new File(dir, fileName));
            reader = new BufferedReader(fileReader);
            int c;
            while ((c = reader.read()) != -1) {
                content += Character.toString((char)c);
            }

        } finally {
            // Both closes are tried before a close failure is rethrown. If both fail, the
            // fileReader one wins, and it replaces any exception from reading.
            IOException exception = null;
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (exception != null) {
                throw exception;
            }
        }
        return content;
    }

    /**
     * テキストファイル書き込み
     *
     * @param dir　ファイルディレクトリ
     * @param fileName ファイル名
     * @param contents コンテンツ
     * @throws IOException
     */
    public static void writeStringToFile(File dir, String fileName, String contents)
            throws IOException {
        File file = new File(dir, fileName);
        // An existing file is left untouched and the call returns quietly, so contents are written
        // only to a new file.
        if (file.exists()) {
            return;
        }
        Writer writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(contents);
            writer.flush();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }


}
