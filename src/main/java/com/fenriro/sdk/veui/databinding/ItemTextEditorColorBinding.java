/*
 * Binds the item_text_editor_color layout, whose only view is a CheckableColorView root. Both
 * inflate paths end in bind, which rejects a null root and casts it to that type.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.CheckableColorView;

public final class ItemTextEditorColorBinding implements ViewBinding {
  @NonNull
  private final CheckableColorView rootView;

  private ItemTextEditorColorBinding(@NonNull CheckableColorView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CheckableColorView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTextEditorColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTextEditorColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; a true attachToParent needs a non-null parent for
    // the addView call.
    View root = inflater.inflate(R.layout.item_text_editor_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTextEditorColorBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is not a CheckableColorView.
    return new ItemTextEditorColorBinding((CheckableColorView) rootView);
  }
}
