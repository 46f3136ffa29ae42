package com.sap.ui5.resource.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A connection to a "jar:" URL that reports the entry's last-modified time and length and streams
 * its content. The jar file is open only while the content is read.
 */
public class LocalJarURLConnection extends JarURLConnection {

	private long lastModified;
	/**
	 * Both are set only by connect() and stay 0 until it has run.
	 */
	private long length;

	public LocalJarURLConnection(URL url) throws IOException {
		super(url);
	}

	/**
	 * A new jar file each time, closed by the caller; it may be replaced while the server runs.
	 */
	@Override
	public JarFile getJarFile() throws IOException {
		try {
			// A new JarFile on every call, so the jar must not be kept open.
			return new JarFile(new File(getJarFileURL().toURI()));
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	private JarEntry getEntry(JarFile jar) throws IOException {
		JarEntry entry = jar.getJarEntry(getEntryName());
		if (entry == null) {
			throw new FileNotFoundException("JAR entry " + getEntryName() + " not found in " + jar.getName());
		}
		return entry;
	}

	@Override
	public void connect() throws IOException {
		// The jar is closed right after the metadata is read, so nothing stays open between
		// connect() and getInputStream().
		JarFile jar = getJarFile();
		try {
			JarEntry entry = getEntry(jar);
			lastModified = entry.getTime();
			length = entry.getSize();
		} finally {
			jar.close();
		}
		// Set only after the entry is found; a missing entry throws FileNotFoundException and
		// leaves it false.
		connected = true;
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public int getContentLength() {
		// getSize() is -1 when the jar does not record a size, and that -1 is passed on.
		return (int) length;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		final JarFile jar = getJarFile();
		try {
			// Closing the returned stream also closes the jar, so the caller must close it.
			return new FilterInputStream(jar.getInputStream(getEntry(jar))) {
				@Override
				public void close() throws IOException {
					super.close();
					jar.close();
				}
			};
		} catch (IOException e) {
			// No stream was handed out to close the jar, so it is closed here.
			jar.close();
			throw e;
		}
	}
}
