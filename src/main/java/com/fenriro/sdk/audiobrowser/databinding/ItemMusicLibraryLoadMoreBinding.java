/*
 * Gives typed access to the two views of the item_music_library_load_more layout, a TextView and a
 * CircularProgressIndicator under a ConstraintLayout root. Instances come from inflate, which
 * inflates the layout and hands its root to bind, or from bind on an existing view. bind throws if
 * either child is missing, so both fields are non-null on any built instance.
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
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ItemMusicLibraryLoadMoreBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView loadMore;

  @NonNull
  public final CircularProgressIndicator progressBar;

  private ItemMusicLibraryLoadMoreBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView loadMore, @NonNull CircularProgressIndicator progressBar) {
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
  public static ItemMusicLibraryLoadMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicLibraryLoadMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here. Attaching happens below and
    // only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_music_library_load_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicLibraryLoadMoreBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.loadMore;
      TextView loadMore = rootView.findViewById(id);
      if (loadMore == null) {
        break missingId;
      }

      id = R.id.progressBar;
      CircularProgressIndicator progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // The root is cast only after both children are found. A root that is not a ConstraintLayout
      // therefore fails with ClassCastException rather than with the missing-view error.
      return new ItemMusicLibraryLoadMoreBinding((ConstraintLayout) rootView, loadMore, progressBar);
    }
    // getResourceName turns the numeric id left by the failed lookup into its resource name. If
    // loadMore exists but progressBar does not, the message names progressBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
