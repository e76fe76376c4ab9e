/*
 * Holds the two views of the item_equalizer_effect layout, a CheckableEffectView and a
 * ThrobberView, under a ConstraintLayout root. Both inflate methods hand the inflated root to
 * bind, which finds each child by id, reports the first missing one by its resource name and only
 * then builds the object.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;
import com.fenriro.sdk.core.ui.widget.CheckableEffectView;
import com.fenriro.sdk.core.ui.widget.ThrobberView;

public final class ItemEqualizerEffectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckableEffectView equalizerItemEffectView;

  @NonNull
  public final ThrobberView equalizerItemThrobber;

  private ItemEqualizerEffectBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckableEffectView equalizerItemEffectView,
      @NonNull ThrobberView equalizerItemThrobber) {
    this.rootView = rootView;
    this.equalizerItemEffectView = equalizerItemEffectView;
    this.equalizerItemThrobber = equalizerItemThrobber;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEqualizerEffectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEqualizerEffectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent for LayoutParams without attaching, so bind gets the item root;
    // attaching follows the caller's flag, and a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.item_equalizer_effect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the effect view before the throbber, so when both are missing the error names
   * equalizerItemEffectView; the ConstraintLayout cast happens only after both are found.
   */
  @NonNull
  public static ItemEqualizerEffectBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      id = R.id.equalizerItemEffectView;
      CheckableEffectView equalizerItemEffectView = rootView.findViewById(id);
      if (equalizerItemEffectView == null) {
        break missingId;
      }

      id = R.id.equalizerItemThrobber;
      ThrobberView equalizerItemThrobber = rootView.findViewById(id);
      if (equalizerItemThrobber == null) {
        break missingId;
      }

      return new ItemEqualizerEffectBinding((ConstraintLayout) rootView, equalizerItemEffectView,
          equalizerItemThrobber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
