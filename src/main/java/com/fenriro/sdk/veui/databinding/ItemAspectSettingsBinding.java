/*
 * Wraps the views of the item_aspect_settings layout so callers reach its description text and
 * bordered image through typed fields. Both inflate methods end in bind, and bind can also be
 * given a root that was inflated elsewhere. bind looks up each required child by id and throws if
 * one is absent, so every field of a built instance is non-null.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.BorderedImageView;
import com.fenriro.sdk.veui.R;

public final class ItemAspectSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView aspectSettingsDescription;

  @NonNull
  public final BorderedImageView aspectSettingsImage;

  @NonNull
  public final LinearLayout aspectSettingsParent;

  private ItemAspectSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView aspectSettingsDescription, @NonNull BorderedImageView aspectSettingsImage,
      @NonNull LinearLayout aspectSettingsParent) {
    this.rootView = rootView;
    this.aspectSettingsDescription = aspectSettingsDescription;
    this.aspectSettingsImage = aspectSettingsImage;
    this.aspectSettingsParent = aspectSettingsParent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAspectSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAspectSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that suit it. Attaching is done
    // separately because LayoutInflater returns the parent when it attaches, and bind needs the
    // layout root itself.
    View root = inflater.inflate(R.layout.item_aspect_settings, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAspectSettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.aspectSettingsDescription;
      TextView aspectSettingsDescription = rootView.findViewById(id);
      if (aspectSettingsDescription == null) {
        break missingId;
      }

      id = R.id.aspectSettingsImage;
      BorderedImageView aspectSettingsImage = rootView.findViewById(id);
      if (aspectSettingsImage == null) {
        break missingId;
      }

      // The root doubles as aspectSettingsParent, so both fields hold the same LinearLayout.
      LinearLayout aspectSettingsParent = (LinearLayout) rootView;

      return new ItemAspectSettingsBinding((LinearLayout) rootView, aspectSettingsDescription,
          aspectSettingsImage, aspectSettingsParent);
    }
    // This line is reached only through a break, with id holding the first missing view's id. For
    // example, if the description is found but the image is not, the message names the image's
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
