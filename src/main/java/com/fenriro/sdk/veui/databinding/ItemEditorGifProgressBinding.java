/*
 * Binds the item_editor_gif_progress layout, whose only bound view is its FrameLayout root. The
 * inflate methods create it and pass the root to bind, which just checks for null and casts.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ItemEditorGifProgressBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemEditorGifProgressBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEditorGifProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEditorGifProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root gets the parent's layout params but is attached separately, so bind receives the
    // root itself.
    View root = inflater.inflate(R.layout.item_editor_gif_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEditorGifProgressBinding bind(@NonNull View rootView) {
    // With no child lookups, a null root is the only input rejected before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemEditorGifProgressBinding((FrameLayout) rootView);
  }
}
