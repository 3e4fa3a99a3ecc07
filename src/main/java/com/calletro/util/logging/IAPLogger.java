package com.calletro.util.logging;

import java.util.Map;

/**
 * A logger whose entries carry a data map besides the message.
 */
public interface IAPLogger {
    void debug(String tag, String message, Map<String, ?> data);

    void info(String tag, String message, Map<String, ?> data);

    void error(String tag, String message, Throwable throwable, Map<String, ?> data);
}
