/*
 * Holds references to the thirteen child views of the item_music_library_track layout beneath a
 * ConstraintLayout root. These include text views for names and length, image buttons, two
 * circular progress indicators, image views, frame layouts and a plain tap-area view. Both inflate
 * overloads inflate that layout and pass its root to bind, which resolves each child by id and
 * stops at the first absent one. The fields are final and set only by the private constructor, so
 * a binding's view references never change after bind returns.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.audiobrowser.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ItemMusicLibraryTrackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView artistName;

  @NonNull
  public final FrameLayout background;

  @NonNull
  public final FrameLayout buttonsContainer;

  @NonNull
  public final CircularProgressIndicator downloadProgress;

  @NonNull
  public final AppCompatImageView playStopView;

  @NonNull
  public final AppCompatImageButton trackAccept;

  @NonNull
  public final AppCompatImageButton trackBookmark;

  @NonNull
  public final AppCompatImageButton trackCancel;

  @NonNull
  public final AppCompatImageView trackCover;

  @NonNull
  public final TextView trackLength;

  @NonNull
  public final TextView trackName;

  @NonNull
  public final CircularProgressIndicator trackProgress;

  /**
   * Typed as a plain View, so callers get no widget-specific methods on it. bind only requires
   * that some view with this id exists in the layout.
   */
  @NonNull
  public final View trackTapArea;

  /**
   * Private so that instances are created only by bind, after every lookup has succeeded.
   */
  private ItemMusicLibraryTrackBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView artistName, @NonNull FrameLayout background,
      @NonNull FrameLayout buttonsContainer,
      @NonNull CircularProgressIndicator downloadProgress,
      @NonNull AppCompatImageView playStopView, @NonNull AppCompatImageButton trackAccept,
      @NonNull AppCompatImageButton trackBookmark, @NonNull AppCompatImageButton trackCancel,
      @NonNull AppCompatImageView trackCover, @NonNull TextView trackLength,
      @NonNull TextView trackName, @NonNull CircularProgressIndicator trackProgress,
      @NonNull View trackTapArea) {
    this.rootView = rootView;
    this.artistName = artistName;
    this.background = background;
    this.buttonsContainer = buttonsContainer;
    this.downloadProgress = downloadProgress;
    this.playStopView = playStopView;
    this.trackAccept = trackAccept;
    this.trackBookmark = trackBookmark;
    this.trackCancel = trackCancel;
    this.trackCover = trackCover;
    this.trackLength = trackLength;
    this.trackName = trackName;
    this.trackProgress = trackProgress;
    this.trackTapArea = trackTapArea;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicLibraryTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicLibraryTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false keeps the inflater's return value the inflated root rather than the parent,
    // which is what bind must receive. The parent, if any, still supplies layout parameters.
    View root = inflater.inflate(R.layout.item_music_library_track, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicLibraryTrackBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Lookups run in alphabetical id order, from artistName to trackTapArea. Adding a view to the
    // layout means adding a lookup here, a field, and a constructor parameter in the matching
    // position.
    missingId: {
      id = R.id.artistName;
      TextView artistName = rootView.findViewById(id);
      if (artistName == null) {
        break missingId;
      }

      id = R.id.background;
      FrameLayout background = rootView.findViewById(id);
      if (background == null) {
        break missingId;
      }

      id = R.id.buttonsContainer;
      FrameLayout buttonsContainer = rootView.findViewById(id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.downloadProgress;
      CircularProgressIndicator downloadProgress = rootView.findViewById(id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.playStopView;
      AppCompatImageView playStopView = rootView.findViewById(id);
      if (playStopView == null) {
        break missingId;
      }

      id = R.id.trackAccept;
      AppCompatImageButton trackAccept = rootView.findViewById(id);
      if (trackAccept == null) {
        break missingId;
      }

      id = R.id.trackBookmark;
      AppCompatImageButton trackBookmark = rootView.findViewById(id);
      if (trackBookmark == null) {
        break missingId;
      }

      id = R.id.trackCancel;
      AppCompatImageButton trackCancel = rootView.findViewById(id);
      if (trackCancel == null) {
        break missingId;
      }

      id = R.id.trackCover;
      AppCompatImageView trackCover = rootView.findViewById(id);
      if (trackCover == null) {
        break missingId;
      }

      id = R.id.trackLength;
      TextView trackLength = rootView.findViewById(id);
      if (trackLength == null) {
        break missingId;
      }

      id = R.id.trackName;
      TextView trackName = rootView.findViewById(id);
      if (trackName == null) {
        break missingId;
      }

      id = R.id.trackProgress;
      CircularProgressIndicator trackProgress = rootView.findViewById(id);
      if (trackProgress == null) {
        break missingId;
      }

      id = R.id.trackTapArea;
      View trackTapArea = rootView.findViewById(id);
      if (trackTapArea == null) {
        break missingId;
      }

      // The root cast happens only after all thirteen lookups succeed. A layout missing a child
      // therefore reports the missing id even if its root is not a ConstraintLayout.
      return new ItemMusicLibraryTrackBinding((ConstraintLayout) rootView, artistName, background,
          buttonsContainer, downloadProgress, playStopView, trackAccept, trackBookmark, trackCancel,
          trackCover, trackLength, trackName, trackProgress, trackTapArea);
    }
    // For example, if the first twelve views are found but trackTapArea is not, id still equals
    // R.id.trackTapArea and the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
