/*
 * Binds the no-connection layout, whose root must be a ConstraintLayout, to a title view, a
 * message view and a retry button. Both inflate overloads create a fresh view tree and pass its
 * root to bind. bind finds the three children by ID, and fails with a NullPointerException naming
 * the first one that is absent.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ViewNoConnectionBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the root, so getRoot can return that type without
   * a further cast by callers.
   */
  private final ConstraintLayout rootView;

  public final TextView noConnectionMessageView;

  public final Button noConnectionRetryButton;

  public final TextView noConnectionTitleView;

  private ViewNoConnectionBinding(ConstraintLayout rootView, TextView noConnectionMessageView,
      Button noConnectionRetryButton, TextView noConnectionTitleView) {
    this.rootView = rootView;
    this.noConnectionMessageView = noConnectionMessageView;
    this.noConnectionRetryButton = noConnectionRetryButton;
    this.noConnectionTitleView = noConnectionTitleView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  
  public static ViewNoConnectionBinding inflate(LayoutInflater inflater) {
    // With no parent, the root element's layout_ attributes have nothing to resolve against and
    // the root is left detached for the caller to place.
    return inflate(inflater, null, false);
  }

  
  public static ViewNoConnectionBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attachToRoot false so the parent only supplies layout params, and attaching is
    // done by hand afterwards; passing attachToParent true with a null parent therefore fails at
    // addView.
    View root = inflater.inflate(R.layout.view_no_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  
  public static ViewNoConnectionBinding bind(View rootView) {
    // On a missing view, leave the block with its ID kept for the error message.
    int id;
    missingId: {
      id = R.id.noConnectionMessageView;
      TextView noConnectionMessageView = rootView.findViewById(id);
      if (noConnectionMessageView == null) {
        break missingId;
      }

      id = R.id.noConnectionRetryButton;
      Button noConnectionRetryButton = rootView.findViewById(id);
      if (noConnectionRetryButton == null) {
        break missingId;
      }

      id = R.id.noConnectionTitleView;
      TextView noConnectionTitleView = rootView.findViewById(id);
      if (noConnectionTitleView == null) {
        break missingId;
      }

      // The cast runs only after all three lookups succeed; a root of any other type throws
      // ClassCastException here instead of the missing-view exception.
      return new ViewNoConnectionBinding((ConstraintLayout) rootView, noConnectionMessageView,
          noConnectionRetryButton, noConnectionTitleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
