/*
 * Declares the private constants of the exported-session format: a format version, the name of the
 * metadata file and the key strings used in its JSON. The keys are grouped by file-level settings,
 * video records, editor effects, text effects and music effects. The JvmName annotation fixes the
 * JVM class name that holds these top-level declarations. Being private, the constants can be used
 * only within this file.
 */
@file:JvmName("SessionSerializerKt")

package com.fenriro.sdk.ve.flow.session.serializer

private const val CURRENT_VERSION = 1

private const val META_FILE_NAME = "exported_draft_meta.json"

private const val EDITOR_MASK_EFFECT_ID = 100L

// File
private const val KEY_VERSION = "version"
private const val KEY_ENTRY_POINT = "entryPoint"
private const val KEY_SOURCE_URI = "sourceUri"
private const val KEY_TRIMMER_ASPECT = "aspect"
private const val KEY_TRIMMER_TRANSITIONS = "transitions"

// Video record items
private const val KEY_VIDEO_RECORDS = "records"
private const val KEY_CAMERA_TRACK = "track"
private const val KEY_VIDEO_RECORD_TYPE = "type"
/**
 * Same string as KEY_EDITOR_COORDINATES_ROTATION, so the two can only be stored in different JSON
 * objects without overwriting each other.
 */
private const val KEY_VIDEO_RECORD_ROTATION = "rotation"
private const val KEY_VIDEO_RECORD_FROM_MS = "fromMs"
private const val KEY_VIDEO_RECORD_TO_MS = "toMs"
private const val KEY_VIDEO_RECORD_SPEED = "speed"
private const val KEY_PIP_APPLIED = "isPIP"

// Editor effects
private const val KEY_EDITOR_EFFECT_TIMESTAMP = "order"
private const val KEY_EDITOR_EFFECT_START_ON_TIMELINE_MS = "startOnTimelineMs"
private const val KEY_EDITOR_EFFECT_COORDINATES = "coordinates"
private const val KEY_EDITOR_TIMED_INFO = "info"
private const val KEY_EDITOR_EFFECT_TIMELINE_INDEX = "timelineIndex"
private const val KEY_EDITOR_TIMED_EFFECT_ID = "id"
private const val KEY_EDITOR_COORDINATES_SCALE = "scale"
private const val KEY_EDITOR_COORDINATES_ROTATION = "rotation"
/**
 * The four coordinate keys are stored as x1, y1, x2 and y2, so renaming a constant does not change
 * the file format, while changing these strings does.
 */
private const val KEY_EDITOR_COORDINATES_X = "x1"
private const val KEY_EDITOR_COORDINATES_Y = "y1"
private const val KEY_EDITOR_COORDINATES_WIDTH_X = "x2"
private const val KEY_EDITOR_COORDINATES_HEIGHT_Y = "y2"

private const val KEY_DURATION_MS = "durationMs"
/**
 * Same string as KEY_EDITOR_MUSIC_VOLUME, since both resolve to "volume", so they must sit in
 * different JSON objects.
 */
private const val KEY_EDITOR_VOLUME = "volume"

private const val KEY_EDITOR_TEXT_EFFECTS = "textEffects"
private const val KEY_EDITOR_TEXT_PARAMS = "appearanceParams"
private const val KEY_EDITOR_TEXT_APPEARANCE_TYPEFACE_INDEX = "typefaceIndex"
private const val KEY_EDITOR_TEXT_APPEARANCE_FONT_NAME = "textFontName"
private const val KEY_EDITOR_TEXT_APPEARANCE_BACKGROUND_COLOR = "backgroundColor"
private const val KEY_EDITOR_TEXT_APPEARANCE_FOREGROUND_COLOR = "foregroundColor"
private const val KEY_EDITOR_TEXT_APPEARANCE_ALIGNMENT_TYPE = "alignmentType"
private const val KEY_EDITOR_TEXT_APPEARANCE_FILL_BACKGROUND = "isTextFillBackground"
private const val KEY_EDITOR_TEXT_APPEARANCE_TEXT = "text"
private const val KEY_EDITOR_TEXT_APPEARANCE_IS_CAPTION_EFFECT = "isCaptionEffect"

private const val KEY_EDITOR_VISUAL_EFFECTS = "visualEffects"

private const val KEY_EDITOR_STICKER_EFFECTS = "stickerEffects"

private const val KEY_EDITOR_COLOR_EFFECT = "color"

// Music effect
private const val KEY_EDITOR_MUSIC_EFFECTS = "musicEffects"
private const val KEY_EDITOR_MUSIC_START_ON_SOURCE_MS = "startOnSourceMs"
private const val KEY_EDITOR_MUSIC_EFFECT_DURATION_MS = "effectDurationMs"
private const val KEY_EDITOR_MUSIC_SOURCE_DURATION_MS = "sourceDurationMs"
private const val KEY_EDITOR_MUSIC_VOLUME = "volume"
private const val KEY_EDITOR_MUSIC_EQUALIZER_EFFECT_ID = "equalizerId"
private const val KEY_EDITOR_MUSIC_PLAY_URI = "playUri"
private const val KEY_EDITOR_MUSIC_ARTIST = "artist"
private const val KEY_EDITOR_MUSIC_TITLE = "title"
/**
 * Shares "type" with KEY_VIDEO_RECORD_TYPE, so music and record entries need separate objects to
 * hold both values.
 */
private const val KEY_EDITOR_MUSIC_TYPE = "type"
