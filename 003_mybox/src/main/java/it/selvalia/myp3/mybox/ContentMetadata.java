/*
 * Plain bean describing one stored item by file name, MIME type and length, as passed to put and
 * returned by getMetadata.
 */
package it.selvalia.myp3.mybox;

public class ContentMetadata {

	private String fileName;
	private String mimeType;
	/**
	 * Primitive, so an unset length reads as 0 rather than null.
	 */
	private long length;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

}
