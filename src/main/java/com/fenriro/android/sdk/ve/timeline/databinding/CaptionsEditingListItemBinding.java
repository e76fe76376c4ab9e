/*
 * Binds the captions editing list item layout by inflating it or taking an inflated root, looking
 * up an EditText and an ImageView by id, and keeping them with the ConstraintLayout root in final
 * fields. Both inflate overloads end in bind, so the missing-view check runs on every path, and a
 * binding exists only once both views were found.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class CaptionsEditingListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText captionsSegment;

  @NonNull
  public final ImageView playButton;

  private CaptionsEditingListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText captionsSegment, @NonNull ImageView playButton) {
    this.rootView = rootView;
    this.captionsSegment = captionsSegment;
    this.playButton = playButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptionsEditingListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptionsEditingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater use the parent's layout params without
    // attaching. Attaching here would make inflate return the parent, and bind would then search
    // the wrong view.
    View root = inflater.inflate(R.layout.captions_editing_list_item, parent, false);
    // When attachToParent is true, parent must be non-null. The one-argument overload passes null
    // with false, so it never reaches addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaptionsEditingListItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.captionsSegment;
      EditText captionsSegment = rootView.findViewById(id);
      if (captionsSegment == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageView playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed, so a root of another type fails with
      // ClassCastException at this point.
      return new CaptionsEditingListItemBinding((ConstraintLayout) rootView, captionsSegment,
          playButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
