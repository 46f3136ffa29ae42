/*
 * Decides whether a resource name passes an ordered list of include and exclude patterns.
 * Comma-separated pattern strings are compiled through ModuleNamePattern.createRegEx into a list,
 * and a parallel BitSet marks which indexes are excludes. matches walks the list in order, so a
 * later include can re-admit a name that an earlier exclude removed, and the reverse. The walk
 * starts from accept only when no include pattern has been added.
 */
package com.sap.ui5.shared.utils.modules;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Pattern;

public class ResourceFilterList {
    
    private boolean ignoreCase;
    /**
     * Bit i belongs to patterns entry i; every adder sets the bit at patterns.size() before
     * appending, which keeps the two aligned.
     */
    private final BitSet isExclude;
    private final List<Pattern> patterns;
    /**
     * Set once any include is added, and never reset; it decides whether matches starts from
     * accept or reject.
     */
    private boolean hasInclude = false;

    public ResourceFilterList() {
        this(false);
    }

    public ResourceFilterList(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        this.isExclude = new BitSet();
        this.patterns = new ArrayList<Pattern>();
    }

    public ResourceFilterList(ResourceFilterList origin) {
        this.ignoreCase = origin.ignoreCase;
        // The BitSet and the list are copied, so adding to the copy leaves origin unchanged; the
        // immutable Pattern objects are shared.
        this.isExclude = (BitSet)origin.isExclude.clone();
        this.patterns = new ArrayList<Pattern>(origin.patterns);
        this.hasInclude = origin.hasInclude;
    }
    
    /**
     * Appends origin's entries after this list's own, keeping their order and kinds; they are
     * already compiled, so this list's ignoreCase does not apply to them.
     */
    public ResourceFilterList addAll(ResourceFilterList origin) {
        for(int i = 0; i < origin.patterns.size(); i++ ) {
            this.isExclude.set(this.patterns.size(), origin.isExclude.get(i));
            this.patterns.add(origin.patterns.get(i));
        }
        this.hasInclude = this.hasInclude || origin.hasInclude;
        return this;
    }
    
    public ResourceFilterList addFilters(String[] filters) {
        if ( filters != null ) {
            for(String filter : filters) {
                add(filter);
            }
        }
        return this;
    }
    
    public ResourceFilterList addIncludes(String[] includes) {
        if ( includes != null ) {
            for(String include : includes) {
                add(include, false);
            }
        }
        return this;
    }
    
    public ResourceFilterList addExcludes(String[] excludes) {
        if ( excludes != null ) {
            for(String exclude : excludes) {
                add(exclude, true);
            }
        }
        return this;
    }
    
    /**
     * The pattern is taken as it is, so ignoreCase does not apply to it, and hasInclude is not
     * changed.
     */
    public void addExcludePattern(Pattern excludePattern) {
        this.isExclude.set(this.patterns.size(), true);
        this.patterns.add(excludePattern);
    }
    
    public ResourceFilterList add(String patternList, boolean exclude) {
        // Splits on commas with any surrounding whitespace, e.g. " a , b " gives "a" and "b";
        // empty pieces, as in "a,,b" or a blank string, are skipped.
        String[] patternListArr = patternList.trim().split("\\s*,\\s*");
        
        for(String pattern : patternListArr) {
            if (pattern.isEmpty() == false) {
                this.isExclude.set(this.patterns.size(), exclude);
                this.patterns.add(ModuleNamePattern.createRegEx(pattern, ignoreCase));
                this.hasInclude = hasInclude || !exclude;
            }
        }
        return this;
    }
    
    public ResourceFilterList add(String patternList) {
        String[] patternListArr = patternList.trim().split("\\s*,\\s*");
        
        for(String pattern : patternListArr) {
            if (pattern.isEmpty() == false) {
                // A leading ! or - marks an exclude and a leading + an explicit include. The
                // marker is stripped before compiling, e.g. "!x" becomes the exclude pattern "x",
                // while text without a marker is kept whole as an include.
                boolean exclude = pattern.startsWith("!") || pattern.startsWith("-");
                this.isExclude.set(this.patterns.size(), exclude);
                this.patterns.add(ModuleNamePattern.createRegEx(exclude || pattern.startsWith("+") ? pattern.substring(1) : pattern, ignoreCase));
                this.hasInclude = hasInclude || !exclude;
            }
        }
        return this;
    }
    
    public boolean matches(String candidate) {
        int n = patterns.size();
        // Example with include P followed by exclude Q: a name matching both ends false, one
        // matching only P ends true, and one matching neither stays false. With only excludes the
        // walk starts true and any match makes it false.
        boolean matchSoFar = !hasInclude;
        for(int i = 0; i < n; i++) {
            // Matcher.matches requires the whole candidate to match, not just a part of it.
            boolean match = patterns.get(i).matcher(candidate).matches();
            if ( isExclude.get(i) ) {
                matchSoFar = matchSoFar && !match;
            } else {
                matchSoFar = matchSoFar || match;
            }
        }
        return matchSoFar;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(1024);
        for(int i = 0; i < patterns.size(); i++) {
            if ( i > 0 ) {
                // entries are separated like "(+) a, (-) b"
                buf.append(", ");
            }
            buf.append(isExclude.get(i) ? "(-) " : "(+) ")
                .append(patterns.get(i).pattern());
        }
        return buf.toString();
    }
}
