/*
 * Binds the item_editor_lut layout, whose root is a CheckableArEffectView and has no bound
 * children. Both inflate paths end in bind, which rejects a null root and casts it to that view
 * type.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.CheckableArEffectView;
import com.fenriro.sdk.veui.R;

public final class ItemEditorLutBinding implements ViewBinding {
  @NonNull
  private final CheckableArEffectView rootView;

  private ItemEditorLutBinding(@NonNull CheckableArEffectView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CheckableArEffectView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEditorLutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEditorLutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; a true attachToParent then needs a non-null parent
    // for the addView call.
    View root = inflater.inflate(R.layout.item_editor_lut, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEditorLutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is not a CheckableArEffectView.
    return new ItemEditorLutBinding((CheckableArEffectView) rootView);
  }
}
