/*
 * Extracts a ZIP stream into a directory. unzip walks the entries in order and resolves each
 * against the output directory. It throws SecurityException for any entry whose canonical path
 * falls outside that directory. It creates directories, or copies file bytes in 1024-byte chunks.
 * Each entry is closed, and finally the ZIP stream is closed, which also closes the caller's input
 * stream.
 */
package com.belrobex.dixim.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zip {
	/**
	 * Zip形式の入力ストリームを展開、出力ディレクトに格納する
	 * 
	 * @param inputStream
	 * @param outputDir
	 * @throws IOException
	 */
	public static void unzip(InputStream inputStream, String outputDir) throws IOException {
		final int BUFFER = 1024;
		final ZipInputStream stream = new ZipInputStream(inputStream);
		final File outputDirFile = new File(outputDir);
		FileOutputStream outputStream = null;
		byte data[] = new byte[BUFFER];
		ZipEntry entry = null;
		int size;

		try {
			while((entry = stream.getNextEntry()) != null) {
				try {
					final File entryFile = new File(outputDirFile, entry.getName());
					// Reject entries that resolve outside the output directory
					final String outputDirPath = outputDirFile.getCanonicalPath();
					// The separator is appended so that a sibling such as /data/out2 fails the
					// prefix test for /data/out, while /data/out/a.txt passes.
					final String outputDirPrefix = outputDirPath.endsWith(File.separator) ? outputDirPath : outputDirPath + File.separator;
					final String entryPath = entryFile.getCanonicalPath();
					if(!entryPath.equals(outputDirPath) && !entryPath.startsWith(outputDirPrefix)) {
						throw new SecurityException();
					}
					if(entry.isDirectory() == true) {
						// These paths use the entry file that was checked above, so
						// outputDir need not end with a separator.
						entryFile.mkdir();
					} else {
						try {
							File temp = entryFile;
							// Parent directories are created here because a file entry can come
							// without entries for its directories.
							if(!temp.getParentFile().exists()) {
								temp.getParentFile().mkdirs();
							}
							outputStream = new FileOutputStream(temp);
							// read returns -1 at the end of the current entry, not at the end of
							// the whole archive.
							while((size = stream.read(data)) != -1){
								outputStream.write(data, 0, size);
							}
							outputStream.flush();
						} catch(IOException e) {
							e.printStackTrace();
							throw e;
						} finally {
							if ( outputStream!=null ){
								outputStream.close();
							}
						}
					}
				} finally {
					// This runs even when an entry is rejected or fails, before the exception
					// moves on to the outer finally.
					stream.closeEntry();
				}
			}
		} finally {
			stream.close();
		}
	}
}
