package com.calletro.reactnative.utils.obj2rn;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A Gson JsonWriter that builds React Native WritableMap and WritableArray objects instead of
 * text. Each open object or array is an IWriter on the stack, and the finished outermost one is
 * read from get().
 */
public final class ReactNativeWriter extends JsonWriter {
    public static final Companion Companion = new Companion(null);
    // Placeholder sink; all output goes through the writer stack instead
    public static final Writer sink = new Writer() {
        @Override // java.io.Writer
        public void write(char[] buffer, int offset, int count) {
            Intrinsics.checkNotNullParameter(buffer, "buffer");
            throw new AssertionError();
        }

        @Override // java.io.Writer, java.io.Flushable
        public void flush() throws IOException {
            throw new AssertionError();
        }

        @Override // java.io.Writer, java.io.Closeable, java.lang.AutoCloseable
        public void close() throws IOException {
            throw new AssertionError();
        }
    };
    public final Stack<IWriter> stack = new Stack<>();
    public Object result;

    public ReactNativeWriter() {
        super(sink);
    }

    public final IWriter currentWriter() {
        Object last = CollectionsKt.last(this.stack);
        Intrinsics.checkNotNullExpressionValue(last, "stack.last()");
        return (IWriter) last;
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter beginArray() throws IOException {
        this.stack.push(new ArrayWriter());
        return this;
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter endArray() throws IOException {
        if (!this.stack.isEmpty()) {
            IWriter pop = this.stack.pop();
            if (pop instanceof ArrayWriter) {
                if (!this.stack.isEmpty()) {
                    currentWriter().put((WritableArray) pop.get());
                } else {
                    this.result = pop.get();
                }
                return this;
            }
            throw new IllegalStateException();
        }
        throw new IllegalStateException("Check failed.".toString());
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter beginObject() throws IOException {
        this.stack.push(new MapWriter());
        return this;
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter endObject() throws IOException {
        if (!this.stack.isEmpty()) {
            IWriter pop = this.stack.pop();
            if (pop instanceof MapWriter) {
                if (!this.stack.isEmpty()) {
                    currentWriter().put((WritableMap) pop.get());
                } else {
                    this.result = pop.get();
                }
                return this;
            }
            throw new IllegalStateException();
        }
        throw new IllegalStateException("Check failed.".toString());
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter name(String name) throws IOException {
        Intrinsics.checkNotNullParameter(name, "name");
        if (!this.stack.isEmpty()) {
            currentWriter().name(name);
            return this;
        }
        throw new IllegalStateException("Check failed.".toString());
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter nullValue() throws IOException {
        currentWriter().putNull();
        return this;
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter value(Boolean value) throws IOException {
        if (value == null) {
            return nullValue();
        }
        currentWriter().put(value.booleanValue());
        return this;
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter value(Number value) throws IOException {
        // Every Number, including Integer and Long, is passed on as a double.
        return value == null ? nullValue() : value(value.doubleValue());
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter value(double value) throws IOException {
        // As the message states, React Native values may not be NaN or infinite, so they are
        // rejected before reaching the current writer.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(("RN forbids NaN and infinities: " + value).toString());
        }
        currentWriter().put(value);
        return this;
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter value(long value) throws IOException {
        currentWriter().put((double) value);
        return this;
    }

    @Override // com.google.gson.stream.JsonWriter
    public JsonWriter value(String value) throws IOException {
        if (value == null) {
            return nullValue();
        }
        currentWriter().put(value);
        return this;
    }

    @Override // com.google.gson.stream.JsonWriter, java.io.Flushable, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        // Containers still open at close mean the value was not fully written.
        if (this.stack.isEmpty()) {
            return;
        }
        throw new IOException("Incomplete serialization");
    }

    @Override // com.google.gson.stream.JsonWriter, java.io.Flushable
    public void flush() throws IOException {
    }

    public final Object get() {
        // The result is only meaningful once every container is closed. Before the first outermost
        // container closes, it is null.
        if (this.stack.isEmpty()) {
            return this.result;
        }
        throw new IllegalStateException(Intrinsics.stringPlus("Expected empty stack but was ", Integer.valueOf(this.stack.size())).toString());
    }

    public interface IWriter {
        Object get();

        void name(String str);

        void put(double d);

        void put(int i);

        void put(WritableArray writableArray);

        void put(WritableMap writableMap);

        void put(String str);

        void put(boolean z);

        void putNull();
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
