/*
 * View binding for the selected gallery thumbnail item. inflate inflates that layout and attaches
 * it to the parent only on request. bind looks up the duration label and the rounded thumbnail by
 * ID and wraps them together with the root, which must be a ConstraintLayout. A missing view
 * raises NullPointerException naming the missing resource.
 */
package com.fenriro.sdk.gallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.RoundedImageView;
import com.fenriro.sdk.gallery.R;

public final class ItemSelectedGalleryThumbnailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView selectedDurationLabelView;

  @NonNull
  public final RoundedImageView selectedThumbnailImageView;

  private ItemSelectedGalleryThumbnailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView selectedDurationLabelView,
      @NonNull RoundedImageView selectedThumbnailImageView) {
    this.rootView = rootView;
    this.selectedDurationLabelView = selectedDurationLabelView;
    this.selectedThumbnailImageView = selectedThumbnailImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSelectedGalleryThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no parent layout params apply and the view is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectedGalleryThumbnailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the returned root is the inflated view itself;
    // attaching is left to the addView call below when requested.
    View root = inflater.inflate(R.layout.item_selected_gallery_thumbnail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectedGalleryThumbnailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block with id holding the ID that failed, which the
    // code after the block reports; if all lookups succeed, the method returns inside the block.
    missingId: {
      id = R.id.selectedDurationLabelView;
      TextView selectedDurationLabelView = rootView.findViewById(id);
      if (selectedDurationLabelView == null) {
        break missingId;
      }

      id = R.id.selectedThumbnailImageView;
      RoundedImageView selectedThumbnailImageView = rootView.findViewById(id);
      if (selectedThumbnailImageView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ItemSelectedGalleryThumbnailBinding((ConstraintLayout) rootView,
          selectedDurationLabelView, selectedThumbnailImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
