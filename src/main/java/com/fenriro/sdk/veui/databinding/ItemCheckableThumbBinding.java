/*
 * Binds the item_checkable_thumb layout, giving typed access to a duration label and a bordered
 * thumbnail inside a FrameLayout root. The inflate methods build the layout and hand its root to
 * bind. bind resolves both children by id and throws on the first one it cannot find.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.BorderedImageView;
import com.fenriro.sdk.veui.R;

public final class ItemCheckableThumbBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView thumbDurationView;

  @NonNull
  public final BorderedImageView thumbImageView;

  private ItemCheckableThumbBinding(@NonNull FrameLayout rootView,
      @NonNull TextView thumbDurationView, @NonNull BorderedImageView thumbImageView) {
    this.rootView = rootView;
    this.thumbDurationView = thumbDurationView;
    this.thumbImageView = thumbImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCheckableThumbBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCheckableThumbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the root its layout params but leaves it
    // unattached, so the inflater returns the root itself for bind.
    View root = inflater.inflate(R.layout.item_checkable_thumb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCheckableThumbBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.thumbDurationView;
      TextView thumbDurationView = rootView.findViewById(id);
      if (thumbDurationView == null) {
        break missingId;
      }

      id = R.id.thumbImageView;
      BorderedImageView thumbImageView = rootView.findViewById(id);
      if (thumbImageView == null) {
        break missingId;
      }

      // Only the root is cast; the children were already typed by findViewById's generic return.
      return new ItemCheckableThumbBinding((FrameLayout) rootView, thumbDurationView, thumbImageView);
    }
    // id is the last id assigned before the break. If the duration view is missing, the thumbnail
    // is never looked up and the message names the duration view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
