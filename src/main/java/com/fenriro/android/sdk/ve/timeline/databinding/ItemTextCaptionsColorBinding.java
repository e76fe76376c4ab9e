/*
 * Wraps the item_text_captions_color layout, whose root is itself a CaptionsCheckableColorView
 * with no child views bound, so getRoot is the only accessor.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;
import com.fenriro.android.sdk.ve.timeline.captions.CaptionsCheckableColorView;

public final class ItemTextCaptionsColorBinding implements ViewBinding {
  @NonNull
  private final CaptionsCheckableColorView rootView;

  private ItemTextCaptionsColorBinding(@NonNull CaptionsCheckableColorView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CaptionsCheckableColorView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTextCaptionsColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTextCaptionsColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the color view itself is returned and cast in bind; with
    // attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_text_captions_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTextCaptionsColorBinding bind(@NonNull View rootView) {
    // A null root throws with the parameter name; otherwise the cast below throws
    // ClassCastException if the inflated root is of another class.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemTextCaptionsColorBinding((CaptionsCheckableColorView) rootView);
  }
}
