/*
 * Wraps a file: URL as a File, so callers can list folders and read the file's time, length and
 * content straight from disk.
 */
package com.sap.ui5.resource.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a "file:" URL that reports the file's last-modified time and length and streams
 * its content.
 */
public class LocalFileURLConnection extends URLConnection {

	private final File file;

	public LocalFileURLConnection(URL url) throws IOException {
		super(url);
		try {
			this.file = new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	public File getLocalFile() {
		return file;
	}

	@Override
	public void connect() throws IOException {
		// Nothing is opened here; the length, the time and each new stream are taken from the file
		// at the moment they are asked for.
		connected = true;
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}

	@Override
	public int getContentLength() {
		return (int) file.length();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
