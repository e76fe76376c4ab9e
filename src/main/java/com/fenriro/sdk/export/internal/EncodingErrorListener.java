package com.fenriro.sdk.export.internal;

/**
 * Told when the encoders of an export fail.
 */
interface EncodingErrorListener {
    void onEncodingErrorOccurred(Throwable e);
}
