// Stand-in for androidx.mediarouter's MediaRouter: there is no media route (no cast device) here. One
// router per context keeps the callbacks added with their selector and flags, as getCallbackRecords() shows.
package androidx.mediarouter.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static final Map<Context, MediaRouter> ROUTERS = new WeakHashMap<>();
    private final List<CallbackRecord> callbackRecords = new ArrayList<>();

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        synchronized (ROUTERS) {
            MediaRouter router = ROUTERS.get(context);
            if (router == null) ROUTERS.put(context, router = new MediaRouter());
            return router;
        }
    }

    /** A callback added again keeps one record: its flags are joined, its selector is the newest. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        CallbackRecord record = findRecord(callback);
        if (record == null) {
            callbackRecords.add(new CallbackRecord(callback, selector, flags));
            return;
        }
        record.flags |= flags;
        record.selector = selector;
    }

    public void removeCallback(Callback callback) {
        callbackRecords.remove(findRecord(callback));
    }

    /** Stand-in only: the callbacks added and not removed, in the order added. */
    public List<CallbackRecord> getCallbackRecords() {
        return Collections.unmodifiableList(callbackRecords);
    }

    private CallbackRecord findRecord(Callback callback) {
        for (CallbackRecord record : callbackRecords)
            if (record.callback == callback) return record;
        return null;
    }

    public abstract static class Callback {
    }

    public static final class CallbackRecord {
        private final Callback callback;
        private MediaRouteSelector selector;
        private int flags;

        CallbackRecord(Callback callback, MediaRouteSelector selector, int flags) {
            this.callback = callback;
            this.selector = selector;
            this.flags = flags;
        }

        public MediaRouteSelector getSelector() {
            return selector;
        }

        public int getFlags() {
            return flags;
        }
    }
}
