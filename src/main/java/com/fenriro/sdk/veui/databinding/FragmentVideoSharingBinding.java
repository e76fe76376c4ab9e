/*
 * Binds the fragment_video_sharing layout to typed fields under a ConstraintLayout root: a close
 * button, an export progress throbber, four text views whose names end in Btn, a preview frame, a
 * rounded preview image and a heading text view. inflate builds the tree and delegates to bind,
 * which looks up all nine children by id in declaration order. It returns the holder only when
 * each child is found. The first absent id stops the search and is reported in a
 * NullPointerException.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.RoundedImageView;
import com.fenriro.sdk.core.ui.widget.ThrobberView;
import com.fenriro.sdk.veui.R;

public final class FragmentVideoSharingBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which returns it typed as a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton closeButton;

  @NonNull
  public final ThrobberView exportProgressView;

  @NonNull
  public final TextView fbReelsBtn;

  @NonNull
  public final TextView fbStoriesBtn;

  @NonNull
  public final TextView instagramStoriesBtn;

  @NonNull
  public final TextView othersBtn;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final RoundedImageView previewImageView;

  @NonNull
  public final TextView shareVideoTextView;

  private FragmentVideoSharingBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton closeButton, @NonNull ThrobberView exportProgressView,
      @NonNull TextView fbReelsBtn, @NonNull TextView fbStoriesBtn,
      @NonNull TextView instagramStoriesBtn, @NonNull TextView othersBtn,
      @NonNull FrameLayout previewContainer, @NonNull RoundedImageView previewImageView,
      @NonNull TextView shareVideoTextView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.exportProgressView = exportProgressView;
    this.fbReelsBtn = fbReelsBtn;
    this.fbStoriesBtn = fbStoriesBtn;
    this.instagramStoriesBtn = instagramStoriesBtn;
    this.othersBtn = othersBtn;
    this.previewContainer = previewContainer;
    this.previewImageView = previewImageView;
    this.shareVideoTextView = shareVideoTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoSharingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoSharingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind always receives the layout's own root; when
    // attachToParent is true the root is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_video_sharing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoSharingBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that was not found.
    int id;
    // id is set before each findViewById, so a break leaves the id of the first missing view; with
    // closeButton and exportProgressView present but fbReelsBtn missing, the exception names
    // fbReelsBtn and the remaining six views are not searched.
    missingId: {
      id = R.id.closeButton;
      AppCompatButton closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.exportProgressView;
      ThrobberView exportProgressView = rootView.findViewById(id);
      if (exportProgressView == null) {
        break missingId;
      }

      id = R.id.fbReelsBtn;
      TextView fbReelsBtn = rootView.findViewById(id);
      if (fbReelsBtn == null) {
        break missingId;
      }

      id = R.id.fbStoriesBtn;
      TextView fbStoriesBtn = rootView.findViewById(id);
      if (fbStoriesBtn == null) {
        break missingId;
      }

      id = R.id.instagramStoriesBtn;
      TextView instagramStoriesBtn = rootView.findViewById(id);
      if (instagramStoriesBtn == null) {
        break missingId;
      }

      id = R.id.othersBtn;
      TextView othersBtn = rootView.findViewById(id);
      if (othersBtn == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      FrameLayout previewContainer = rootView.findViewById(id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.previewImageView;
      // findViewById searches the whole subtree of the root, so this view is found at any depth,
      // inside previewContainer or not.
      RoundedImageView previewImageView = rootView.findViewById(id);
      if (previewImageView == null) {
        break missingId;
      }

      id = R.id.shareVideoTextView;
      TextView shareVideoTextView = rootView.findViewById(id);
      if (shareVideoTextView == null) {
        break missingId;
      }

      // Casts the root to ConstraintLayout; a different root type throws ClassCastException before
      // the holder is built.
      return new FragmentVideoSharingBinding((ConstraintLayout) rootView, closeButton,
          exportProgressView, fbReelsBtn, fbStoriesBtn, instagramStoriesBtn, othersBtn,
          previewContainer, previewImageView, shareVideoTextView);
    }
    // Only a break reaches here; the failing id is turned into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
