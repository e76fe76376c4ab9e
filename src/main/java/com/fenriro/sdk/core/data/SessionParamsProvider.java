package com.fenriro.sdk.core.data;

import java.io.File;

/**
 * Gives the file that holds the current session's parameters.
 */
public interface SessionParamsProvider {
    File getSessionParamsFile();
}
