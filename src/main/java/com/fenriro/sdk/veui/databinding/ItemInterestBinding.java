/*
 * Binds the item_interest layout, whose AppCompatTextView root is also exposed as
 * interestEditView. The inflate methods create the layout and pass the root to bind, which checks
 * for null and casts it for both fields.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ItemInterestBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  @NonNull
  public final AppCompatTextView interestEditView;

  private ItemInterestBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView interestEditView) {
    this.rootView = rootView;
    this.interestEditView = interestEditView;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInterestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInterestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept apart from inflation so that the view handed to bind is the text view
    // root, with layout params taken from the parent.
    View root = inflater.inflate(R.layout.item_interest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInterestBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The edit view is the root itself, so both fields refer to one AppCompatTextView and no
    // lookup can fail.
    AppCompatTextView interestEditView = (AppCompatTextView) rootView;

    return new ItemInterestBinding((AppCompatTextView) rootView, interestEditView);
  }
}
