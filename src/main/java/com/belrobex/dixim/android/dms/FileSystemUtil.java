/*
 * File helpers for the DMS: channel-based copy, recursive delete, reading the first line of a
 * file, and writing a string only when the target does not yet exist.
 */
package com.belrobex.dixim.android.dms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileSystemUtil {

	public static boolean copyFile(File src, File dst) {
		@SuppressWarnings("resource")
		FileChannel inChannel = null;
		FileChannel outChannel=null;
		// IO errors are printed, not thrown, and the copy is reported as failed. dst is created or
		// truncated before any data is copied.
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			// Copies the whole source in one transferTo call, starting at offset 0.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Each channel is closed in its own try so that a failure closing one still closes the
			// other. Close errors are ignored and do not change the true result.
			try {
				if (inChannel != null) {
					inChannel.close();
				}
			} catch (IOException e) {
			}
			try {
				if (outChannel != null) {
					// Forces the written data and metadata to storage before closing.
					outChannel.force(true);
					outChannel.close();
				}
			} catch (IOException e) {
			}
		}
		return true;
	}


	/**
	 * ファイルを削除する
	 * @param file 削除するファイル
	 * @return 削除できた、または存在しない場合true
	 */
	public static boolean deleteFile(File file) {
		// A missing file counts as deleted. A path that exists but is neither a file nor a
		// directory is left in place and still reports true.
		if(file.exists() == false) {
			return true;
		} else if(file.isFile()) {
			if(file.delete() == false) {
				return false;
			}
		} else if(file.isDirectory()) {
			File[] files = file.listFiles();
			// Children go first because a directory must be empty to delete. The first failure
			// stops the walk, leaving any remaining entries in place.
			for(int i=0; i<files.length; i++) {
				if(deleteFile(files[i])==false) {
					return false;
				}
			}
			if(file.delete() == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * ファイルから文字列を取得する
	 * @param parent ファイルの存在する親ディレクトリ
	 * @param filename 文字列の存在するファイル名
	 * @return 取得した文字列
	 * @throws IOException 	指定したパスファイルが存在しない場合など
	 */
	public static String readStringFromFile(File parent, String filename)
			throws IOException {
		FileReader fReader = null;
		BufferedReader bReader = null;
		String readStr = null;

		IOException e_result = null;
		try {
			fReader = new FileReader(new File(parent, filename));
			bReader = new BufferedReader(fReader);

			// Only the first line is read, without its line terminator. An empty file gives null.
			readStr = bReader.readLine();
		} finally {
			 if (bReader != null) {
                try {
                        bReader.close();
                } catch (IOException e) {
                        e_result = e;
                }
        	}
        	if (fReader != null) {
                try {
                        fReader.close();
                } catch (IOException e) {
                        e_result = e;
                }
        	}
        	// A close failure is rethrown after both readers are closed, and the later one wins.
        	// It also replaces any exception raised while reading.
        	if (e_result != null) {
            	throw e_result;
        	}

		}
		return readStr;
	}

	/**
	 * 指定したディレクトリにファイル名で文字列を書き込む。【注意】書き込み先のファイルが既に存在する場合は何もしない。存在しない場合には、ファイルは新規に作成される
	 * @param parent ファイルの存在する親ディレクトリ
	 * @param filename 文字列の存在するファイル名
	 * @param strToWrite ファイルに書き込む文字列
	 * @throws IOException 指定したパスファイルが存在しない場合など
	 */
	public static void writeStringToFile(File parent, String filename,
			String strToWrite) throws IOException {
		File file = new File(parent, filename);

		// An existing file is left untouched and no error is raised, so the content is written
		// only once.
		if (file.exists()) {
			return;
		}
		FileWriter fWriter = null;
		try {
			// FileWriter uses the platform default charset and creates the file, but not missing
			// parent directories.
			fWriter = new FileWriter(file);
			fWriter.write(strToWrite);
			fWriter.flush();
		} finally {
			if (fWriter != null) {
				fWriter.close();
			}
		}
		return;
	}
}
