/*
 * Binds the item_transition layout: a LinearLayout root holding a transition image, a thumbnail
 * FrameLayout and a title. The inflate methods create the layout and delegate to bind. bind looks
 * up the three children in a fixed order, reuses the root as transitionParent, and throws with the
 * first missing child's resource name.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ItemTransitionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView transitionItemImage;

  @NonNull
  public final FrameLayout transitionItemThumb;

  @NonNull
  public final TextView transitionItemTitle;

  @NonNull
  public final LinearLayout transitionParent;

  private ItemTransitionBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView transitionItemImage, @NonNull FrameLayout transitionItemThumb,
      @NonNull TextView transitionItemTitle, @NonNull LinearLayout transitionParent) {
    this.rootView = rootView;
    this.transitionItemImage = transitionItemImage;
    this.transitionItemThumb = transitionItemThumb;
    this.transitionItemTitle = transitionItemTitle;
    this.transitionParent = transitionParent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTransitionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTransitionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. The separate addView keeps the returned view the
    // LinearLayout root that bind casts.
    View root = inflater.inflate(R.layout.item_transition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTransitionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The lookup order (image, thumb, title) decides which id is reported when several children
    // are missing.
    missingId: {
      id = R.id.transitionItemImage;
      AppCompatImageView transitionItemImage = rootView.findViewById(id);
      if (transitionItemImage == null) {
        break missingId;
      }

      id = R.id.transitionItemThumb;
      FrameLayout transitionItemThumb = rootView.findViewById(id);
      if (transitionItemThumb == null) {
        break missingId;
      }

      id = R.id.transitionItemTitle;
      TextView transitionItemTitle = rootView.findViewById(id);
      if (transitionItemTitle == null) {
        break missingId;
      }

      // transitionParent is the root itself, so it needs no lookup and can never be the missing
      // view.
      LinearLayout transitionParent = (LinearLayout) rootView;

      // rootView and transitionParent hold the same LinearLayout, so the binding has five fields
      // but only four distinct views.
      return new ItemTransitionBinding((LinearLayout) rootView, transitionItemImage,
          transitionItemThumb, transitionItemTitle, transitionParent);
    }
    // For example, if the image and thumb are found but the title is not, id was last set to the
    // title's resource and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
