package com.sap.ui5.shared.utils;

/**
 * Named line separators; toString returns the separator text itself.
 */
public enum LineSeparatorType {
    /** the line separator of the current system */
    platform(System.getProperty("line.separator")),
    /** LF, commonly used on Unix/Linux */
    lf("\n"),
    /** CRLF, typically used on Windows */
    crlf("\r\n"),
    
    /** a synonym for lf */
    unix(lf.toString()),
    /** a synonym for crlf */
    windows(crlf.toString());

    private final String nl;

    LineSeparatorType(String nl) {
        this.nl = nl;
    }
    
    /**
     * Answer the string for this <code>LineSeparatorType</code>, i.e. <code>\r\n</code>, <code>\n</code>
     * or the platform's line separator.
     */
    @Override
    public String toString() {
            return this.nl;
    }
}
