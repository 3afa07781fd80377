/*
 * Builds a download's temp path: the final path plus ".TMP", taking fileName as a full path if it
 * starts with filePath and joining them otherwise; one helper opens it read-write, the other
 * returns a File.
 */
package com.solvanex.patient.utils.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class DownloadUtil {

	public static RandomAccessFile getDownloadTempFile(String filePath, String fileName)
			throws FileNotFoundException {

		return (fileName.startsWith(filePath)
			? new RandomAccessFile(fileName + ".TMP", "rw")
			: new RandomAccessFile(filePath + File.separator + fileName + ".TMP", "rw"));
	}

	/**
	 * 获取临时文件
	 */
	public static File getTempFile(String filePath, String fileName) {
		return (fileName.startsWith(filePath)
			? new File(fileName + ".TMP")
			: new File(filePath + File.separator + fileName + ".TMP"));
	}
}
