package com.navercorp.pinpoint.common.arms.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes lines to a file. When the next line would make the file larger than maxFileSize, the file
 * becomes fileName.1, fileName.1 becomes fileName.2 and so on up to maxBackupIndex; the oldest is
 * dropped.
 */
public class RollingFileAppender extends Appender {

	private final File file;
	private final long maxFileSize;
	private int maxBackupIndex = 1;
	private OutputStream out;
	private long size;

	/**
	 * @param append true keeps what the file already holds, false starts it empty
	 */
	public RollingFileAppender(String fileName, long maxFileSize, boolean append) {
		this.file = new File(fileName);
		this.maxFileSize = maxFileSize;
		open(append);
	}

	public void setMaxBackupIndex(int maxBackupIndex) {
		this.maxBackupIndex = maxBackupIndex;
	}

	@Override
	public synchronized void append(String log) {
		byte[] bytes = (log + "\n").getBytes(StandardCharsets.UTF_8);
		if (size > 0 && size + bytes.length > maxFileSize) {
			rollOver();
		}
		if (out == null) {
			return;
		}
		try {
			out.write(bytes);
			out.flush();
			size += bytes.length;
		} catch (IOException e) {
			ArmsLoggerDispatch.selfLog("[ERROR] fail to write " + file, e);
		}
	}

	@Override
	public synchronized void reload() {
		if (!file.exists()) {
			close();
			open(true);
		}
	}

	private void rollOver() {
		close();
		if (maxBackupIndex > 0) {
			new File(file.getPath() + "." + maxBackupIndex).delete();
			for (int i = maxBackupIndex - 1; i >= 1; i--) {
				File backup = new File(file.getPath() + "." + i);
				if (backup.exists()) {
					backup.renameTo(new File(file.getPath() + "." + (i + 1)));
				}
			}
			file.renameTo(new File(file.getPath() + ".1"));
		}
		open(false);
	}

	private void open(boolean append) {
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			out = new FileOutputStream(file, append);
			size = append ? file.length() : 0;
		} catch (IOException e) {
			out = null;
			ArmsLoggerDispatch.selfLog("[ERROR] fail to open " + file, e);
		}
	}

	private void close() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ignore) {
				// the stream is dropped either way
			}
			out = null;
		}
	}

	@Override
	public String toString() {
		return "RollingFileAppender(" + file + ")";
	}
}
