/*
 * Binds the item_load_more layout's TextView and ThrobberView to loadMore and progressBar. Every
 * inflate call passes the new root to bind, which either returns a binding with both fields set or
 * throws a NullPointerException naming the first view it could not find.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.audiobrowser.R;
import com.fenriro.sdk.core.ui.widget.ThrobberView;

public final class ItemLoadMoreBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView loadMore;

  /**
   * Typed as ThrobberView rather than a platform ProgressBar, so callers use that class's API.
   */
  @NonNull
  public final ThrobberView progressBar;

  private ItemLoadMoreBinding(@NonNull ConstraintLayout rootView, @NonNull TextView loadMore,
      @NonNull ThrobberView progressBar) {
    this.rootView = rootView;
    this.loadMore = loadMore;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLoadMoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the root is left detached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLoadMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the result is this layout's own root; a true attachToParent with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.item_load_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLoadMoreBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // If loadMore is found but progressBar is not, the break leaves id at R.id.progressBar and
    // that name appears in the message.
    missingId: {
      id = R.id.loadMore;
      TextView loadMore = rootView.findViewById(id);
      if (loadMore == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ThrobberView progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      return new ItemLoadMoreBinding((ConstraintLayout) rootView, loadMore, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
