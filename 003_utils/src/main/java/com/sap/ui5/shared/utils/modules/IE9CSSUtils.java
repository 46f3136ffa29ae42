package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.Trace;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IE9CSSUtils {

	/**
	 * Maximum number of selectors supported by the IE9 HTML rendering engine.
	 */
	private static final int IE9_MAX_SELECTOR_COUNT = 4095;

	private static final Pattern TOP_LEVEL_RULES_PATTERN = Pattern
			.compile("(@(?:media|document|supports|(?:-o-|-moz-|-webkit-)?keyframes))\\s*[^\\{]*\\{((?:(?:[^,\\{\\}]+)(?:,\\s*(?:[^,\\{]+))*\\{[^\\}]*\\})*)\\s*\\}|((?:[^,\\{\\}]+)(?:,\\s*(?:[^,\\{]+))*)\\{[^\\}]*\\}");
	private static final Pattern RULE_SET_PATTERN = Pattern
			.compile("((?:[^,\\{\\}]+)(?:,\\s*(?:[^,\\{]+))*)\\{[^\\}]*\\}");

	/**
	 * Check the IE9 rendering limit of 4095 selectors per CSS file.<br/>
	 * If this limit is exceeded, the CSS contents are split into fragment
	 * files ("_ie9", "_ie9_1", ...) next to the original file, which itself
	 * is left unchanged.
	 * 
	 * @param trace
	 *            Trace object to print debug output to.
	 * @param cssFile
	 *            The file holding the CSS to analyze
	 * @throws IOException
	 *             if the file cannot be read or a fragment cannot be written
	 */
	public static void splitCSS(Trace trace, File cssFile)
			throws IOException {
		trace.debug("Checking resulting CSS for IE9 ruleset size constraint");

		CharSequence css = IOUtils.readFileUTF8(cssFile);
		CharSequence no_comments = removeComments(css);

		int totalRules = 0;
		int rules = 0;
		int pos = 0;
		int fileIndex = 0;
		for (Matcher m = TOP_LEVEL_RULES_PATTERN.matcher(no_comments); m.find();) {
			int localRules = 0;
			// An @media block counts as one selector plus the selectors of its nested rule sets.
			// Other at-rules count zero.
			if (m.group(1) != null && "@media".equals(m.group(1))) {
				localRules++; // @media rule itself

				if (m.group(2) != null) {
					// count the selectors of the rule sets nested in the
					// @media rule
					for (Matcher m2 = RULE_SET_PATTERN.matcher(m.group(2)); m2
							.find();) {
						localRules += countSelectors(m2.group(1));
					}
				}
			}

			if (m.group(3) != null) {
				localRules += countSelectors(m.group(3));
			}

			trace.debug("%s (%d)", css.subSequence(m.start(), m.end()),
					localRules);

			// A block that would push the current fragment past the limit starts a new fragment
			// instead. A single block over the limit still goes alone into one fragment; when the
			// current fragment holds no selector yet, the block joins it, so no empty fragment is
			// written.
			if (rules == 0 || rules + localRules <= IE9_MAX_SELECTOR_COUNT) {
				rules += localRules;
			} else {
				if (pos >= 0) {
					// For "lib.css" the fragments are "lib_ie9.css", then "lib_ie9_1.css", and so
					// on.
					File newFile = new File(cssFile.getParentFile(), cssFile
							.getName().replace(
									".",
									"_ie9"
											+ (fileIndex == 0 ? "" : "_"
													+ fileIndex) + "."));
					fileIndex++;

					trace.info(
							"  creating stylesheet fragment for IE9 with %d rules: %s",
							rules, newFile);

					// The positions come from the comment-free copy, but the fragment is cut from
					// the original, so comments stay in the written file.
					CharSequence part = css.subSequence(pos, m.start());
					IOUtils.writeFileUTF8(newFile, part);
				}

				pos = m.start();
				rules = localRules;
			}

			totalRules += localRules;
		}

		// The last fragment is written only when an earlier split happened. Without a split, no
		// fragment files are written.
		if (pos > 0) {
			File newFile = new File(cssFile.getParentFile(), cssFile.getName()
					.replace(
							".",
							"_ie9" + (fileIndex == 0 ? "" : "_" + fileIndex)
									+ "."));
			fileIndex++;

			trace.info(
					"  creating stylesheet fragment for IE9 with %d rules: %s",
					rules, newFile);

			CharSequence part = css.subSequence(pos, css.length());
			IOUtils.writeFileUTF8(newFile, part);
		}

		// The warning uses the total for the whole file, not the per-fragment counts.
		if (totalRules > IE9_MAX_SELECTOR_COUNT) {
			trace.warning("  IE9 stylesheet limit reached: %d selectors",
					totalRules);
		}
	}

	private static int countSelectors(String selectors) {
		// The count is the number of comma-separated parts, so "a, b,c" counts 3.
		return selectors.split(",").length;
	}

	private static final Pattern COMMENT_PATTERN = Pattern.compile(
			"/\\*.*?\\*/", Pattern.DOTALL);

	/**
	 * Removes comments from the given CSS content.
	 * 
	 * @param css
	 *            the CSS to process
	 * @return the given CSS, possibly without comments
	 */
	private static CharSequence removeComments(CharSequence css) {
		// Comments are blanked out rather than cut, so every offset found in the stripped text is
		// also valid in the original text.
		Matcher m = COMMENT_PATTERN.matcher(css);
		if (m.find()) {

			StringBuffer sb = new StringBuffer(css.length());
			do {
				m.appendReplacement(sb, "");
				for (int i = m.start(); i < m.end(); i++) {
					// Each removed character becomes one space, so a 10-character comment leaves
					// 10 spaces and the length stays the same.
					sb.append(' '); // keep indexes intact
				}
			} while (m.find());

			m.appendTail(sb);

			return sb;
		}

		return css;
	}

}
