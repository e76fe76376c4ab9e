/*
 * Wraps the item_actionable_visual_effect layout, whose single bound view is its
 * ActionableEffectView root. inflate builds the view and hands it to bind; bind throws
 * NullPointerException for a null view, then casts it and stores it.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.ActionableEffectView;

public final class ItemActionableVisualEffectBinding implements ViewBinding {
  @NonNull
  private final ActionableEffectView rootView;

  private ItemActionableVisualEffectBinding(@NonNull ActionableEffectView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ActionableEffectView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActionableVisualEffectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActionableVisualEffectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // bind always sees the inflated item itself because attaching is not left to the inflater;
    // with attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_actionable_visual_effect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActionableVisualEffectBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // If the inflated root is not an ActionableEffectView, this cast throws ClassCastException.
    return new ItemActionableVisualEffectBinding((ActionableEffectView) rootView);
  }
}
