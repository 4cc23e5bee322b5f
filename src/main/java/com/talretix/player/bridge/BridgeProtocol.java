/*
 * Collects the fixed strings and the version number of the bridge message protocol as static
 * constants, along with a version check that other code can call. Each TYPE_ constant is a message
 * type key of the form prefix/name. The prefix sorts the keys into avatar, bridge, game, host and
 * unity groups. The class holds no state, so no call order is needed.
 */
package com.talretix.player.bridge;

public final class BridgeProtocol {

    /**
     * Its text equals the wire name of UnitySessionMode.RUNTIME.
     */
    public static final String RUNTIME_SESSION_ID = "runtime";
    /**
     * Each key is case-sensitive text such as avatar/applyPreset, so changing a single letter
     * yields a different key, and text built elsewhere with the old spelling would no longer equal
     * it.
     */
    public static final String TYPE_AVATAR_APPLIED = "avatar/applied";
    public static final String TYPE_AVATAR_APPLY_DESCRIPTION = "avatar/applyDescription";
    public static final String TYPE_AVATAR_APPLY_PRESET = "avatar/applyPreset";
    public static final String TYPE_AVATAR_CAPABILITIES = "avatar/capabilities";
    public static final String TYPE_AVATAR_CAPTURE_HEADSHOT = "avatar/captureHeadshot";
    public static final String TYPE_AVATAR_DESCRIPTION = "avatar/description";
    public static final String TYPE_AVATAR_DESTROYED = "avatar/destroyed";
    public static final String TYPE_AVATAR_DISCARD = "avatar/discard";
    public static final String TYPE_AVATAR_ENTER = "avatar/enter";
    public static final String TYPE_AVATAR_EQUIP = "avatar/equip";
    public static final String TYPE_AVATAR_ERROR = "avatar/error";
    public static final String TYPE_AVATAR_EXIT = "avatar/exit";
    public static final String TYPE_AVATAR_FOCUS = "avatar/focus";
    public static final String TYPE_AVATAR_GET_DESCRIPTION = "avatar/getDescription";
    public static final String TYPE_AVATAR_HEADSHOT_CAPTURED = "avatar/headshotCaptured";
    public static final String TYPE_AVATAR_HEADSHOT_CONSUMED = "avatar/headshotConsumed";
    public static final String TYPE_AVATAR_READY = "avatar/ready";
    public static final String TYPE_AVATAR_REBUILD_FINISHED = "avatar/rebuildFinished";
    public static final String TYPE_AVATAR_REBUILD_STARTED = "avatar/rebuildStarted";
    public static final String TYPE_AVATAR_REVEAL_ALLOWED = "avatar/revealAllowed";
    public static final String TYPE_AVATAR_ROTATE = "avatar/rotate";
    public static final String TYPE_AVATAR_SET_COLOR = "avatar/setColor";
    public static final String TYPE_AVATAR_SET_FULLSCREEN_MODE = "avatar/setFullscreenMode";
    public static final String TYPE_AVATAR_SET_SCALE = "avatar/setScale";
    public static final String TYPE_AVATAR_SET_TAB = "avatar/setTab";
    public static final String TYPE_AVATAR_SET_VIEW = "avatar/setView";
    public static final String TYPE_AVATAR_TAB_CHANGED = "avatar/tabChanged";
    public static final String TYPE_AVATAR_TRY_ON_BUNDLE = "avatar/tryOnBundle";
    public static final String TYPE_AVATAR_TRY_ON_ITEM = "avatar/tryOnItem";
    public static final String TYPE_AVATAR_UNEQUIP = "avatar/unequip";
    public static final String TYPE_AVATAR_VIEW_CHANGED = "avatar/viewChanged";
    public static final String TYPE_BRIDGE_ERROR = "bridge/error";
    public static final String TYPE_BRIDGE_HELLO = "bridge/hello";
    public static final String TYPE_BRIDGE_READY = "bridge/ready";
    /**
     * The constants run in alphabetical order of their names. Adding a new key at its alphabetical
     * place keeps each prefix group together.
     */
    public static final String TYPE_GAME_ABORT_ALLOWED = "game/abortAllowed";
    public static final String TYPE_GAME_CONNECT_FAILED = "game/connectFailed";
    public static final String TYPE_GAME_ERROR = "game/error";
    public static final String TYPE_GAME_LAUNCH = "game/launch";
    public static final String TYPE_GAME_LAUNCH_CANCELLED = "game/launchCancelled";
    public static final String TYPE_GAME_LAUNCH_QUEUED = "game/launchQueued";
    public static final String TYPE_GAME_LAUNCH_SUPERSEDED = "game/launchSuperseded";
    public static final String TYPE_GAME_LOADED = "game/loaded";
    public static final String TYPE_GAME_LOADING_STAGE = "game/loadingStage";
    public static final String TYPE_GAME_ORIENTATION_REQUEST = "game/orientationRequest";
    public static final String TYPE_GAME_PERFORMANCE_SAMPLE = "game/performanceSample";
    public static final String TYPE_GAME_QUIT = "game/quit";
    public static final String TYPE_GAME_REJOIN = "game/rejoin";
    public static final String TYPE_GAME_SET_ANDROID_GAME_MODE = "game/setAndroidGameMode";
    public static final String TYPE_GAME_STOPPED = "game/stopped";
    public static final String TYPE_GAME_STOP_REQUESTED = "game/stopRequested";
    public static final String TYPE_GAME_UPDATE_AUTH_TOKEN = "game/updateAuthToken";
    public static final String TYPE_HOST_SET_VIEWPORT_METRICS = "host/setViewportMetrics";
    public static final String TYPE_UNITY_READY = "unity/ready";
    public static final String TYPE_UNITY_RUNTIME_FAILED = "unity/runtimeFailed";
    /**
     * Unlike the TYPE_ keys, this is a file name ending in .json rather than a message type, and
     * it has no slash prefix.
     */
    public static final String UNITY_EXPORT_METADATA_ASSET = "talretix_bridge_protocol.json";
    /**
     * Only this exact number is accepted.
     */
    public static final int VERSION = 2;

    /**
     * The private constructor below makes this the only instance. Every member is static, so the
     * instance carries no data of its own.
     */
    public static final BridgeProtocol INSTANCE = new BridgeProtocol();

    private BridgeProtocol() {
    }

    /**
     * Accepts exactly VERSION and rejects every other value, older or newer.
     */
    public static boolean isSupportedVersion(int version) {
        // With VERSION at 2, a peer that reports 2 passes. Raising VERSION to 3 makes every peer
        // still reporting 2 fail this check.
        return version == VERSION;
    }
}
