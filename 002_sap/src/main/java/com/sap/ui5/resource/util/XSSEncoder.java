package com.sap.ui5.resource.util;

import com.sap.ui5.shared.utils.JSStringLiteralWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Encodes text for the context it is written into, so that it cannot break out of it.
 */
public final class XSSEncoder {

	private XSSEncoder() {
	}

	/**
	 * Encodes text for use inside a single-quoted JavaScript string literal.
	 */
	public static CharSequence encodeJavaScript(String text) {
		StringWriter out = new StringWriter();
		try {
			// Flushed before the buffer is read, so no output still held by the writer is lost.
			new JSStringLiteralWriter(out, true).append(text).flush();
		} catch (IOException e) {
			// A StringWriter does not fail on write, so an IOException is turned into an unchecked
			// one.
			throw new IllegalStateException(e);
		}
		// The writer's live buffer is returned, not a copy.
		return out.getBuffer();
	}

	/**
	 * Encodes text for use as HTML content or inside a quoted attribute.
	 */
	public static CharSequence encodeHTML(String text) {
		// The capacity is only a first guess; each escaped character grows the output, e.g. "<"
		// becomes four characters.
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			// Both quote kinds are escaped, so the result fits either attribute quoting.
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out;
	}
}
