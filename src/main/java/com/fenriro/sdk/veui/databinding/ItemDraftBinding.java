/*
 * Binds the item_draft layout, whose ConstraintLayout root holds a duration label, a rounded
 * thumbnail, a name label and an options button. The inflate methods create the layout and
 * delegate to bind. bind resolves four children in a fixed order, also exposes the root as
 * draftItemParent, and fails with the first missing child's resource name.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.RoundedImageView;
import com.fenriro.sdk.veui.R;

public final class ItemDraftBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView draftDurationText;

  @NonNull
  public final ConstraintLayout draftItemParent;

  @NonNull
  public final RoundedImageView draftItemThumbnailImage;

  @NonNull
  public final TextView draftNameText;

  @NonNull
  public final AppCompatImageView draftOptionsButton;

  private ItemDraftBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView draftDurationText, @NonNull ConstraintLayout draftItemParent,
      @NonNull RoundedImageView draftItemThumbnailImage, @NonNull TextView draftNameText,
      @NonNull AppCompatImageView draftOptionsButton) {
    this.rootView = rootView;
    this.draftDurationText = draftDurationText;
    this.draftItemParent = draftItemParent;
    this.draftItemThumbnailImage = draftItemThumbnailImage;
    this.draftNameText = draftNameText;
    this.draftOptionsButton = draftOptionsButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDraftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDraftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only sizes the root through its layout params. The manual addView below keeps the
    // returned view the layout root, as bind needs.
    View root = inflater.inflate(R.layout.item_draft, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDraftBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The lookup order (duration, thumbnail, name, options) decides which id is reported when
    // several views are missing.
    missingId: {
      id = R.id.draftDurationText;
      TextView draftDurationText = rootView.findViewById(id);
      if (draftDurationText == null) {
        break missingId;
      }

      // The root is reused as draftItemParent with no lookup, so nothing can go missing at this
      // step. The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      ConstraintLayout draftItemParent = (ConstraintLayout) rootView;

      id = R.id.draftItemThumbnailImage;
      RoundedImageView draftItemThumbnailImage = rootView.findViewById(id);
      if (draftItemThumbnailImage == null) {
        break missingId;
      }

      id = R.id.draftNameText;
      TextView draftNameText = rootView.findViewById(id);
      if (draftNameText == null) {
        break missingId;
      }

      id = R.id.draftOptionsButton;
      AppCompatImageView draftOptionsButton = rootView.findViewById(id);
      if (draftOptionsButton == null) {
        break missingId;
      }

      // rootView and draftItemParent refer to the same object, so changes through either field
      // affect one view.
      return new ItemDraftBinding((ConstraintLayout) rootView, draftDurationText, draftItemParent,
          draftItemThumbnailImage, draftNameText, draftOptionsButton);
    }
    // For example, if the thumbnail and options button are both missing, the break at the
    // thumbnail leaves id set to its resource, and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
