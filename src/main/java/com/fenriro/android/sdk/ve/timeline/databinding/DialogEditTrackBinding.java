/*
 * Holds direct references to the views of the dialog_edit_track layout: a track name and done
 * button, duration and position texts, a volume seek bar with its label and percent texts, fade-in
 * and fade-out seek bars with title and value texts, a fade group, a guideline and a trimmer view.
 * Both inflate methods end in bind, which looks up each view by id and only then calls the private
 * constructor. The fields point at the same view instances the hierarchy holds, so changes made
 * through them show on screen.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerContainerView;

/**
 * Every field is set only by bind after a non-null lookup, so a constructed binding never holds a
 * null view; the root is reached through getRoot rather than a public field.
 */
public final class DialogEditTrackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView audioDurationTextView;

  @NonNull
  public final TextView audioDurationTitleTextView;

  @NonNull
  public final SeekBar audioFadeInSeekBar;

  @NonNull
  public final TextView audioFadeInTitleView;

  @NonNull
  public final TextView audioFadeInValueView;

  @NonNull
  public final SeekBar audioFadeOutSeekBar;

  @NonNull
  public final TextView audioFadeOutTitleView;

  @NonNull
  public final TextView audioFadeOutValueView;

  @NonNull
  public final TextView audioPositionTextView;

  @NonNull
  public final SeekBar audioVolumeSeekBar;

  @NonNull
  public final ImageView editTrackDoneBtn;

  @NonNull
  public final TextView editTrackName;

  @NonNull
  public final TextView editTrackVolumeLabelView;

  @NonNull
  public final TextView editTrackVolumePercentView;

  /**
   * A ConstraintLayout Group changes the visibility of every view it references at once; which
   * views those are is set in the layout, not here.
   */
  @NonNull
  public final Group groupOfFades;

  @NonNull
  public final Guideline midGuideline;

  @NonNull
  public final MediaTrimmerContainerView trimmerView;

  /**
   * Private, so bind is the only way to build the object; it stores references and does no checks
   * of its own.
   */
  private DialogEditTrackBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView audioDurationTextView, @NonNull TextView audioDurationTitleTextView,
      @NonNull SeekBar audioFadeInSeekBar, @NonNull TextView audioFadeInTitleView,
      @NonNull TextView audioFadeInValueView, @NonNull SeekBar audioFadeOutSeekBar,
      @NonNull TextView audioFadeOutTitleView, @NonNull TextView audioFadeOutValueView,
      @NonNull TextView audioPositionTextView, @NonNull SeekBar audioVolumeSeekBar,
      @NonNull ImageView editTrackDoneBtn, @NonNull TextView editTrackName,
      @NonNull TextView editTrackVolumeLabelView, @NonNull TextView editTrackVolumePercentView,
      @NonNull Group groupOfFades, @NonNull Guideline midGuideline,
      @NonNull MediaTrimmerContainerView trimmerView) {
    this.rootView = rootView;
    this.audioDurationTextView = audioDurationTextView;
    this.audioDurationTitleTextView = audioDurationTitleTextView;
    this.audioFadeInSeekBar = audioFadeInSeekBar;
    this.audioFadeInTitleView = audioFadeInTitleView;
    this.audioFadeInValueView = audioFadeInValueView;
    this.audioFadeOutSeekBar = audioFadeOutSeekBar;
    this.audioFadeOutTitleView = audioFadeOutTitleView;
    this.audioFadeOutValueView = audioFadeOutValueView;
    this.audioPositionTextView = audioPositionTextView;
    this.audioVolumeSeekBar = audioVolumeSeekBar;
    this.editTrackDoneBtn = editTrackDoneBtn;
    this.editTrackName = editTrackName;
    this.editTrackVolumeLabelView = editTrackVolumeLabelView;
    this.editTrackVolumePercentView = editTrackVolumePercentView;
    this.groupOfFades = groupOfFades;
    this.midGuideline = midGuideline;
    this.trimmerView = trimmerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent, so the root's layout attributes are not turned into LayoutParams
   * until the view is added somewhere later.
   */
  @NonNull
  public static DialogEditTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout root rather than the
    // parent, which is what bind needs; a non-null parent still lets the inflater build
    // LayoutParams that fit it.
    View root = inflater.inflate(R.layout.dialog_edit_track, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the seventeen child views in field order; the first one findViewById cannot find
   * stops the search, so only that id appears in the error even when several are missing.
   */
  @NonNull
  public static DialogEditTrackBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      id = R.id.audioDurationTextView;
      // The typed assignment casts whatever view carries this id, so a view of another class
      // throws ClassCastException here instead of taking the missing-view path.
      TextView audioDurationTextView = rootView.findViewById(id);
      if (audioDurationTextView == null) {
        break missingId;
      }

      id = R.id.audioDurationTitleTextView;
      TextView audioDurationTitleTextView = rootView.findViewById(id);
      if (audioDurationTitleTextView == null) {
        break missingId;
      }

      id = R.id.audioFadeInSeekBar;
      SeekBar audioFadeInSeekBar = rootView.findViewById(id);
      if (audioFadeInSeekBar == null) {
        break missingId;
      }

      id = R.id.audioFadeInTitleView;
      TextView audioFadeInTitleView = rootView.findViewById(id);
      if (audioFadeInTitleView == null) {
        break missingId;
      }

      id = R.id.audioFadeInValueView;
      TextView audioFadeInValueView = rootView.findViewById(id);
      if (audioFadeInValueView == null) {
        break missingId;
      }

      id = R.id.audioFadeOutSeekBar;
      SeekBar audioFadeOutSeekBar = rootView.findViewById(id);
      if (audioFadeOutSeekBar == null) {
        break missingId;
      }

      id = R.id.audioFadeOutTitleView;
      TextView audioFadeOutTitleView = rootView.findViewById(id);
      if (audioFadeOutTitleView == null) {
        break missingId;
      }

      id = R.id.audioFadeOutValueView;
      TextView audioFadeOutValueView = rootView.findViewById(id);
      if (audioFadeOutValueView == null) {
        break missingId;
      }

      id = R.id.audioPositionTextView;
      TextView audioPositionTextView = rootView.findViewById(id);
      if (audioPositionTextView == null) {
        break missingId;
      }

      id = R.id.audioVolumeSeekBar;
      SeekBar audioVolumeSeekBar = rootView.findViewById(id);
      if (audioVolumeSeekBar == null) {
        break missingId;
      }

      id = R.id.editTrackDoneBtn;
      ImageView editTrackDoneBtn = rootView.findViewById(id);
      if (editTrackDoneBtn == null) {
        break missingId;
      }

      id = R.id.editTrackName;
      TextView editTrackName = rootView.findViewById(id);
      if (editTrackName == null) {
        break missingId;
      }

      id = R.id.editTrackVolumeLabelView;
      TextView editTrackVolumeLabelView = rootView.findViewById(id);
      if (editTrackVolumeLabelView == null) {
        break missingId;
      }

      id = R.id.editTrackVolumePercentView;
      TextView editTrackVolumePercentView = rootView.findViewById(id);
      if (editTrackVolumePercentView == null) {
        break missingId;
      }

      id = R.id.groupOfFades;
      Group groupOfFades = rootView.findViewById(id);
      if (groupOfFades == null) {
        break missingId;
      }

      id = R.id.midGuideline;
      Guideline midGuideline = rootView.findViewById(id);
      if (midGuideline == null) {
        break missingId;
      }

      id = R.id.trimmerView;
      MediaTrimmerContainerView trimmerView = rootView.findViewById(id);
      if (trimmerView == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the cast throws ClassCastException if
      // the layout root is not a ConstraintLayout.
      return new DialogEditTrackBinding((ConstraintLayout) rootView, audioDurationTextView,
          audioDurationTitleTextView, audioFadeInSeekBar, audioFadeInTitleView, audioFadeInValueView,
          audioFadeOutSeekBar, audioFadeOutTitleView, audioFadeOutValueView, audioPositionTextView,
          audioVolumeSeekBar, editTrackDoneBtn, editTrackName, editTrackVolumeLabelView,
          editTrackVolumePercentView, groupOfFades, midGuideline, trimmerView);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so a missing
    // audioFadeInSeekBar gives a message ending in id/audioFadeInSeekBar rather than a bare
    // number; the local name does not clash with the block label, as Java keeps labels and
    // variables apart.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
