/*
 * Maps numeric file types to filename suffixes, prepares and appends to data files, and reads ECG
 * files stored as 6-byte sample chunks with a lead-off flag byte interleaved. One read method
 * collects all samples into a list and fills the static isLeadOffs list, which getLeadOff returns
 * afterward; the other streams samples to an IBLEWatcher, optionally through RTECG filtering and
 * diagnosis. Both loops check the shared static isRead flag, so stopRead from another thread ends
 * whichever read is running.
 */
package com.cynenix.micms.utils;

import com.cynenix.micms.connection.process.DataProgress;
import com.cynenix.micms.interfaces.IBLEWatcher;
import com.cynenix.mirhythm.algthm.RTECG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
	/**
	 * 读取心电文件时，每个采样点对应的导联脱落状态
	 */
	public static List<Boolean> isLeadOffs;
	/**
	 * Set true when a read starts; cleared at its end or by stopRead.
	 */
	private static boolean isRead = false;

	/**
	 * 根据文件类型返回文件名后缀
	 */
	public static String getFileNameSuf(int type) {
		String fileNameSuf = "";
		// Types other than 4008, 4009 and 4007 return an empty suffix.
		switch (type) {
			case 4008:
				fileNameSuf = ConstValue.SP_ECG_FILENAME;
				break;

			case 4009:
				fileNameSuf = ConstValue.SP_STEP_COUNTER_FILENAME;
				break;
			case 4007:
				fileNameSuf = ConstValue.SP_INF_FILENAME;
				break;
			default:
				break;
		}
		return fileNameSuf;
	}

	/**
	 * 创建目录；文件已存在时删除，否则新建
	 */
	public static void createFile(String dir, String fileName) throws IOException {
		File file = new File(dir);
		File sdFile = new File(dir, fileName);
		if (!file.isDirectory()) {
			file.mkdirs();
		}

		// An existing file is deleted and not recreated here; the append stream in writeFile
		// creates it again on the first write.
		if (sdFile.exists()) {
			sdFile.delete();
		} else {
			sdFile.createNewFile();
		}
	}

	/**
	 * 以追加方式写入文件
	 */
	public static void writeFile(byte[] cmdData, String dir, String fileName) throws IOException {
		FileOutputStream outputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			File file = new File(dir, fileName);
			// Append mode, so successive calls extend the file instead of replacing it.
			outputStream = new FileOutputStream(file, true);
			bufferedOutputStream = new BufferedOutputStream(outputStream);
			bufferedOutputStream.write(cmdData);
		} catch (IOException e) {
			// Open and write errors are printed and not rethrown; only flush or close errors reach
			// the caller.
			e.printStackTrace();
		} finally {
			if (bufferedOutputStream != null) {
				bufferedOutputStream.flush();
				bufferedOutputStream.close();
				outputStream.close();
			}
		}
	}

	public static List<Short> readECGData(String filePath) {
		List<Short> oriecgDatas = new ArrayList<>();
		// Replaced on every call, so getLeadOff reflects only the latest read.
		isLeadOffs = new ArrayList<>();
		byte[] _src = new byte[6];
		try (FileInputStream fin = new FileInputStream(filePath)) {
			int _read;
			isRead = true;
			// Stops at end of file, after 11059200 samples, or once stopRead clears isRead.
			while (((_read = fin.read(_src)) != -1) && oriecgDatas.size() < 11059200
						&& isRead) {
				if (_read >= 6) {
					oriecgDatas.addAll(DataProgress.toECGWaveDatas(_src));
					// A flag byte follows each time the running sample count reaches a multiple of
					// 8; non-zero means lead off and is recorded for 8 samples.
					if (oriecgDatas.size() % 8 == 0) {
						int isLeadOffByte = fin.read();
						if (isLeadOffByte != -1) {
							boolean isLeadOff = isLeadOffByte != 0;
							for (int i = 0; i < 8; i++) {
								isLeadOffs.add(isLeadOff);
							}
						}
					}
				} else {
					// Short final chunk counts 1.5 bytes per sample: 3 bytes give 2 zero samples
					// marked attached, then reading ends.
					int srcLen = (int) ((double) _read / 1.5);
					for (int i = 0; i < srcLen; i++) {
						oriecgDatas.add((short) 0);
						isLeadOffs.add(false);
					}
					break;
				}
				_src = new byte[6];
			}
			isRead = false;
		} catch (IOException e) {
			e.printStackTrace();
			System.gc();
			isRead = false;
			// I/O failure returns null, not an empty list.
			return null;
		}
		return oriecgDatas;
	}

	/**
	 *
	 * @param filePath
	 * @param watcher
	 * @param isShowRealTime 是否进行实时算法分析
	 * @return
	 */
	public static boolean readECGData(String filePath, IBLEWatcher watcher, boolean isShowRealTime) {
		if(isShowRealTime) {//实时算法分析
			// Analysis state is initialized before any sample is filtered.
			RTECG.initRTECGAnly(128, 2.656399965286255, (short) 1);
		}
		List<Short> oriecgDatas;
		oriecgDatas = new ArrayList<>();
		byte[] _src = new byte[6];
		try (FileInputStream fin = new FileInputStream(filePath)) {
			int _read;
			isRead = true;
			while (((_read = fin.read(_src)) != -1)
					&& isRead) {
				if (_read >= 6) {
					oriecgDatas.addAll(DataProgress.toECGWaveDatas(_src));
					// Buffered samples are delivered only after their flag byte is read, all with
					// that flag; the buffer is cleared either way.
					if (oriecgDatas.size() % 8 == 0) {
						int isLeadOffByte = fin.read();
						if (isLeadOffByte != -1) {
							boolean isLeadOff = isLeadOffByte != 0;
							short[] ecg = new short[1];
							short[] diag = new short[1];
							int size = oriecgDatas.size();
							for (int i = 0; i < size; i++) {
								ecg[0] = oriecgDatas.get(i);
								if(isShowRealTime) {//实时分析在这里进行算法运算
									// filter rewrites ecg[0] in place before diagnose; without
									// real-time analysis diag[0] stays 0.
									RTECG.filter(ecg, 1);
									RTECG.diagnose(ecg, isLeadOff, diag);
								}
								watcher.update(ecg[0], (short) -1, isLeadOff, diag[0]);
							}
						}
						oriecgDatas.clear();
					}
				} else {
					int srcLen = (int) ((double) _read / 1.5);
					// Leftover bytes plus undelivered buffered samples are reported as zero,
					// lead-off samples: 3 bytes and 4 buffered give 6 updates.
					for (int i = 0; i < srcLen + oriecgDatas.size(); i++) {
						watcher.update((short)0, (short)-1, true, 0);
					}
					oriecgDatas.clear();
					break;
				}
				_src = new byte[6];
			}
			isRead = false;
		} catch (IOException e) {
			e.printStackTrace();
			isRead = false;
			return false;
		}
		return true;
	}

	/**
	 * Null until the list-returning readECGData has run.
	 */
	public static List<Boolean> getLeadOff() {
		return isLeadOffs;
	}

	public synchronized static void stopRead() {
		isRead = false;
	}
}
