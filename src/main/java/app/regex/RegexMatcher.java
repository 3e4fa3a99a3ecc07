/*
 * Wraps a java.util.regex Matcher built from a named-group Pattern and forwards the MatchResult
 * calls to it. replaceAll is the only method that uses the named-group Pattern itself, and it
 * rewrites the replacement string before replacing.
 */
package app.regex;

import com.calletro.analytics.mapper.IMatcher;
import com.google.code.regexp.Pattern;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public class RegexMatcher implements MatchResult, IMatcher {

    public Pattern pattern;
    public Matcher matcher;

    public RegexMatcher(Pattern pattern, CharSequence input) {
        this.pattern = pattern;
        // The matcher starts with no match attempted, so group, start or end calls before a
        // successful matches() throw IllegalStateException.
        matcher = pattern.pattern().matcher(input);
    }

    public boolean matches() {
        return matcher.matches();
    }

    public String replaceAll(String replaceWith) {
        // The replacement passes through the pattern's replaceProperties first; replaceAll then resets the matcher
        // and scans all input.
        String preprocessed = pattern.replaceProperties(replaceWith);
        return matcher.replaceAll(preprocessed);
    }

    @Override
    public int end() {
        return matcher.end();
    }

    @Override
    public int end(int i) {
        return matcher.end(i);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (! (obj instanceof RegexMatcher)) return false;
        RegexMatcher named = ((RegexMatcher) obj);
        // Equality needs the same pattern and the same Matcher instance, since Matcher does not
        // override equals; two wrappers over separate matchers are unequal even for identical
        // input.
        if (!pattern.equals(named.pattern)) return false;
        if (!matcher.equals(named.matcher)) return false;
        return true;
    }

    @Override
    public String group() {
        return matcher.group();
    }

    @Override
    public String group(int i) {
        return matcher.group(i);
    }

    @Override
    public int groupCount() {
        return matcher.groupCount();
    }

    @Override
    public int hashCode() {
        return pattern.hashCode() ^ matcher.hashCode();
    }

    @Override
    public int start() {
        return matcher.start();
    }

    @Override
    public int start(int i) {
        return matcher.start(i);
    }

    @Override
    public String toString() {
        return matcher.toString();
    }

}
