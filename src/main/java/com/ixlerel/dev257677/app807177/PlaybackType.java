/*
 * Playback kinds; STREAM is the only one.
 */
package com.ixlerel.dev257677.app807177;

public enum PlaybackType {
    STREAM
}
