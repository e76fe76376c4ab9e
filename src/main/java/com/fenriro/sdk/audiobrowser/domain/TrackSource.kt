/*
 * The two origins a track can have.
 */
package com.fenriro.sdk.audiobrowser.domain

enum class TrackSource { LOCAL, REMOTE }
