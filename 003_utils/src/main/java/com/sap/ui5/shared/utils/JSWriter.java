package com.sap.ui5.shared.utils;

import com.sap.ui5.shared.utils.modules.ModuleName;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A Writer that keeps track of the target line and column of the written text and records
 * source map information for text written with source positions.
 * 
 */
public class JSWriter extends Writer {

	/** The system's default line separator string. */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/** The underlying Writer that this class writes to. */
	protected final Writer out;
	
	/** The intended line separator. */
	protected final String newline;
	
	/** The number of chars written to the delegate. This takes also into account any newlines written. */
	protected long destChars = 0;

	/** Indicates whether the current line contains only whitespace so far. */
	protected boolean isNewLine = true;
	
	/** The (normalized) text of the last copyright/license statement */
	private String lastCopyrightOrLicense = "";
	
	/** Last char seen was a CR. We need this flag to check for \\r\\n within write(char[],int,int) and write(String,int,int). */
	private boolean lastWasCR = false;
	
	/** A comprehensive Pattern to detect license and / or copyright texts. */
	private static final Pattern COPYRIGHT_PATTERNS = Pattern.compile("copyright|\\(c\\)(?:[0-9]+|\\s+[0-9A-za-z])|released under|license|©", Pattern.CASE_INSENSITIVE);

	
	/** Checks whether the given text is likely a copyright statement or a license declaration. */
	public static boolean isCopyrightOrLicense(String text) {
		// find, not matches, so a match anywhere in the text counts; the match ignores case.
		return COPYRIGHT_PATTERNS.matcher(text).find();
	}
	
	/**
	 * Constructor that uses the platform default line separator.
	 */
	public JSWriter(Writer out) {
		this(out, LINE_SEPARATOR);
	}

	/**
	 * Constructor with a specified line separator to be used by this class.
	 */
	public JSWriter(Writer out, String linefeed) {
		// Only CR, LF or CRLF are accepted, since line and column tracking recognises just these.
		if (linefeed != null && linefeed.matches("\\r\\n|\\r|\\n")) {
			this.out = out;
			newline = linefeed;
		} else
			throw new IllegalArgumentException("linefeed must be one of CR,LF or CRLF");
	}


	@Override
	public void write(int c) throws IOException {
		out.write(c);
		// A CR alone does not yet start a new line; the next char decides whether it was part of
		// CRLF.
		if (c == '\r') {
			lastWasCR = true;
		} else if ( c =='\n') {
			startNewTargetLine();
			lastWasCR = false;
		} else {
			// A CR followed by a char other than LF is a line break of its own and is counted
			// before this char.
			if (lastWasCR) {
				// standalone \r
				startNewTargetLine();
			}
			currentTargetColumn++;
			lastWasCR = false;
		}
		destChars++;
		// Spaces and tabs leave isNewLine as it was, so trailing blanks after a newline still
		// count as a fresh line.
		if (c != ' ' && c != '\t')
			isNewLine = (c == '\r' || c == '\n');
	}


	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		out.write(cbuf, off, len);
		for(int i = off; i < off + len; i++) {
			char c = cbuf[i];
			if (c == '\r') {
				lastWasCR = true;
			} else if ( c == '\n') {
				startNewTargetLine();
				lastWasCR = false;
			} else {
				if (lastWasCR) {
					// standalone \r
					startNewTargetLine();
				}
				currentTargetColumn++;
				lastWasCR = false;
			}
		}
		
		// destChars counts raw chars passed on, including both chars of each CRLF.
		destChars += len;
		len += off;
		// Trailing spaces and tabs are skipped to find the last significant char; an all-blank
		// chunk leaves isNewLine unchanged.
		while(len > off && (cbuf[len-1] == ' ' || cbuf[len-1] == '\t'))
			len--;
		if (len > off)
			isNewLine = (cbuf[len-1] == '\r' || cbuf[len-1] == '\n');
	}

	
	@Override
	public void write(String str, int off, int len) throws IOException {
		out.write(str, off, len);
		for(int i = off; i < off + len; i++) {
			char c = str.charAt(i);
			if (c == '\r') {
				lastWasCR = true;
			} else if ( c == '\n') {
				startNewTargetLine();
				lastWasCR = false;
			} else {
				if (lastWasCR) {
					// standalone \r
					startNewTargetLine();
					lastWasCR = false;
				}
				currentTargetColumn++;
			}
		}
		
		destChars += len;
		len += off;
		while(len > off && (str.charAt(len-1) == ' ' || str.charAt(len-1) == '\t'))
			len--;
		if (len > off)
			isNewLine = (str.charAt(len-1) == '\r' || str.charAt(len-1) == '\n');
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		// A CR at the very end has no follower, so the pending line break is counted now.
		if (lastWasCR) {
			// standalone \r
			startNewTargetLine();
			lastWasCR = false;
		}
		out.close();
	}

	/**
	 * Convenience method for easy writing of more than one string
	 * 
	 * @param texts
	 * @throws IOException
	 */
	public void write(String...texts) throws IOException {
		if(texts != null) {
			for (String text : texts) {
				write(text);
			}
		}
	}

	/**
	 * Convenience method for easy writing of more than one string plus appending of a newline.
	 * 
	 * @param texts The texts to write
	 * @throws IOException 
	 */
	public void writeln(String...texts) throws IOException {
		write(texts);
		write(newline);
	}
	
	/**
	 * Writes a single line separator to the output writer.
	 * 
	 * @throws IOException 
	 */
	public void newLine() throws IOException {
		write(newline);
	}

	/** 
	 * Ensures that the current line is ended. Writes a <code>newline</code> only if the current line isn't terminated already.
	 * 
	 * @throws IOException
	 */
	public void ensureNewLine() throws IOException {
		if (!isNewLine)
			write(newline);
	}

	/**
	 * Reads all chars from the given Reader and writes it to this Writer.
	 * 
	 * @param in the reader
	 * @return the number of chars copied
	 * @throws IOException
	 *             if anything goes wrong
	 */
	public long copy(Reader in) throws IOException {
		// Each chunk goes through this writer's write, so line, column and length tracking stay
		// correct.
		return IOUtils.copy(in, this); // write() already counts destChars
	}

	/**
	 * Answers the length of the target sequence.
	 * 
	 * @return the length of the target sequence
	 */
	public long getTargetLength() {
		return destChars;
	}

	/**
	 * Writes a license and/or copyright statement to the target, if different from the last one. Writes
	 * either the given statement or, for an empty text, a special text indicating a potential copyright
	 * loss.
	 * 
	 * @param text
	 *            an (unmodified) license declaration and/or copyright statement possibly including
	 *            comment markers, surrounding whitespace and multi-line statements
	 * @return <code>true</code>, if a copyright statement has been written, otherwise <code>false</code>
	 * @throws IOException 
	 */
	public boolean writeCopyright(String text) throws IOException {
		if (out instanceof JSWriter)
			return ((JSWriter) out).writeCopyright(text);

		String currentCopyrightOrLicense = normalizeCopyright(text);
		// Only a change from the last statement is written, so repeated identical headers across
		// modules appear once.
		if (!this.lastCopyrightOrLicense.equals(currentCopyrightOrLicense)) {
			lastCopyrightOrLicense = currentCopyrightOrLicense;
			ensureNewLine();
			// An empty text still counts as a change from a previous non-empty statement and
			// writes a marker comment.
			if(text.isEmpty()) {
				write("/* the subsequent text seems not to contain a copyright or license statement */");
			} else {
				write(normalizeLineEndings(text));
			}
			ensureNewLine();
			return true;
		} else
			return false;
	}

	/**
	 * Normalized the given text for copyright/license detection and comparison (mostly whitespace and newlines).
	 * 
	 * @param str
	 * @return
	 */
	static public String normalizeCopyright(String str) {
		if (str.startsWith("/*")) {
			str = str.replaceAll("^/\\*+(\\s*!)?\\s*", "");
			str = str.replaceAll("\\s*\\*+/$", "");
			str = str.replaceAll("[ \t]+(\\r\\n|\\r|\\n|$)", "$1");
			// Strips leading blanks and the '*' gutter from each line, so reflowed block comments
			// compare equal.
			str = str.replaceAll("(^|\\r\\n|\\r|\\n)[ \\t*]*[ \\t]*", "$1");
			str = str.replaceAll("(\\r\\n|\\r|\\n)+", "\n"); // collapse consecutive line breaks into a single LF
		} else if (str.startsWith("//")) {
			str = str.substring(2).trim();
		}
		str = str.replaceAll("[ \t]+", " "); // collapse any consecutive spaces / tabs
		return str;
	}

	/**
	 * Internally replaces any CRLF, CR or LF with this.newline.
	 * 
	 * @param str the string to adjust line breaks for
	 * @return a new string with any line break replaced with this.newline
	 */
	private String normalizeLineEndings(String str) {
		return str.replaceAll("\\r\\n|\\r|\\n", newline);
	}

	private static class Segment {
		ModuleName module;
		long startIndex, endIndex;
	}
	
	private final List<Segment> segments = new ArrayList<Segment>();
	private final List<String> names = new ArrayList<String>();
	private final Map<String,Integer> nameMap = new TreeMap<String,Integer>();
	private final StringBuilder mapping = new StringBuilder(65536);
	private Segment currentSegment;
	private int currentTargetLine = 0;
	private int currentTargetColumn = 0;
	private int currentSourceIndex = -1;
		
	private int lastTargetLine = -1, lastTargetColumn = 0, lastSourceIndex = 0;
	private int lastSourceLine = 0, lastSourceColumn = 0;
	private int lastNameIndex = 0;
	private int expectedSourceColumn = 0;
	private boolean lastWasWithSource = false; 

	/** Starts a new segment for the given module. Segments must not be nested.
	 * 
	 * @param module the ModuleName that this segment originates from
	 * @throws IllegalStateException if there is already an open segment
	 */
	public void startSegment(ModuleName module) {
		if (currentSegment != null)
			throw new IllegalStateException("trying to start a segment while another segment is still open");
		currentSegment = new Segment();
		currentSegment.module = module;
		// Segment bounds are char offsets in the target, as counted by destChars.
		currentSegment.startIndex = getTargetLength(); // start at this length
		// The source index of a segment is its position in segments, which is also its index in
		// the sources list.
		currentSourceIndex = segments.size();
	}
	
	/** Ends the currently open segment. Each call to this method must match a previous call to
	 * {@link #startSegment(ModuleName)}.
	 * 
	 * @return the size (maybe 0) of the segment just ended
	 * @throws IllegalStateException if no segment is open
	 */
	public long endSegment() {
		if (currentSegment == null)
			throw new IllegalStateException("trying to end a segment while no segment is open");
		currentSegment.endIndex = getTargetLength(); // end before the one currently standing here
		segments.add(currentSegment);
		long targetSize = currentSegment.endIndex-currentSegment.startIndex;
		currentSegment = null;
		currentSourceIndex = -1;
		return targetSize;
	}
	
	void startNewTargetLine() {
		currentTargetLine++;
		lastTargetColumn = 0;
		currentTargetColumn = 0;
		// Each ';' in the mapping string separates target lines, as the source map format
		// requires.
		mapping.append(";");
	}
	
	static char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private static void writeVLQ64(Appendable appendable, int value) throws IOException {
		if (value<0) {
			// The sign goes into the lowest bit: 5 becomes 10, -5 becomes 11.
			value = (-value<<1)|1;
		} else {
			value = value<<1;
		}
		int c = value & 0x1F;
		value >>= 5;
		while (value>0) {
			// Setting bit 0x20 marks that more 5-bit groups follow; e.g. 16 becomes 32, written as
			// "gC".
			appendable.append(BASE64[0x20 | c]);
			c = value&0x1F;
			value >>= 5;
		}
		appendable.append(BASE64[c]);
	}
	
	/**
	 * Writes the given text at the current position. The text must not contain newlines.
	 * @param str the text to write
	 * @throws IOException if anything goes wrong
	 */
	public void writeWithoutSourceInfo(String str) throws IOException {
		if (out instanceof JSWriter) {
			((JSWriter) out).writeWithoutSourceInfo(str);
			return;
		}
		// A position-only entry is added only after sourced text or on a new line, to end the
		// previous mapping there.
		if (lastWasWithSource || currentTargetLine!=lastTargetLine) {
			if (mapping.length()>0 && mapping.charAt(mapping.length()-1)!=';') {
				mapping.append(',');
			}
			// Target columns are stored as deltas from the last entry on the same line.
			writeVLQ64(mapping, currentTargetColumn-lastTargetColumn);
			lastTargetColumn = currentTargetColumn;
		}
		lastWasWithSource = false;
		write(str);
	}

	/**
	 * Writes the given text at the current position, with the given source position
	 * and referring also to the given name. The text must not contain newlines.
	 * @param str the text to write
	 * @param sourceLine the line position to refer to in the original source
	 * @param sourceColumn the column position to refer to in the original source
	 * @param name the name of a symbol to refer to in the source file
	 */
	public void writeWithSourceInfo(String str, int sourceLine, int sourceColumn, String name) throws IOException {
		if (out instanceof JSWriter) {
			((JSWriter) out).writeWithSourceInfo(str, sourceLine, sourceColumn, name);
			return;
		}
		// a new mapping entry is needed unless the text continues the previous mapping on the same line, source and source line
		if (!lastWasWithSource || currentTargetLine!=lastTargetLine || currentSourceIndex != lastSourceIndex || sourceLine != lastSourceLine || sourceColumn != expectedSourceColumn || name!=null) {
			if (mapping.length()>0 && mapping.charAt(mapping.length()-1)!=';') {
				mapping.append(',');
			}
			writeVLQ64(mapping, currentTargetColumn-lastTargetColumn);
			writeVLQ64(mapping, currentSourceIndex-lastSourceIndex);
			writeVLQ64(mapping, sourceLine-lastSourceLine);
			writeVLQ64(mapping, sourceColumn-lastSourceColumn);
			lastTargetLine = currentTargetLine;
			lastTargetColumn = currentTargetColumn;
			lastSourceIndex = currentSourceIndex;
			lastSourceLine = sourceLine;
			lastSourceColumn = sourceColumn;
			// The next piece continues this mapping if it starts right where this text ends in the
			// source.
			expectedSourceColumn = lastSourceColumn+str.length();
			if (name!=null) {
				if (!nameMap.containsKey(name)) {
					// Names are numbered in order of first use, giving their index in the names
					// list.
					nameMap.put(name, names.size());
					names.add(name);
				}
				int nameIndex = nameMap.get(name);
				writeVLQ64(mapping, nameIndex-lastNameIndex);
				lastNameIndex = nameIndex;
				// A named entry can never be continued, so the next sourced text always starts a
				// fresh entry.
				expectedSourceColumn = -1;
			}
		} else {
			expectedSourceColumn = sourceColumn+str.length();
		}
		lastWasWithSource = true;
		write(str);
	}
	
	/**
	 * Answers the segment map for the given module with the given name. The current
	 * structure of the map is as follows, one entry per line:<br>
	{
	version:3,
	file:<moduleName>,
	sourceroot:".",
	sources:[list of source paths relative to the module's package],
	names:[list of names],
	mappings:<as described in Source Map v3>,
	x_com_sap_openui5_sections:[pairs of start-end indexes in the target file]
	}

	 * @param moduleName the name of the module for which the map is to be generated
	 * @return a new String containing the map followed by a newline
	 */
	public String getSegmentMap(ModuleName moduleName) {
		StringBuilder moduleMap = new StringBuilder(40*segments.size());
		moduleMap.append("{\n");
		moduleMap.append("\"version\":3,\n");
		moduleMap.append("\"file\":\"").append(moduleName).append("\",\n");
		moduleMap.append("\"sourceroot\":\".\",\n");
		moduleMap.append("\"sources\":[");
		boolean first = true;
		for(Segment segment : segments) {
			if(first == false) {
				moduleMap.append(",");
			}
			ModuleName module = ModuleName.getDebugName(segment.module);
			if(module == null) {
				module = segment.module;
			}
			// Sources are listed in segment order, matching the source index used in the mappings.
			moduleMap.append("\"").append(makePathRelativeTo(moduleName.getPackagePath(), module.getPath())).append("\"");
			first = false;
		}
		moduleMap.append("],\n");
		moduleMap.append("\"names\":[");
		first = true;
		for(String name : names) {
			if(first == false) {
				moduleMap.append(",");
			}
			// Names are quoted but not escaped, so a name containing quotes or backslashes gives
			// invalid JSON.
			moduleMap.append("\"").append(name).append("\"");
			first = false;
		}
		moduleMap.append("],\n");
		moduleMap.append("\"mappings\":\""+mapping+"\",\n");
		moduleMap.append("\"x_com_sap_openui5_sections\":[");
		first = true;
		for(Segment segment : segments) {
			if(first == false) {
				moduleMap.append(",");
			}
			moduleMap.append(segment.startIndex).append(",").append(segment.endIndex);
			first = false;
		}
		moduleMap.append("]\n");
		moduleMap.append("}\n");
		return moduleMap.toString();
	}
	
	private static String makePathRelativeTo(String prefix, String path) {
		String back = "";
		while(path.startsWith(prefix) == false) {
			// Searching from length-2 skips a trailing '/', so each step drops one folder: "a/b/"
			// becomes "a/".
			int p = prefix.lastIndexOf('/',prefix.length()-2);
			// Each folder removed from the prefix adds one "../"; for prefix "a/b/" and path
			// "a/c.js" the result is "../c.js".
			back += "../";
			if(p < 0) {
				prefix = "";
				break;
			}
			prefix = prefix.substring(0,p+1);
		}
		return back+path.substring(prefix.length());
	}
}
