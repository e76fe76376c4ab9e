/*
 * Binds the delete-captions dialog layout: bind looks up four text views by id in order, takes the
 * root itself as linearLayout, and builds a holder whose fields are final, while both inflate
 * overloads inflate the layout and then call bind.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class CaptionsDeleteDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView alertCancelButton;

  @NonNull
  public final TextView alertDeleteAllButton;

  @NonNull
  public final TextView alertDeleteSelectedButton;

  /**
   * The root view itself, cast to ConstraintLayout; it is not a separate child and is never looked
   * up by id.
   */
  @NonNull
  public final ConstraintLayout linearLayout;

  @NonNull
  public final TextView textView;

  private CaptionsDeleteDialogFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView alertCancelButton, @NonNull TextView alertDeleteAllButton,
      @NonNull TextView alertDeleteSelectedButton, @NonNull ConstraintLayout linearLayout,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.alertCancelButton = alertCancelButton;
    this.alertDeleteAllButton = alertDeleteAllButton;
    this.alertDeleteSelectedButton = alertDeleteSelectedButton;
    this.linearLayout = linearLayout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptionsDeleteDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptionsDeleteDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent without attaching, so the root gets the parent's layout params; a
    // true attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.captions_delete_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaptionsDeleteDialogFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Ids are assigned before each lookup so that a break leaves id naming the view that was
      // absent.
      id = R.id.alertCancelButton;
      TextView alertCancelButton = rootView.findViewById(id);
      if (alertCancelButton == null) {
        break missingId;
      }

      id = R.id.alertDeleteAllButton;
      TextView alertDeleteAllButton = rootView.findViewById(id);
      if (alertDeleteAllButton == null) {
        break missingId;
      }

      id = R.id.alertDeleteSelectedButton;
      TextView alertDeleteSelectedButton = rootView.findViewById(id);
      if (alertDeleteSelectedButton == null) {
        break missingId;
      }

      // The root cast sits between lookups, so a root of another type is noticed only after the
      // first three views are found, and it throws ClassCastException instead of the missing-view
      // exception.
      ConstraintLayout linearLayout = (ConstraintLayout) rootView;

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      return new CaptionsDeleteDialogFragmentBinding((ConstraintLayout) rootView,
          alertCancelButton, alertDeleteAllButton, alertDeleteSelectedButton, linearLayout, textView);
    }
    // Example: with alertDeleteAllButton absent, the first check passes, the second breaks, and
    // the message carries that id's resource name; alertDeleteSelectedButton and textView are
    // never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
