/*
 * Binds the thirteen child views of the fragment_track_cut_bottom_sheet layout, including a
 * TrackCutView and several AppCompat text and image views, to public final fields. Each inflate
 * path produces the layout root and hands it to bind, which resolves the views in a fixed order
 * and constructs the binding only when all of them are present. A failed lookup ends with a
 * NullPointerException naming that view's id, so no binding holds a null field. The fields are
 * assigned once in the private constructor and never changed.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.audiobrowser.R;
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.widget.TrackCutView;

public final class FragmentTrackCutBottomSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView choosePart;

  /**
   * Declared as plain View, so only View methods are available without a cast; the same holds for
   * divider, trackBackground and trackCutBackground.
   */
  @NonNull
  public final View controlsBackground;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatTextView timeStart;

  @NonNull
  public final AppCompatTextView trackArtist;

  @NonNull
  public final View trackBackground;

  @NonNull
  public final AppCompatImageView trackCover;

  @NonNull
  public final AppCompatImageView trackCutApply;

  @NonNull
  public final View trackCutBackground;

  @NonNull
  public final AppCompatImageView trackCutClose;

  /**
   * Typed to the TrackCutView class, so the view found in bind must be an instance of it or the
   * assignment throws ClassCastException.
   */
  @NonNull
  public final TrackCutView trackCutView;

  @NonNull
  public final AppCompatTextView trackDuration;

  @NonNull
  public final AppCompatTextView trackTitle;

  /**
   * Private, so instances come only from bind, which supplies every argument non-null.
   */
  private FragmentTrackCutBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView choosePart, @NonNull View controlsBackground,
      @NonNull View divider, @NonNull AppCompatTextView timeStart,
      @NonNull AppCompatTextView trackArtist, @NonNull View trackBackground,
      @NonNull AppCompatImageView trackCover, @NonNull AppCompatImageView trackCutApply,
      @NonNull View trackCutBackground, @NonNull AppCompatImageView trackCutClose,
      @NonNull TrackCutView trackCutView, @NonNull AppCompatTextView trackDuration,
      @NonNull AppCompatTextView trackTitle) {
    this.rootView = rootView;
    this.choosePart = choosePart;
    this.controlsBackground = controlsBackground;
    this.divider = divider;
    this.timeStart = timeStart;
    this.trackArtist = trackArtist;
    this.trackBackground = trackBackground;
    this.trackCover = trackCover;
    this.trackCutApply = trackCutApply;
    this.trackCutBackground = trackCutBackground;
    this.trackCutClose = trackCutClose;
    this.trackCutView = trackCutView;
    this.trackDuration = trackDuration;
    this.trackTitle = trackTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTrackCutBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Root is inflated without a parent and left unattached; the caller adds getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTrackCutBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root rather than the parent, which is
    // what bind expects to receive.
    View root = inflater.inflate(R.layout.fragment_track_cut_bottom_sheet, parent, false);
    // If attachToParent is true, parent must be non-null since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTrackCutBottomSheetBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // Lookups run in the order of the fields. Example: if the first ten views resolve but
    // trackCutView returns null, the break leaves id at R.id.trackCutView, and trackDuration and
    // trackTitle are never looked up.
    missingId: {
      id = R.id.choosePart;
      AppCompatTextView choosePart = rootView.findViewById(id);
      if (choosePart == null) {
        break missingId;
      }

      id = R.id.controlsBackground;
      View controlsBackground = rootView.findViewById(id);
      if (controlsBackground == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.timeStart;
      AppCompatTextView timeStart = rootView.findViewById(id);
      if (timeStart == null) {
        break missingId;
      }

      id = R.id.trackArtist;
      AppCompatTextView trackArtist = rootView.findViewById(id);
      if (trackArtist == null) {
        break missingId;
      }

      id = R.id.trackBackground;
      View trackBackground = rootView.findViewById(id);
      if (trackBackground == null) {
        break missingId;
      }

      id = R.id.trackCover;
      AppCompatImageView trackCover = rootView.findViewById(id);
      if (trackCover == null) {
        break missingId;
      }

      id = R.id.trackCutApply;
      AppCompatImageView trackCutApply = rootView.findViewById(id);
      if (trackCutApply == null) {
        break missingId;
      }

      id = R.id.trackCutBackground;
      View trackCutBackground = rootView.findViewById(id);
      if (trackCutBackground == null) {
        break missingId;
      }

      id = R.id.trackCutClose;
      AppCompatImageView trackCutClose = rootView.findViewById(id);
      if (trackCutClose == null) {
        break missingId;
      }

      id = R.id.trackCutView;
      TrackCutView trackCutView = rootView.findViewById(id);
      if (trackCutView == null) {
        break missingId;
      }

      id = R.id.trackDuration;
      AppCompatTextView trackDuration = rootView.findViewById(id);
      if (trackDuration == null) {
        break missingId;
      }

      id = R.id.trackTitle;
      AppCompatTextView trackTitle = rootView.findViewById(id);
      if (trackTitle == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order; swapping two of the same type,
      // such as two AppCompatTextView values, would still compile but bind the wrong views.
      return new FragmentTrackCutBottomSheetBinding((ConstraintLayout) rootView, choosePart,
          controlsBackground, divider, timeStart, trackArtist, trackBackground, trackCover,
          trackCutApply, trackCutBackground, trackCutClose, trackCutView, trackDuration,
          trackTitle);
    }
    // getResourceName turns the integer id into its package:type/entry form for a readable
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
