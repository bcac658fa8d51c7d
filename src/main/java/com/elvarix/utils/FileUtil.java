/*
 * Manages the app's directory on external storage: a pics folder for JPEG images saved under
 * generated names, a temp folder for text data, and a once-a-day cleanup that deletes pic files no
 * database record refers to. The directory getters create missing folders on each call, and the
 * save methods go through generatePicFile, so callers need no setup order. I/O errors are printed
 * and turned into a null result or a no-op rather than thrown.
 */
package com.elvarix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvarix.config.Config;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.Meal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FileUtil {

	private static final String APP_DIR = ".SampleApp";
	private static final String MY_PIC_DIR = "pics";
	private static final String MY_TEMP_DIR = "temp";
	private static final String MY_PIC_SUFFIX = ".dat";

	public static File getAppDir() {
		File app_dir;
		File ext_storage_dir = Environment.getExternalStorageDirectory();
		if (ext_storage_dir == null) {
			Lg.e("没有外部存储！");
		}
		app_dir = new File(ext_storage_dir, APP_DIR);
		if (!app_dir.exists()) {
			app_dir.mkdirs();
		}
		return app_dir;
	}

	public static File getMyPicDir() {
		File app_dir = getAppDir();
		File my_pic_dir = null;

		if (app_dir == null) {
			my_pic_dir = null;
		} else {
			my_pic_dir = new File(app_dir, MY_PIC_DIR);
			if (!my_pic_dir.exists()) {
				my_pic_dir.mkdirs();
			}
		}
		return my_pic_dir;
	}

	public static File generatePicFile() {
		File my_pic_dir = getMyPicDir();
		File generated_pic_file;

		if (my_pic_dir == null) {
			generated_pic_file = null;
		} else {
			String file_name = generatePicFileName();
			generated_pic_file = new File(my_pic_dir, file_name);
		}
		return generated_pic_file;
	}

	private static String generatePicFileName() {
		//格式：PIC_yyyyMMdd_HHmmss_ffff.dat
		String style = "yyyyMMdd_HHmmss";
		SimpleDateFormat df = new SimpleDateFormat(style);
		String time = df.format(new Date());
		// Math.random() * 9000 + 1000 lies in [1000, 10000), so the suffix has four digits; names
		// repeat only when two calls share a second and draw the same number.
		int rnd = (int) (Math.random() * 9000 + 1000);
		String saved_file_name = "PIC_" + time + "_" + rnd + MY_PIC_SUFFIX;
		return saved_file_name;
	}

	public static File saveLowQualtyImageFile(Bitmap source_bitmap) {
		File target_file = generatePicFile();

		if (target_file == null) {
			target_file = null;
		} else {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(target_file);
				// JPEG data at quality 50 despite the .dat suffix; an IOException returns
				// null.
				source_bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				target_file = null;
			} finally {
				// Covers the path where compress or flush throws before close is reached; closing
				// a stream that is already closed has no further effect.
				closeQuietly(fos);
			}
		}
		return target_file;
	}

	public static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static File saveFullQualtyImageFile(Bitmap source_bitmap) {
		File target_file = generatePicFile();

		if (target_file == null) {
			target_file = null;
		} else {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(target_file);
				// Same as the low-quality save, but at JPEG quality 100.
				source_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				target_file = null;
			} finally {
				closeQuietly(fos);
			}
		}
		return target_file;
	}

	public static void copyFile(File src, File tar) {
	}

	public static void saveTempData(String file_name, String data) {
		File app_dir = getAppDir();
		if (app_dir == null) {
			return;
		}
		// Ends up at <app dir>/temp/<file_name>; writeFile creates the temp folder if needed and
		// replaces any earlier content, since FileWriter does not append.
		File file = new File(app_dir.getPath() + "/" + MY_TEMP_DIR, file_name);
		writeFile(file, data);
	}

	private static void writeFile(File f, String data) {
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		FileWriter fw = null;
		try {
			fw = new FileWriter(f);
			fw.write(data);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fw);
		}
	}
	
	public static void deleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				// Children are removed first so that the directory is empty when it is deleted
				// below.
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}

	/**
	 * Flattens a tree into picFiles depth first; a path that is not a directory is added itself.
	 */
	private static void getFileList(File path, List<File> picFiles) {
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					getFileList(files[i], picFiles);
				}
			}
		} else {
			picFiles.add(path);
		}
	}

	public static List<File> getAllPicFile() {
		List<File> files = new LinkedList<File>();
		File path = getMyPicDir();
		try {
			// A null pic folder makes getFileList throw, which is caught here, leaving the list
			// empty.
			getFileList(path, files);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}

	public static void removeUnusedFiles(Context con) {
		// Runs at most once per 24 hours (86,400,000 ms). The timestamp is stored before scanning,
		// so a scan that fails still waits a full day.
		if (System.currentTimeMillis() - Config.getDeleteUnusedFileTime() > 1000 * 60 * 60 * 24) {
			Config.setDeleteUnusedFileTime(System.currentTimeMillis());//设置时间。
		} else {
			return;
		}
		List<String> usedFileNames = new LinkedList<String>();
		try {
			List<CheckPicReport> checkPicReports = Config.getDatabaseHelper(con).getCheckPicReportDao().queryForAll();
			for (CheckPicReport checkPicReport : checkPicReports) {
				if (!TextUtils.isEmpty(checkPicReport.thumbPicFiles)) {
					// Check picture reports keep paths joined by '#', while lab reports and meals
					// below store them as JSON string arrays.
					String[] uris = checkPicReport.thumbPicFiles.split("#");
					if (uris != null && uris.length > 0) {
						for (String s : uris) {
							usedFileNames.add(s);
						}
					}
				}
			}
			List<LabReport> labReports = Config.getDatabaseHelper(con).getLabReportDao().queryForAll();
			for (LabReport labReport : labReports) {
				if (!TextUtils.isEmpty(labReport.localPicFiles)) {
					Gson gson = new Gson();
					List<String> ls = gson.fromJson(labReport.localPicFiles, new TypeToken<List<String>>() {
					}.getType());
					usedFileNames.addAll(ls);
				}
			}
			List<Meal> meals = Config.getDatabaseHelper(con).getMealDao().queryForAll();
			for (Meal meal : meals) {
				if (!TextUtils.isEmpty(meal.thumbPicFiles)) {
					Gson gson = new Gson();
					List<String> ls = gson.fromJson(meal.thumbPicFiles, new TypeToken<List<String>>() {
					}.getType());
					usedFileNames.addAll(ls);
				}
			}
			List<File> files = getAllPicFile();
			for(int i=0;i<files.size();i++){
				File file = files.get(i);
				// A file is kept only if its path string equals one of the stored strings exactly.
				if(!usedFileNames.contains(file.toString())){
					deleteFile(file);
				}
			}
		} catch (Exception e) {
			// Any query or parse error ends the cleanup and leaves the remaining files untouched.
			e.printStackTrace();
		}
	}
}
