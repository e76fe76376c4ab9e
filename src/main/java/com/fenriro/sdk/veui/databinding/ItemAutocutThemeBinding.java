/*
 * Binds the item_autocut_theme layout, exposing its rounded theme image and title text as typed
 * fields. The inflate methods create the layout and pass its root to bind. bind checks that both
 * children exist before building the instance, so a returned binding never holds a null view.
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

import com.fenriro.sdk.core.ui.widget.RoundedImageView;
import com.fenriro.sdk.veui.R;

public final class ItemAutocutThemeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RoundedImageView autocutThemeImage;

  @NonNull
  public final TextView themeTitle;

  private ItemAutocutThemeBinding(@NonNull LinearLayout rootView,
      @NonNull RoundedImageView autocutThemeImage, @NonNull TextView themeTitle) {
    this.rootView = rootView;
    this.autocutThemeImage = autocutThemeImage;
    this.themeTitle = themeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAutocutThemeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAutocutThemeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching stays separate so bind gets the
    // inflated root, not the parent that LayoutInflater would return after attaching.
    View root = inflater.inflate(R.layout.item_autocut_theme, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAutocutThemeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.autocutThemeImage;
      RoundedImageView autocutThemeImage = rootView.findViewById(id);
      if (autocutThemeImage == null) {
        break missingId;
      }

      id = R.id.themeTitle;
      TextView themeTitle = rootView.findViewById(id);
      if (themeTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, or a ClassCastException is thrown.
      return new ItemAutocutThemeBinding((LinearLayout) rootView, autocutThemeImage, themeTitle);
    }
    // id still holds the lookup that failed, so the message names the exact missing child; the
    // image is checked before the title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
