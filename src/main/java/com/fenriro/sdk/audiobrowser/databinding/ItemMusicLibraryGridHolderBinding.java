/*
 * Holds typed references to the views of the item_music_library_grid_holder layout: a header text,
 * a view-all text and a GridLayout, all inside a LinearLayoutCompat root. Callers get an instance
 * in one of two ways. Either inflate overload inflates the layout and passes its root to bind, or
 * bind is called directly on a view already inflated from that layout. bind looks up each child by
 * id and throws rather than returning a partial binding, so every public field is non-null once an
 * instance exists.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.audiobrowser.R;

public final class ItemMusicLibraryGridHolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final LinearLayoutCompat gridHolderLayout;

  @NonNull
  public final GridLayout gridLayout;

  @NonNull
  public final TextView header;

  @NonNull
  public final TextView viewAllButton;

  private ItemMusicLibraryGridHolderBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull LinearLayoutCompat gridHolderLayout, @NonNull GridLayout gridLayout,
      @NonNull TextView header, @NonNull TextView viewAllButton) {
    this.rootView = rootView;
    this.gridHolderLayout = gridHolderLayout;
    this.gridLayout = gridLayout;
    this.header = header;
    this.viewAllButton = viewAllButton;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicLibraryGridHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicLibraryGridHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater take layout parameters for the root from
    // the parent while leaving attachment to the code below. attachToParent true needs a non-null
    // parent, since addView is called on it directly.
    View root = inflater.inflate(R.layout.item_music_library_grid_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicLibraryGridHolderBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // The grid holder layout is the root view itself rather than a child found by id. The root
      // must therefore be a LinearLayoutCompat, or this cast throws ClassCastException before any
      // lookup runs.
      LinearLayoutCompat gridHolderLayout = (LinearLayoutCompat) rootView;
      id = R.id.gridLayout;
      GridLayout gridLayout = rootView.findViewById(id);
      if (gridLayout == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.viewAllButton;
      TextView viewAllButton = rootView.findViewById(id);
      if (viewAllButton == null) {
        break missingId;
      }

      return new ItemMusicLibraryGridHolderBinding((LinearLayoutCompat) rootView,
          gridHolderLayout, gridLayout, header, viewAllButton);
    }
    // id still holds the resource of the lookup that failed. For example, if gridLayout was found
    // but header was not, the message names header.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
