/*
 * Acts as a Gson JsonWriter that builds React Native WritableMap and WritableArray values instead
 * of text. Each beginObject or beginArray pushes a MapWriter or ArrayWriter, and name and value
 * calls go to the top frame. Each end call pops that frame and hands its container to the parent,
 * or stores it as the result read by get once the stack is empty. For example, beginObject,
 * name("a"), value(1), endObject leaves a map with a = 1.0.
 */
package com.calletro.reactnative.utils.obj2rn;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

public final class ReactNativeWriter extends JsonWriter {
    // Placeholder sink; all output goes through the writer stack instead
    public static final Writer sink = new Writer() {
        @Override
        public void write(char[] buffer, int offset, int count) {
            // Any inherited JsonWriter method that would emit text reaches this writer and throws,
            // so every write path that is used must be overridden in this class.
            throw new AssertionError();
        }

        @Override
        public void flush() throws IOException {
            throw new AssertionError();
        }

        @Override
        public void close() throws IOException {
            throw new AssertionError();
        }
    };
    /**
     * Holds the open containers with the innermost last; it is empty before the first begin call
     * and again once the top-level container is closed.
     */
    public final Stack<IWriter> stack = new Stack<>();
    /**
     * Set only when a top-level container closes; a later top-level container overwrites it.
     */
    public Object result;

    public ReactNativeWriter() {
        super(sink);
    }

    public final IWriter currentWriter() {
        return this.stack.lastElement();
    }

    @Override
    public JsonWriter beginArray() throws IOException {
        this.stack.push(new ArrayWriter());
        return this;
    }

    @Override
    public JsonWriter endArray() throws IOException {
        if (!this.stack.isEmpty()) {
            IWriter closed = this.stack.pop();
            // The popped frame must be an ArrayWriter, so an endArray that would close an open
            // object throws instead of mixing up the nesting.
            if (closed instanceof ArrayWriter) {
                if (!this.stack.isEmpty()) {
                    currentWriter().put((WritableArray) closed.get());
                } else {
                    this.result = closed.get();
                }
                return this;
            }
            throw new IllegalStateException();
        }
        throw new IllegalStateException("Check failed.");
    }

    @Override
    public JsonWriter beginObject() throws IOException {
        this.stack.push(new MapWriter());
        return this;
    }

    @Override
    public JsonWriter endObject() throws IOException {
        if (!this.stack.isEmpty()) {
            IWriter closed = this.stack.pop();
            if (closed instanceof MapWriter) {
                if (!this.stack.isEmpty()) {
                    currentWriter().put((WritableMap) closed.get());
                } else {
                    this.result = closed.get();
                }
                return this;
            }
            throw new IllegalStateException();
        }
        throw new IllegalStateException("Check failed.");
    }

    @Override
    public JsonWriter name(String name) throws IOException {
        if (!this.stack.isEmpty()) {
            currentWriter().name(name);
            return this;
        }
        throw new IllegalStateException("Check failed.");
    }

    @Override
    public JsonWriter nullValue() throws IOException {
        // With no open container, the stack's lastElement throws NoSuchElementException, so bare
        // top-level scalars, null included, cannot be written.
        currentWriter().putNull();
        return this;
    }

    @Override
    public JsonWriter value(Boolean value) throws IOException {
        if (value == null) {
            return nullValue();
        }
        currentWriter().put(value.booleanValue());
        return this;
    }

    @Override
    public JsonWriter value(Number value) throws IOException {
        // Every Number, Integer and Long included, goes through value(double), so all numbers
        // reach the bridge as doubles and pass the NaN check.
        return value == null ? nullValue() : value(value.doubleValue());
    }

    @Override
    public JsonWriter value(double value) throws IOException {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("RN forbids NaN and infinities: " + value);
        }
        currentWriter().put(value);
        return this;
    }

    @Override
    public JsonWriter value(long value) throws IOException {
        currentWriter().put((double) value);
        return this;
    }

    @Override
    public JsonWriter value(String value) throws IOException {
        if (value == null) {
            return nullValue();
        }
        currentWriter().put(value);
        return this;
    }

    @Override
    public void close() throws IOException {
        // Closing with containers still open means a begin call lacked its matching end; an empty
        // stack closes quietly and never touches the sink.
        if (this.stack.isEmpty()) {
            return;
        }
        throw new IOException("Incomplete serialization");
    }

    @Override
    public void flush() throws IOException {
    }

    public final Object get() {
        // Returns null if nothing was written, and throws while any container is still open,
        // reporting how many.
        if (this.stack.isEmpty()) {
            return this.result;
        }
        throw new IllegalStateException("Expected empty stack but was " + this.stack.size());
    }

    /**
     * Provides one frame per open container. ArrayWriter rejects names, MapWriter pairs each name
     * with the next put, and get returns the finished container.
     */
    public interface IWriter {
        Object get();

        void name(String name);

        void put(double value);

        void put(int value);

        void put(WritableArray value);

        void put(WritableMap value);

        void put(String value);

        void put(boolean value);

        void putNull();
    }
}
