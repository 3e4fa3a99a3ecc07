/*
 * Maps React Native props for the QuickBrickDefaultPlayerView component onto the native view and
 * the IPlayer it exposes. React Native calls each @ReactProp setter when that prop changes; most
 * setters forward the value to view.getPlayer() and drop it without storing it while the view has
 * no player, so a prop applied before the player exists has no effect. Resuming through the paused
 * prop is gated by isResumeAllowed, which on TV requires the current activity, or React Native
 * itself, to be resumed. Bubbling event names are exported from the full VideoPlayerEvent list.
 */
package com.calletro.quickbrickplayerplugin.react;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.calletro.quickbrickplayerplugin.api.IPlayer;
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent;
import com.calletro.util.APLogger;
import com.calletro.util.OSUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import kotlin.TuplesKt;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class QuickBrickDefaultPlayerManager extends SimpleViewManager<QuickBrickDefaultPlayerView> {

    private static final String TAG = "QuickBrickDefaultPlayerManager";

    /**
     * Translates the resizeMode string into the integer passed to view.setResizeMode; for example
     * "cover" gives 4, while an unknown string such as "fill" is logged and ignored.
     */
    private static final Map<String, Integer> resizeModes = MapsKt.mapOf(
        TuplesKt.to("contain", 0),
        TuplesKt.to("fixedWidth", 1),
        TuplesKt.to("fixedHeight", 2),
        TuplesKt.to("stretch", 3),
        TuplesKt.to("cover", 4)
    );

    private final ReactApplicationContext context;

    /**
     * Public entry to the TV resume check, also used by setPlayerState before resuming.
     */
    public static final boolean resumeAllowed(final ReactApplicationContext context) {
        return isResumeAllowed(context);
    }

    public QuickBrickDefaultPlayerManager(ReactApplicationContext context) {
        super();

        this.context = context;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public QuickBrickDefaultPlayerView createViewInstance(final ThemedReactContext context) {
        return new QuickBrickDefaultPlayerView(context);
    }

    @Override
    public void onDropViewInstance(QuickBrickDefaultPlayerView view) {
        // The view is notified of detachment before the base class drops the instance.
        view.onDetachedFromRN();
        super.onDropViewInstance(view);
    }

    @ReactProp(defaultBoolean = false, name = "inline")
    public final void setInline(QuickBrickDefaultPlayerView view, boolean isInline) {
        view.setInline(isInline);
    }

    @ReactProp(defaultBoolean = false, name = "muted")
    public final void setMuted(final QuickBrickDefaultPlayerView view, boolean isMuted) {
        IPlayer player = view.getPlayer();
        if (player != null) {
            player.setMuted(isMuted);
        }
    }

    @ReactProp(defaultBoolean = false, name = "liveSeekingEnabled")
    public final void setLiveSeekingEnabled(final QuickBrickDefaultPlayerView view, final boolean enabled) {
        final IPlayer player = view.getPlayer();
        if (player != null) {
            player.enableLiveSeeking(enabled);
        }
    }

    /**
     * Defaults to true, so live catch-up stays on unless the prop disables it.
     */
    @ReactProp(defaultBoolean = true, name = "liveCatchUpEnabled")
    public final void setLiveCatchUpEnabled(final QuickBrickDefaultPlayerView view, final boolean enabled) {
        final IPlayer player = view.getPlayer();
        if (player != null) {
            player.enableLiveCatchUp(enabled);
        }
    }

    @ReactProp(defaultBoolean = false, name = "enableAutoAudioTrackSelection")
    public final void enableAutoAudioTrackSelection(final QuickBrickDefaultPlayerView view, final boolean enable) {
        final IPlayer player = view.getPlayer();
        if (player != null) {
            player.enableAutoAudioTrackSelection(enable);
        }
    }

    @ReactProp(defaultBoolean = true, name = "autoplay")
    public final void setAutoplay(QuickBrickDefaultPlayerView view, boolean autoplay) {
        IPlayer player = view.getPlayer();
        if (player != null) {
            player.setAutoplay(autoplay);
        }
    }

    /**
     * A boxed Boolean lets a cleared prop arrive as null, which neither pauses nor plays.
     */
    @ReactProp(name = "paused")
    public final void setPlayerState(QuickBrickDefaultPlayerView view, Boolean paused) {
        if (paused != null) {
            APLogger.debug(TAG, "Player state update from RN: paused " + paused);
            if (paused) {
                view.pause();
            } else {
                // Pause is always honoured, but a resume is dropped while isResumeAllowed is
                // false; this code keeps no record of it, so playback does not start by itself
                // later.
                if (resumeAllowed(context)) {
                    view.play();
                } else {
                    APLogger.info(TAG, "Ignoring request to resume playback in background mode");
                }
            }
        }
    }

    @ReactProp(name = "playerId")
    public final void setPlayerId(QuickBrickDefaultPlayerView view, String playerId) {
        view.setPlayerId(playerId);
    }

    @ReactProp(name = "entry")
    public final void setEntry(QuickBrickDefaultPlayerView view, ReadableMap source) {
        // Any exception from reading the entry map goes to the view's onError instead of
        // propagating into the React bridge; the message falls back to toString when getMessage is
        // null.
        try {
            view.setPlayableItem(source);
        } catch (Exception ex) {
            APLogger.error(TAG, "setEntry failed", ex);
            String message = ex.getMessage();
            view.onError(message != null ? message : ex.toString(), ex);
        }
    }

    @ReactProp(name = "src")
    public final void setSrc(QuickBrickDefaultPlayerView view, ReadableMap source) {
        APLogger.warn(TAG, "Please use 'entry' property to pass the data");
        // The older src prop still works but logs a warning on every update.
        view.setSource(source);
    }

    @ReactProp(name = "textTrackId")
    public final void selectTextTrackById(final QuickBrickDefaultPlayerView view, final String trackId) {
        final IPlayer player = view.getPlayer();
        if (player != null) {
            player.selectTextTrackById(trackId);
        }
    }

    @ReactProp(name = "audioTrackId")
    public final void selectAudioTrackById(final QuickBrickDefaultPlayerView view, final String trackId) {
        // Unlike the text and video track ids, a null audio track id is never forwarded to the
        // player, only logged.
        if (trackId != null) {
            final IPlayer player = view.getPlayer();
            if (player != null) {
                player.selectAudioTrackById(trackId);
            }
        } else {
            APLogger.warn(TAG, "unexpected: ReactProp audioTrackId passed as null");
        }
    }

    @ReactProp(name = "videoTrackId")
    public final void selectVideoTrackById(final QuickBrickDefaultPlayerView view, final String trackId) {
        final IPlayer player = view.getPlayer();
        if (player != null) {
            player.selectVideoTrackById(trackId);
        }
    }

    @ReactProp(name = "showNativeSubtitles")
    public final void setShowNativeSubtitles(final QuickBrickDefaultPlayerView view, final Boolean value) {
        // The value is ignored
    }

    /**
     * Has the same effect as textTrackId: both call selectTextTrackById on the player.
     */
    @ReactProp(name = "subtitlesTrackId")
    public final void selectSubtitlesTrackById(final QuickBrickDefaultPlayerView view, final String trackId) {
        final IPlayer player = view.getPlayer();
        if (player != null) {
            player.selectTextTrackById(trackId);
        }
    }

    @ReactProp(name = "subtitlesLanguage")
    public final void setSubtitlesLanguage(QuickBrickDefaultPlayerView view, String lang) {
        IPlayer player = view.getPlayer();
        if (player != null) {
            player.setTextLanguage(lang);
        }
    }

    @ReactProp(name = "audioTrackLanguage")
    public final void setAudioTrackLanguage(QuickBrickDefaultPlayerView view, String lang) {
        IPlayer player = view.getPlayer();
        if (player != null) {
            player.setAudioLanguage(lang);
        }
    }

    @ReactProp(name = "rate")
    public final void setRate(QuickBrickDefaultPlayerView view, double rate) {
        IPlayer player = view.getPlayer();
        if (player != null) {
            // The player is only checked for presence; the rate goes to the view, narrowed from
            // double to float.
            view.setVideoRate((float)rate);
        }
    }

    @ReactProp(name = "resizeMode")
    public final void setResizeMode(final QuickBrickDefaultPlayerView view, final String mode) {
        // A cleared resizeMode (null) leaves the current mode unchanged.
        if (mode != null) {
            final Integer value = resizeModes.get(mode);
            if (value == null) {
                APLogger.error(TAG, "Unexpected resizeMode: " + mode);
            } else {
                view.setResizeMode(value);
            }
        }
    }

    @ReactProp(name = "nowPlayingEnabled")
    public final void setNowPlaying(final QuickBrickDefaultPlayerView view, final boolean enable) {
        IPlayer player = view.getPlayer();
        if (player != null) {
            player.enableNowPlaying(enable);
        }
    }

    @ReactProp(name = "onKeyChanged")
    public final void onKeyChanged(final QuickBrickDefaultPlayerView view, final ReadableMap source) {
        // Key changes are not handled
    }

    @ReactProp(name = "seek")
    public final void setSeek(final QuickBrickDefaultPlayerView view, final ReadableMap seek) {
        // A cleared prop (null) or a map without "time" is ignored.
        final ReadableMap data = seek != null && seek.hasKey("time") ? seek : null;

        if (data != null) {
            final double time = data.getDouble("time");
            final IPlayer player = view.getPlayer();
            if (player != null) {
                // The prop carries seconds; multiplying by 1000 and casting truncates to
                // milliseconds, e.g. 12.3456 becomes 12345.
                player.seekTo((long)(time * 1000));
            }
        }
    }

    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Registers every VideoPlayerEvent as a bubbling event, copied into a Map for React
        // Native.
        return MapsKt.toMap(QuickBrickPlayer.Companion.buildBubblingEventTypes(VideoPlayerEvent.Companion.getAllEvents()));
    }

    /**
     * Non-TV devices always allow resume. On TV, an AndroidX lifecycle on the current activity
     * decides: only RESUMED passes, so STARTED blocks resume. With no activity, or one that is not
     * a LifecycleOwner, React Native's own state must be RESUMED; BEFORE_CREATE or BEFORE_RESUME
     * blocks resume.
     */
    private static boolean isResumeAllowed(final ReactApplicationContext context) {
        if (!OSUtil.isTv()) {
            return true;
        }

        final Activity activity = context.getCurrentActivity();
        final LifecycleOwner lifecycleOwner = activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
        final Lifecycle lifecycle = lifecycleOwner != null ? lifecycleOwner.getLifecycle() : null;
        final Lifecycle.State actualLifecycleState = lifecycle != null ? lifecycle.getCurrentState() : null;

        if (actualLifecycleState != null) {
            return actualLifecycleState.isAtLeast(Lifecycle.State.RESUMED);
        } else {
            // no activity lifecycle available, fall back to the React Native lifecycle state
            final LifecycleState rnState = context.getLifecycleState();
            return rnState == LifecycleState.RESUMED;
        }
    }

    /**
     * Returned by getName, so JavaScript must use this exact component name to reach this manager.
     */
    public static final String REACT_CLASS = "QuickBrickDefaultPlayerView";
}
