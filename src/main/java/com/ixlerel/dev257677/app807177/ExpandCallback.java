package com.ixlerel.dev257677.app807177;

/**
 * Receives, on the main thread, the tags a StreamMetadataTask or AssetMetadataTask read; null when none could be read.
 */
interface ExpandCallback {

    void onTrackInfo(PlaylistInfo info);
}
