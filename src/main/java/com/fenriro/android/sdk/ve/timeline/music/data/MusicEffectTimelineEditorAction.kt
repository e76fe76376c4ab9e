/*
 * Defines the fixed set of actions offered for music timeline effects. Each subclass hard-codes a
 * theme icon attribute, a string resource and a category and hands them to
 * TimelineEffectEditorAction. Parcelize makes every action Parcelable. None of them declares
 * constructor properties, so nothing of their own is written to the parcel.
 */
package com.fenriro.android.sdk.ve.timeline.music.data

import android.os.Parcelable
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.domain.ACTION_EDIT_CONTENT
import com.fenriro.android.sdk.ve.timeline.domain.ACTION_EDIT_VIDEO_VOLUME
import com.fenriro.android.sdk.ve.timeline.domain.ACTION_PROVIDE_CONTENT
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import kotlinx.parcelize.Parcelize

/**
 * iconAttrResId is a theme attribute rather than a drawable id, so the icon depends on the active
 * theme.
 */
sealed class MusicEffectTimelineEditorAction(
    iconAttrResId: Int,
    nameResId: Int,
    category: Int
) : TimelineEffectEditorAction(iconAttrResId, nameResId, category) {

    /**
     * Edit, Effects and Delete share ACTION_EDIT_CONTENT, which groups them as actions on an
     * existing track.
     */
    @Parcelize
    class Edit : MusicEffectTimelineEditorAction(
        R.attr.music_editor_icon_track_edit,
        R.string.action_edit,
        category = ACTION_EDIT_CONTENT
    ),
        Parcelable

    @Parcelize
    class Effects : MusicEffectTimelineEditorAction(
        R.attr.music_editor_icon_track_effects,
        R.string.action_effects,
        category = ACTION_EDIT_CONTENT
    ),
        Parcelable

    /**
     * Volume is the only action in the ACTION_EDIT_VIDEO_VOLUME category.
     */
    @Parcelize
    class Volume : MusicEffectTimelineEditorAction(
        R.attr.music_editor_icon_track_volume,
        R.string.action_volume,
        category = ACTION_EDIT_VIDEO_VOLUME
    ),
        Parcelable

    @Parcelize
    class Delete : MusicEffectTimelineEditorAction(
        R.attr.music_editor_icon_track_delete,
        R.string.action_delete,
        category = ACTION_EDIT_CONTENT
    ),
        Parcelable

    /**
     * AddTrack, AddEffect and AddVoiceRecording share ACTION_PROVIDE_CONTENT, which sets them
     * apart from the actions that edit an existing track.
     */
    @Parcelize
    class AddTrack : MusicEffectTimelineEditorAction(
        R.attr.music_editor_icon_tracks,
        R.string.action_add_music_track,
        category = ACTION_PROVIDE_CONTENT
    ),
        Parcelable

    @Parcelize
    class AddEffect : MusicEffectTimelineEditorAction(
        R.attr.music_editor_icon_effects,
        R.string.action_add_music_effect,
        category = ACTION_PROVIDE_CONTENT
    ),
        Parcelable

    @Parcelize
    class AddVoiceRecording : MusicEffectTimelineEditorAction(
        R.attr.music_editor_icon_track_recording,
        R.string.action_add_voice_recording,
        category = ACTION_PROVIDE_CONTENT
    ),
        Parcelable
}
