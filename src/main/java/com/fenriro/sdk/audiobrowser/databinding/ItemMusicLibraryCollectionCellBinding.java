/*
 * Binds the item_music_library_collection_cell layout's image view and text view to
 * collectionCover and collectionName. inflate builds the layout root and hands it to bind, which
 * checks each view in order and either constructs the binding or throws, naming the absent id. So
 * a returned instance never holds null fields.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.audiobrowser.R;

public final class ItemMusicLibraryCollectionCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView collectionCover;

  @NonNull
  public final TextView collectionName;

  private ItemMusicLibraryCollectionCellBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView collectionCover, @NonNull TextView collectionName) {
    this.rootView = rootView;
    this.collectionCover = collectionCover;
    this.collectionName = collectionName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicLibraryCollectionCellBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicLibraryCollectionCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the layout root; attachToParent true needs a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.item_music_library_collection_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicLibraryCollectionCellBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // Example: when collectionCover resolves but collectionName returns null, id is
    // R.id.collectionName at the break and the message names it.
    missingId: {
      id = R.id.collectionCover;
      AppCompatImageView collectionCover = rootView.findViewById(id);
      if (collectionCover == null) {
        break missingId;
      }

      id = R.id.collectionName;
      TextView collectionName = rootView.findViewById(id);
      if (collectionName == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new ItemMusicLibraryCollectionCellBinding((ConstraintLayout) rootView, collectionCover,
          collectionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
