package com.ixlerel.dev257677.app807177;

/**
 * Statistics of a live stream's server, as its Shoutcast page /7.html reports them.
 */
final class PlaylistResult {

    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    PlaylistResult(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The shared "no statistics" result; callers compare with it by identity.
     */
    static PlaylistResult empty() {
        return EMPTY;
    }

    /**
     * The song now playing, never null.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
