package com.sap.ui5.shared.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Provides some stream/writer/reader related utility methods
 *
 */
public class IOUtils {

	/** The system's default line separator string. */
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/** A constant for the US-ASCII encoding. */
	public static final String US_ASCII = "US-ASCII";

	/** A constant for the ISO-8859-1 encoding. */
	public static final String ISO_8859_1 = "ISO-8859-1";

	/** A constant for the UTF-8 encoding. */
	public static final String UTF8 = "UTF-8";

	/** The buffer size used for almost any read/write in this library. */
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 16;

	/**
	 * Computes a file's path within a folder target, based on a prefix to
	 * remove from the full file path.
	 * 
	 * @param prefix
	 *            the prefix to be removed from the path; if <code>null</code>
	 *            or empty, nothing is removed. A missing trailing '/' is
	 *            added.
	 * @param path
	 *            the path
	 * @return the path without the given <code>prefix</code>.
	 * @throws IllegalArgumentException
	 *             if the file path doesn't start with the given prefix.
	 */
	public static String getPathWithoutPrefix(String prefix, String path) {
		// A null or empty prefix returns the path unchanged, so a null path passes through only in
		// that case; otherwise a null path throws NullPointerException at startsWith.
		if (prefix != null && !prefix.isEmpty()) {
			// Appending '/' makes the match cover whole folder names: prefix "a/b" matches
			// "a/b/c.js" but not "a/bc.js", and "a/b/c.js" becomes "c.js".
			if (!prefix.endsWith("/")) {
				prefix = prefix + "/";
			}

			if (!path.startsWith(prefix)) {
				throw new IllegalArgumentException(
						"Path doesn't start with configured prefix: " + path
								+ ", " + prefix);
			}
			// The result keeps no leading '/', so it resolves relative to the target folder in
			// makeFile.
			path = path.substring(prefix.length());
		}

		return path;
	}

	/**
	 * Computes a file's path within a folder target, based on a base folder and
	 * a prefix to remove from the full file path.
	 * 
	 * @param targetFolder
	 *            the base folder
	 * @param prefix
	 *            the prefix to be removed from the full path; if
	 *            <code>null</code> or empty, nothing is removed
	 * @param path
	 *            the path
	 * @return a File on the <code>targetFolder</code> with the given
	 *         <code>prefix</code> removed from its path.
	 * @throws IllegalArgumentException
	 *             if the file path doesn't start with the given <code>prefix</code>
	 */
	public static File makeFile(File targetFolder, String prefix, String path) {
		return new File(targetFolder, getPathWithoutPrefix(prefix, path));
	}

	/**
	 * Opens and returns a Writer for a file target with a specified encoding.
	 * Missing parent folders are created.
	 * 
	 * @param target
	 *            the file to write to
	 * @param append
	 *            if <code>true</code>, data is appended to the end, if
	 *            <code>false</code>, a new file is started
	 * @param encoding
	 *            the desired encoding
	 * @param bufferSize
	 *            buffer size as described for
	 *            {@link #createStreamWriter(OutputStream, String, int)}
	 * @return the stream Writer
	 * @throws IOException
	 */
	public static Writer createFileWriter(File target, boolean append,
			String encoding, int bufferSize) throws IOException {
		// mkdirs failures are not checked here; the FileOutputStream below then fails with the
		// IOException if the folder is still missing.
		if (target.getParentFile() != null
				&& !target.getParentFile().exists()) {
			target.getParentFile().mkdirs();
		}
		// The stream is opened before the encoding is checked, so it must be closed when
		// createStreamWriter throws for an unsupported encoding.
		OutputStream os = new FileOutputStream(target, append);
		try {
			return createStreamWriter(os, encoding, bufferSize);
		} catch (IOException e) {
			// Closing here keeps the file handle from leaking; the original exception is rethrown,
			// not any from close.
			closeSilently(os);
			throw e;
		}
	}

	/**
	 * Opens a <code>Writer</code> for the given OutputStream and encoding.
	 * <p>
	 * <b>Note:</b> Closing the returned writer does also close the given stream
	 * <code>os</code>.
	 * </p>
	 * 
	 * @param os
	 *            an output stream, e.g. from a socket connection
	 * @param encoding
	 *            a character encoding, e.g. "UTF-8" or "ISO-8859-1"
	 * @param bufferSize
	 *            a bufferSize <code>>0</code> means that a BufferedWriter is
	 *            returned, <code>0</code> means a BufferedWriter with default
	 *            size, instead of if <code>&lt;0</code> no buffering occurs (at
	 *            this level; the underlying JVM might buffer anyway).
	 * @return a <code>Writer</code> for the given stream end encoding
	 * @throws IOException
	 */
	public static Writer createStreamWriter(OutputStream os, String encoding,
			int bufferSize) throws IOException {
		// An unknown encoding name throws UnsupportedEncodingException before any buffering
		// wrapper is built.
		Writer w = new OutputStreamWriter(os, encoding);
		if (bufferSize < 0)
			return w;
		else if (bufferSize == 0)
			return new BufferedWriter(w);
		else
			return new BufferedWriter(w, bufferSize);
	}

	/**
	 * Opens a <code>Reader</code> for the given file and encoding.
	 * <p>
	 * <b>Note:</b> Closing the returned reader does also close the underlying
	 * file stream.
	 * </p>
	 * 
	 * @param source
	 *            a File
	 * @param encoding
	 *            a character encoding, e.g. "UTF-8" or "ISO-8859-1"
	 * @param bufferSize
	 *            a bufferSize <code>>0</code> means that a BufferedReader is
	 *            returned, <code>0</code> means a BufferedReader with default
	 *            size, instead of if <code>&lt;0</code> no buffering occurs (at
	 *            this level; the underlying JVM might buffer anyway).
	 * @return a <code>Reader</code> for the given file with the requested
	 *         encoding
	 * @throws IOException
	 */
	public static Reader createFileReader(File source, String encoding,
			int bufferSize) throws IOException {
		// Same ownership rule as createFileWriter: the reader owns the stream on success, this
		// method closes it on failure.
		InputStream is = new FileInputStream(source);
		try {
			return createStreamReader(is, encoding, bufferSize);
		} catch (IOException e) {
			closeSilently(is);
			throw e;
		}
	}

	/**
	 * Opens a <code>Reader</code> for the given InputStream and encoding.
	 * <p>
	 * <b>Note:</b> Closing the returned reader does also close the given stream
	 * <code>is</code>.
	 * </p>
	 * 
	 * @param is
	 *            an input stream, e.g. from a socket connection
	 * @param encoding
	 *            a character encoding, e.g. "UTF-8" or "ISO-8859-1"
	 * @param bufferSize
	 *            a bufferSize <code>>0</code> means that a BufferedReader is
	 *            returned, <code>0</code> means a BufferedReader with default
	 *            size, instead of if <code>&lt;0</code> no buffering occurs (at
	 *            this level; the underlying JVM might buffer anyway).
	 * @return a <code>Reader</code> for the given stream end encoding
	 * @throws IOException
	 */
	public static Reader createStreamReader(InputStream is, String encoding,
			int bufferSize) throws IOException {
		Reader r = new InputStreamReader(is, encoding);
		if (bufferSize < 0)
			return r;
		else if (bufferSize == 0)
			return new BufferedReader(r);
		else
			return new BufferedReader(r, bufferSize);
	}

	/**
	 * Create a <code>Reader</code> for a CharSequence. A CharSequence created
	 * via <code>IOUtils.read</code> is read directly from its internal array
	 * without a copy.
	 * 
	 * @param csq
	 *            chars to read from
	 * @return a Reader returning the given CharSequence in order
	 */
	public static Reader createCharSequenceReader(CharSequence csq) {
		// A CharBuffer returned by read is wrapped directly over its array; any other sequence is
		// first copied into a String.
		if (csq instanceof CharBuffer)
			return ((CharBuffer) csq).createReader();
		else
			return new StringReader(csq.toString());
	}

	/**
	 * Copies all chars from the given Reader to the given Writer.
	 * 
	 * @param in
	 *            the reader
	 * @param out
	 *            the writer
	 * @return the number of chars copied
	 * @throws IOException
	 */
	public static long copy(Reader in, Writer out) throws IOException {
		return copy(in, out, new char[DEFAULT_BUFFER_SIZE]);
	}

	/**
	 * Copies all chars from the given Reader to the given Writer.
	 * 
	 * @param in
	 *            the reader
	 * @param out
	 *            the writer
	 * @param buffer
	 *            a shared (temporary) copy buffer
	 * @return the number of chars copied
	 * @throws IOException
	 */
	public static long copy(Reader in, Writer out, char[] buffer)
			throws IOException {
		long l = 0;
		int n;
		// Loops until read returns -1; a read of 0 chars still loops and writes nothing.
		while ((n = in.read(buffer)) > -1) {
			out.write(buffer, 0, n);
			// The count is a long so sources larger than Integer.MAX_VALUE chars are still
			// counted.
			l += n;
		}
		return l;
	}

	/**
	 * Copies all bytes from the given InputStream to the given OutputStream,
	 * then closes the InputStream.
	 * <p>
	 * <b>Note:</b> You might want to use {@link #copyNoClose(InputStream, OutputStream)}.
	 * </p>
	 * 
	 * @param is
	 *            the input stream
	 * @param os
	 *            the output stream
	 * @throws IOException
	 */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		try {
			copyNoClose(is, os);
		} finally {
			// The input stream is closed even when the copy throws; the output stream is never
			// closed here.
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Copies all bytes from the given InputStream to the given OutputStream.
	 * <p>
	 * <b>Note:</b> This method leaves the InputStream open.
	 * </p>
	 * 
	 * @param is
	 *            the input stream
	 * @param os
	 *            the output stream
	 * @throws IOException
	 */
	public static void copyNoClose(InputStream is, OutputStream os)
			throws IOException {
		ReadableByteChannel in = Channels.newChannel(is);
		WritableByteChannel out = Channels.newChannel(os);
		int totalWritten;
		ByteBuffer buf = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
		int size, thisRead;
		// thisRead is the number of bytes placed in the buffer by the last read; -1 ends the copy.
		for (size = 0, thisRead = in.read(buf), totalWritten = 0; thisRead != -1; thisRead = in
				.read(buf)) {
			// rewind plus limit(thisRead) exposes exactly the bytes just read, from position 0,
			// for writing.
			buf.rewind();
			buf.limit(thisRead);
			// totalWritten is compared with size, the byte count before this chunk, so the
			// do-while body always runs at least once per chunk.
			do {
				totalWritten += out.write(buf);
			} while (totalWritten < size);
			// clear resets position and limit so the next read fills the whole buffer again.
			buf.clear();
			size += thisRead;
		}
	}
	
	/**
	 * CharArrayWriter that exposes its internal array as a CharSequence, so read results need no
	 * copy into a String.
	 */
	private static class CharBuffer extends CharArrayWriter implements
			CharSequence {

		CharBuffer(int length) {
			super(length);
		}

		@Override
		public char charAt(int index) {
			// Only indexes below count are valid; chars beyond count in buf are unused capacity.
			if (index < 0 || index >= this.count)
				throw new StringIndexOutOfBoundsException(index);
			return buf[index];
		}

		@Override
		public int length() {
			return count;
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			if (start < 0) {
				throw new StringIndexOutOfBoundsException(start);
			}

			if (end > count) {
				throw new StringIndexOutOfBoundsException(end);
			}

			if (start > end) {
				throw new StringIndexOutOfBoundsException(end - start);
			}
			// Substrings are copied into a new String, so later writes to this buffer do not
			// change them.
			return new String(buf, start, end - start);
		}

		Reader createReader() {
			// The reader shares buf; writes after this call that grow the buffer replace buf and
			// are not seen by the reader.
			return new CharArrayReader(buf, 0, length());
		}
	}

	/**
	 * Reads the entire contents of the given file as UTF-8 into a
	 * <code>CharSequence</code>.
	 * 
	 * @param file
	 *            the file
	 * @return the contents as UTF-8 string
	 * @throws IOException
	 *             if anything goes wrong on reading
	 */
	public static CharSequence readFileUTF8(File file) throws IOException {
		return readFile(file, UTF8);
	}

	/**
	 * Reads the entire contents of the given file to a <code>CharSequence</code>
	 * using the given encoding.
	 * 
	 * @param file
	 *            the file
	 * @param encoding
	 *            the encoding to use for reading the file
	 * @return the contents as string/CharSequence
	 * @throws IOException
	 *             if anything goes wrong on reading
	 */
	public static CharSequence readFile(File file, String encoding)
			throws IOException {
		Reader in = createFileReader(file, encoding, -1);
		// The file length in bytes is only an initial capacity hint; a cast from a length above
		// Integer.MAX_VALUE gives a wrong value.
		return read(in, (int) file.length(), true);
	}

	/**
	 * Reads the entire contents of the given stream to a <code>CharSequence</code>
	 * using the UTF-8 encoding.
	 * 
	 * @param stream
	 *            the stream to read
	 * @param close
	 *            whether to close the stream afterwards
	 * @return the contents as UTF-8 string
	 * @throws IOException
	 *             if anything goes wrong on reading
	 */
	public static CharSequence readStreamUTF8(InputStream stream, boolean close)
			throws IOException {
		return readStream(stream, UTF8, close);
	}

	/**
	 * Reads the entire contents of the given stream to a <code>CharSequence</code>
	 * using the given encoding.
	 * 
	 * @param stream
	 *            the stream to read
	 * @param encoding
	 *            the encoding to use for reading the stream
	 * @param close
	 *            whether to close the stream afterwards
	 * @return the contents as string/CharSequence
	 * @throws IOException
	 *             if anything goes wrong on reading
	 */
	public static CharSequence readStream(InputStream stream, String encoding,
			boolean close) throws IOException {
		CharSequence seq = readStream(stream, encoding);
		if (close) {
			// The stream is closed only after a successful read; if reading throws, it stays open
			// even with close set.
			stream.close();
		}
		return seq;
	}

	/**
	 * Reads the entire contents of the given stream to a <code>CharSequence</code>
	 * using the given encoding. The stream is not closed.
	 * 
	 * @param stream
	 *            the stream to read
	 * @param encoding
	 *            the encoding to use for reading the stream
	 * @return the contents as CharSequence
	 * @throws IOException
	 *             if anything goes wrong on reading
	 * @see #readFileUTF8(File)
	 * @see #readFile(File, String)
	 * @see #readStreamUTF8(InputStream, boolean)
	 * @see #readStream(InputStream, String, boolean)
	 */
	public static CharSequence readStream(InputStream stream, String encoding)
			throws IOException {
		Reader in = createStreamReader(stream, encoding, -1);
		// No length is known for a stream, so capacity starts at 64 buffers, i.e. 64 * 16384 =
		// 1048576 chars.
		return read(in, 64 * DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Reads all chars from the reader into a CharSequence; closes the reader only when close is
	 * true and reading succeeded.
	 */
	public static CharSequence read(Reader reader, int initialSize, boolean close)
			throws IOException {
		CharSequence seq;
		try {
			seq = read(reader, initialSize);
		} catch (IOException e) {
			// a reader that is to be closed is closed on failure too, before rethrowing
			if(close) {
				closeSilently(reader);
			}
			throw e;
		}
		if(close) {
			reader.close();
		}
		return seq;
	}
	
	/**
	 * initialSize must not be negative, or the CharArrayWriter constructor throws
	 * IllegalArgumentException.
	 */
	public static CharSequence read(Reader reader, int initialSize)
			throws IOException {
		CharBuffer out = new CharBuffer(initialSize);
		copy(reader, out, new char[DEFAULT_BUFFER_SIZE]);
		return out;
	}

	public static void writeFileUTF8(File file, CharSequence str)
			throws IOException {
		writeFile(file, str, UTF8);
	}

	public static void writeFile(File file, CharSequence str, String encoding)
			throws IOException {
		// The file is truncated, not appended, and missing parent folders are created.
		Writer out = createFileWriter(file, false, encoding, -1);
		try {
			out.write(str.toString());
			// close flushes the encoder, so write errors that only show on flush are still caught
			// and rethrown.
			out.close();
		} catch (IOException e) {
			// On failure the writer is closed quietly so the file handle is released before
			// rethrowing.
			closeSilently(out);
			throw e;
		}
	}

	/**
	 * Does nothing. Marks a resource that is owned elsewhere and intentionally
	 * not closed here.
	 * 
	 * @param closeable
	 *            Any object that implements {@link Closeable}
	 */
	public static void doNotClose(Closeable closeable) {
	}

	/**
	 * Closes, ignoring possible exceptions. Does not close when
	 * <code>closeable</code> is <code>null</code>.
	 * 
	 * @param closeable
	 *            the <code>Closeable</code> to close.
	 */
	public static void closeSilently(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignore) {
			// do nothing
		}
	}
}
