/*
 * Unchecked exception that can also carry a filename and a correlId, both set after construction
 * and appended to toString.
 */
package com.jalmefen.exceptions;

public class FileSystemInconsistentRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String filename;
	private String correlId;

	public FileSystemInconsistentRuntimeException(String message) {
		super(message);
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setCorrelId(String correlId) {
		this.correlId = correlId;
	}

	@Override
	public String toString() {
		// Unset fields print as null, e.g. " [folder=null, correlId=null]"; filename appears under
		// the label folder.
		return super.toString() + " [folder=" + filename + ", correlId=" + correlId + "]";
	}
}
