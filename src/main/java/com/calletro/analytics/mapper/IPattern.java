package com.calletro.analytics.mapper;

import app.regex.RegexMatcher;
import com.google.code.regexp.Pattern;

/**
 * A compiled regular expression with named groups (named-regexp); its matchers are RegexMatchers.
 */
public interface IPattern {

    /** Compiles [regex]; a bad expression throws PatternSyntaxException. */
    static IPattern compile(String regex) {
        Pattern pattern = Pattern.compile(regex);
        return new IPattern() {
            @Override
            public IMatcher matcher(CharSequence input) {
                return new RegexMatcher(pattern, input);
            }

            @Override
            public String pattern() {
                return pattern.namedPattern();
            }
        };
    }

    IMatcher matcher(CharSequence input);

    /** The expression as written. */
    String pattern();
}
