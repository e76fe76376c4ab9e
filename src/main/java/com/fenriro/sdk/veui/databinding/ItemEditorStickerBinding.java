/*
 * Binds the item_editor_sticker layout, whose root is an ImageView that is also exposed as
 * itemEditorStickerImage. The inflate methods create the layout and pass its root to bind, which
 * checks for null and casts once per field.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ItemEditorStickerBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView itemEditorStickerImage;

  private ItemEditorStickerBinding(@NonNull ImageView rootView,
      @NonNull ImageView itemEditorStickerImage) {
    this.rootView = rootView;
    this.itemEditorStickerImage = itemEditorStickerImage;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEditorStickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEditorStickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against the parent for its layout params but left unattached, so the
    // returned view is the ImageView itself.
    View root = inflater.inflate(R.layout.item_editor_sticker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEditorStickerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The sticker image is the root, not a child, so no id lookup is needed, and both fields hold
    // the same ImageView.
    ImageView itemEditorStickerImage = (ImageView) rootView;

    return new ItemEditorStickerBinding((ImageView) rootView, itemEditorStickerImage);
  }
}
