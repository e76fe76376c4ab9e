package com.fenriro.sdk.core.data;

import java.io.File;

/**
 * The folders of one session: its root, and below it the recordings, movies, slideshow and audio
 * files.
 */
public interface MediaSessionStorageProvider {
    File getRootStorageDir();

    File getSessionDir();

    File getMoviesDir();

    File getCameraDir();

    File getSlideshowDir();

    File getAudioDir();
}
