package com.sap.ui5.shared.utils;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A special filter that quotes each character that has a special meaning inside a JavaScript string literal (not template literal!),
 * i.e. <code>'</code> or <code>"</code> (depending on the mode), tab, CR, NL, or <code>\</code> itself.
 * 
 * No quotes are added around the content.
 * 
 * <b>Note</b>: <code>\b</code>, <code>\f</code>, and <code>\v</code> are currently not quoted.
 */
public class JSStringLiteralWriter extends FilterWriter {
	private final String singleQuote, dblQuote;

	/**
	 * Creates a JSStringLiteralWriter for content of a double quoted string literal.
	 * <p>
	 * Note: Just wrap all your literal content as follows:
	 * 
	 * <pre>
	 * out.write('"');
	 * out.write(... literal content ...);
	 * out.write('"');
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param out
	 *            the Writer to wrap
	 */
	public JSStringLiteralWriter(Writer out) {
		this(out, false);
	}

	/**
	 * Creates a JSStringLiteralWriter.
	 * 
	 * @param out
	 *            the Writer to wrap
	 * @param singleQuoteMode
	 *            if <code>true</code>, single quotes are backslash-quoted and double quotes are written as is
	 *            (content of a single quoted literal); if <code>false</code>, double quotes are backslash-quoted
	 *            and single quotes are written as is (content of a double quoted literal).
	 */
	public JSStringLiteralWriter(Writer out, boolean singleQuoteMode) {
		super(out);
		// Only the active quote character gets a backslash; the other is passed through as is.
		this.singleQuote = singleQuoteMode ? "\\'" : "'";
		this.dblQuote = singleQuoteMode ? "\"" : "\\\"";
	}


	
	@Override
	public void write(int c) throws IOException {
        // Every write path funnels through this method, so all escaping rules live in this switch.
        switch (c) {
            case '\'': out.write(this.singleQuote); break;
            case '\"': out.write(this.dblQuote); break;
            case '\t': out.write("\\t"); break;
            case '\r': out.write("\\r"); break;
            case '\n': out.write("\\n"); break;
            case '\\': out.write("\\\\"); break;
            // All other chars, including other control chars and line separators U+2028 and
            // U+2029, pass through unchanged.
            default: out.write(c);
        }
	    
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Per-char dispatch ensures array writes are escaped the same way as single chars.
		while (len-->0)
			write(cbuf[off++]);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		// Escaping can make output longer than len, so the delegate's bulk write cannot be used
		// directly.
		while (len-->0)
			write(str.charAt(off++));
	}

	
}
