/*
 * Binds the item_music_library_subcollection layout, which has two image views and a text view
 * under a ConstraintLayout root, exposed as public final fields. The inflate overloads inflate
 * that layout and delegate to bind. bind finds the three children by id in a fixed order (arrow,
 * cover, then name) and throws a NullPointerException naming the first one it cannot find, so a
 * returned binding never holds a null view.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.audiobrowser.R;

public final class ItemMusicLibrarySubcollectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView subcollectionArrow;

  @NonNull
  public final AppCompatImageView subcollectionCover;

  @NonNull
  public final AppCompatTextView subcollectionName;

  /**
   * Private, so the only way to build an instance is through bind after all three lookups succeed.
   */
  private ItemMusicLibrarySubcollectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView subcollectionArrow,
      @NonNull AppCompatImageView subcollectionCover,
      @NonNull AppCompatTextView subcollectionName) {
    this.rootView = rootView;
    this.subcollectionArrow = subcollectionArrow;
    this.subcollectionCover = subcollectionCover;
    this.subcollectionName = subcollectionName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicLibrarySubcollectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicLibrarySubcollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false is passed so the inflater can take layout parameters for the root from parent
    // and still return the root itself, which bind needs. The addView below does the attaching and
    // fails on a null parent.
    View root = inflater.inflate(R.layout.item_music_library_subcollection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicLibrarySubcollectionBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.subcollectionArrow;
      AppCompatImageView subcollectionArrow = rootView.findViewById(id);
      if (subcollectionArrow == null) {
        break missingId;
      }

      id = R.id.subcollectionCover;
      AppCompatImageView subcollectionCover = rootView.findViewById(id);
      if (subcollectionCover == null) {
        break missingId;
      }

      id = R.id.subcollectionName;
      AppCompatTextView subcollectionName = rootView.findViewById(id);
      if (subcollectionName == null) {
        break missingId;
      }

      return new ItemMusicLibrarySubcollectionBinding((ConstraintLayout) rootView,
          subcollectionArrow, subcollectionCover, subcollectionName);
    }
    // For example, if the arrow was found but the cover was not, id equals R.id.subcollectionCover
    // and the message reports that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
