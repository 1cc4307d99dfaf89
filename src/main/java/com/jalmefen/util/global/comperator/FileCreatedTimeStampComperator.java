package com.jalmefen.util.global.comperator;

import java.io.File;
import java.util.Comparator;

/**
 * Youngest file first. The files compared are written once, so their last change is their
 * creation.
 */
public class FileCreatedTimeStampComperator implements Comparator<File> {
	@Override
	public int compare(File a, File b) {
		return Long.compare(b.lastModified(), a.lastModified());
	}
}
