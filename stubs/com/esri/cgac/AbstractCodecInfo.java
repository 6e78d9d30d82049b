// Stands in for the host application's com.esri.cgac.AbstractCodecInfo.
package com.esri.cgac;

/** A codec of the geometry engine: its id, the content it handles and its file extensions. */
public abstract class AbstractCodecInfo {
	public enum ContentType {
		CT_GEOMETRY
	}

	private final String id;
	private final ContentType contentType;
	private final String[] extensions;

	protected AbstractCodecInfo(String id, ContentType contentType, String... extensions) {
		this.id = id;
		this.contentType = contentType;
		this.extensions = extensions;
	}

	public String getID() {
		return id;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public String[] getFileExtensions() {
		return extensions.clone();
	}
}
