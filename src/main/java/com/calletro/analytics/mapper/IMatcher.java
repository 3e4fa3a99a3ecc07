package com.calletro.analytics.mapper;

/**
 * Matches one input against an IPattern.
 */
public interface IMatcher {

    /** Whether the whole input matches. */
    boolean matches();

    /** The input with every match replaced; the replacement may name groups as ${name} or $n. */
    String replaceAll(String replacement);
}
