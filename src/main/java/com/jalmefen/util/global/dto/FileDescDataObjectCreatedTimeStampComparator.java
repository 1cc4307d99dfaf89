/*
 * Sorts newest first: Long.compare with b before a reverses the order, so a file at 2000 comes
 * before one at 1000.
 */
package com.jalmefen.util.global.dto;

import java.util.Comparator;

/** newest file first */
public class FileDescDataObjectCreatedTimeStampComparator implements Comparator<FileDescDataObject> {
	@Override
	public int compare(FileDescDataObject a, FileDescDataObject b) {
		return Long.compare(b.getCreatedtimestamp(), a.getCreatedtimestamp());
	}
}
