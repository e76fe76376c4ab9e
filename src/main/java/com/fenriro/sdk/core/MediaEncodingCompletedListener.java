/*
 * Callback for the end of media encoding, receiving the output file and a Throwable.
 */
package com.fenriro.sdk.core;

import java.io.File;

public interface MediaEncodingCompletedListener {
    void onMediaEncodingCompleted(final File file,
                                  final Throwable error);
}
