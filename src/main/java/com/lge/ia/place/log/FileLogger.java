/*
 * Appends each log entry as one text line to a file in a fixed folder on external storage, and
 * creates the folder when it is missing. The file name is set once from the prefix, so all
 * instances with the same prefix write to the same file. Each call opens, writes and closes that
 * file.
 */
package com.lge.ia.place.log;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileLogger implements Logger {

	static private final String FOLDER = "PlaceManagerLog";

	private String filename;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");

	public FileLogger(String prefix) {
		// Fixed file name; every log goes to the same file for a prefix
		filename = String.format("%s_%s.log", prefix, "00");
	}

	@Override
	public synchronized void log(String tag, String description) {
		File root = new File(Environment.getExternalStorageDirectory(), FOLDER);
		if (!root.exists()) {
			root.mkdirs();
		}
		File logFile = new File(root, filename);
		// Append mode keeps earlier lines, and try-with-resources closes the writer even when the
		// write fails.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
			writer.write(String.format("[%s | %s] %s", dateFormat.format(Calendar.getInstance().getTime()), tag, description));
			writer.newLine();
			writer.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
