package dornelix.gui;

import java.io.File;

/**
 * An attachment of a message being composed: the copy in the cache directory, the name it is
 * sent under and its MIME type (null when it follows from the name's extension).
 */
public class CacheFile {

	private File file = null;
	private String name = null;
	private String mimeType = null;

	public CacheFile(File file, String name, String mimeType) {
		this.file = file;
		this.name = name;
		this.mimeType = mimeType;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}
}
