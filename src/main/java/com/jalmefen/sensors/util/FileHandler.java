package com.jalmefen.sensors.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * File helpers for pictures and copies.
 */
public class FileHandler {
	/** copy mode: when the target exists, the copy gets the name with _1, _2, ... before its extension */
	public static final int IF_EXISTS_APPEND_NUMBER_TO_NAME = 1;

	public static boolean isAPictureFile(String fileName) {
		String name = fileName.toLowerCase(Locale.ENGLISH);
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif");
	}

	/** copies the file, replacing the target */
	public static void copyFile(String sourcePath, String targetPath) {
		try {
			Files.copy(new File(sourcePath).toPath(), new File(targetPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("ERROR: CAN NOT COPY [" + sourcePath + "] TO [" + targetPath + "]", e);
		}
	}

	public static void copyFile(String sourcePath, String targetPath, int mode) throws IOException {
		File target = new File(targetPath);
		if (mode == IF_EXISTS_APPEND_NUMBER_TO_NAME) {
			String name = target.getName();
			int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
			for (int i = 1; target.exists(); i++) {
				target = new File(target.getParentFile(), name.substring(0, dot) + "_" + i + name.substring(dot));
			}
		}
		Files.copy(new File(sourcePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * writes the file in one step (a hidden temporary file moved into place), so no reader ever
	 * sees half of it
	 */
	public static void writeFile(String path, String content) {
		File target = new File(path);
		File temp = new File(target.getParentFile(), "." + target.getName() + ".tmp");
		try {
			target.getParentFile().mkdirs();
			Files.write(temp.toPath(), content.getBytes(StandardCharsets.UTF_8));
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException("ERROR: CAN NOT WRITE [" + path + "]", e);
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
