/*
 * Holds typed references to the views of the item_track layout: text views for the name, duration
 * and a use button, image views, a Lottie animation view, a seek bar, a LinearLayout, a constraint
 * Barrier and the ConstraintLayout root. inflate inflates that layout and passes the root to bind.
 * bind looks each child up by id in a fixed order and throws a NullPointerException naming the
 * first id it does not find. A returned binding therefore has every public field set, and
 * trackItemParentView is the same object as the root.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.fenriro.sdk.audiobrowser.R;

public final class ItemTrackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout trackDes;

  @NonNull
  public final LottieAnimationView trackDownloadingAnimationView;

  @NonNull
  public final ImageView trackDownloadingCancelButton;

  @NonNull
  public final TextView trackDuration;

  /**
   * A Barrier is a ConstraintLayout helper that positions other views through constraints and is
   * not drawn. It must still exist under this id for bind to succeed.
   */
  @NonNull
  public final Barrier trackEndBarrier;

  @NonNull
  public final ImageView trackErrorImage;

  /**
   * Set from the root view rather than from a lookup, so it always equals getRoot().
   */
  @NonNull
  public final ConstraintLayout trackItemParentView;

  @NonNull
  public final TextView trackName;

  @NonNull
  public final ImageView trackPlaybackBtn;

  @NonNull
  public final AppCompatSeekBar trackSeekBar;

  @NonNull
  public final TextView trackUseBtn;

  private ItemTrackBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout trackDes,
      @NonNull LottieAnimationView trackDownloadingAnimationView,
      @NonNull ImageView trackDownloadingCancelButton, @NonNull TextView trackDuration,
      @NonNull Barrier trackEndBarrier, @NonNull ImageView trackErrorImage,
      @NonNull ConstraintLayout trackItemParentView, @NonNull TextView trackName,
      @NonNull ImageView trackPlaybackBtn, @NonNull AppCompatSeekBar trackSeekBar,
      @NonNull TextView trackUseBtn) {
    this.rootView = rootView;
    this.trackDes = trackDes;
    this.trackDownloadingAnimationView = trackDownloadingAnimationView;
    this.trackDownloadingCancelButton = trackDownloadingCancelButton;
    this.trackDuration = trackDuration;
    this.trackEndBarrier = trackEndBarrier;
    this.trackErrorImage = trackErrorImage;
    this.trackItemParentView = trackItemParentView;
    this.trackName = trackName;
    this.trackPlaybackBtn = trackPlaybackBtn;
    this.trackSeekBar = trackSeekBar;
    this.trackUseBtn = trackUseBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout parameters for the root. The root is added below, and only if
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_track, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrackBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.trackDes;
      LinearLayout trackDes = rootView.findViewById(id);
      if (trackDes == null) {
        break missingId;
      }

      id = R.id.trackDownloadingAnimationView;
      LottieAnimationView trackDownloadingAnimationView = rootView.findViewById(id);
      if (trackDownloadingAnimationView == null) {
        break missingId;
      }

      id = R.id.trackDownloadingCancelButton;
      ImageView trackDownloadingCancelButton = rootView.findViewById(id);
      if (trackDownloadingCancelButton == null) {
        break missingId;
      }

      id = R.id.trackDuration;
      TextView trackDuration = rootView.findViewById(id);
      if (trackDuration == null) {
        break missingId;
      }

      id = R.id.trackEndBarrier;
      Barrier trackEndBarrier = rootView.findViewById(id);
      if (trackEndBarrier == null) {
        break missingId;
      }

      id = R.id.trackErrorImage;
      ImageView trackErrorImage = rootView.findViewById(id);
      if (trackErrorImage == null) {
        break missingId;
      }

      // The cast sits between the trackErrorImage and trackName lookups and leaves id unchanged.
      // With a root that is not a ConstraintLayout, the ClassCastException here comes before any
      // later missing view could be reported.
      ConstraintLayout trackItemParentView = (ConstraintLayout) rootView;

      id = R.id.trackName;
      TextView trackName = rootView.findViewById(id);
      if (trackName == null) {
        break missingId;
      }

      id = R.id.trackPlaybackBtn;
      ImageView trackPlaybackBtn = rootView.findViewById(id);
      if (trackPlaybackBtn == null) {
        break missingId;
      }

      id = R.id.trackSeekBar;
      AppCompatSeekBar trackSeekBar = rootView.findViewById(id);
      if (trackSeekBar == null) {
        break missingId;
      }

      id = R.id.trackUseBtn;
      TextView trackUseBtn = rootView.findViewById(id);
      if (trackUseBtn == null) {
        break missingId;
      }

      return new ItemTrackBinding((ConstraintLayout) rootView, trackDes,
          trackDownloadingAnimationView, trackDownloadingCancelButton, trackDuration,
          trackEndBarrier, trackErrorImage, trackItemParentView, trackName, trackPlaybackBtn,
          trackSeekBar, trackUseBtn);
    }
    // id holds the failing lookup. For instance, if trackSeekBar is absent, the message names
    // trackSeekBar, and trackUseBtn is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
