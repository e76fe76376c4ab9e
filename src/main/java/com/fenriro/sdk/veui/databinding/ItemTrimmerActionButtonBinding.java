/*
 * Wraps the item trimmer action button layout. inflate builds the view tree, and bind finds the
 * icon and label children by id and keeps them with the ConstraintLayout root in one immutable
 * holder. Both inflate overloads end in bind, so a caller gets either a full binding or an
 * exception naming the first absent id.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ItemTrimmerActionButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView trimmerActionButtonIcon;

  @NonNull
  public final AppCompatTextView trimmerActionButtonLabel;

  private ItemTrimmerActionButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView trimmerActionButtonIcon,
      @NonNull AppCompatTextView trimmerActionButtonLabel) {
    this.rootView = rootView;
    this.trimmerActionButtonIcon = trimmerActionButtonIcon;
    this.trimmerActionButtonLabel = trimmerActionButtonLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrimmerActionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no container layout params and stays detached until a
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrimmerActionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens separately through addView,
    // so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_trimmer_action_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrimmerActionButtonBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.trimmerActionButtonIcon;
      ImageView trimmerActionButtonIcon = rootView.findViewById(id);
      if (trimmerActionButtonIcon == null) {
        break missingId;
      }

      id = R.id.trimmerActionButtonLabel;
      AppCompatTextView trimmerActionButtonLabel = rootView.findViewById(id);
      if (trimmerActionButtonLabel == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ItemTrimmerActionButtonBinding((ConstraintLayout) rootView, trimmerActionButtonIcon,
          trimmerActionButtonLabel);
    }
    // getResourceName turns the numeric id into its resource name, so a layout lacking the label
    // reports the label's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
