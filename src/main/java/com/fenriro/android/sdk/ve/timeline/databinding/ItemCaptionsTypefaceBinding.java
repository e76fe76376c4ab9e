/*
 * Wraps the item_captions_typeface layout, whose only bound view is its AppCompatTextView root, so
 * the binding exposes nothing but getRoot and needs no id lookups.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class ItemCaptionsTypefaceBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  private ItemCaptionsTypefaceBinding(@NonNull AppCompatTextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCaptionsTypefaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCaptionsTypefaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the text view itself, not the parent, reaches bind.
    View root = inflater.inflate(R.layout.item_captions_typeface, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCaptionsTypefaceBinding bind(@NonNull View rootView) {
    // The only failure paths are this null check, which names the parameter, and the cast below,
    // which throws ClassCastException if the layout root is not an AppCompatTextView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemCaptionsTypefaceBinding((AppCompatTextView) rootView);
  }
}
