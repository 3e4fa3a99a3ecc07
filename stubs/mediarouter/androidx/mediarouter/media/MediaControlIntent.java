// Stand-in for androidx.mediarouter's MediaControlIntent: the route control category the app asks for.
package androidx.mediarouter.media;

public final class MediaControlIntent {
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

    private MediaControlIntent() {
    }
}
