/*
 * Binds the item_music_library_genre_cell layout's image view and text view to genreCover and
 * genreTitle. Both inflate overloads end in bind, which resolves the two views in order and
 * returns a binding only when both exist. Otherwise it throws a NullPointerException naming the
 * first absent id.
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

public final class ItemMusicLibraryGenreCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView genreCover;

  @NonNull
  public final TextView genreTitle;

  private ItemMusicLibraryGenreCellBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView genreCover, @NonNull TextView genreTitle) {
    this.rootView = rootView;
    this.genreCover = genreCover;
    this.genreTitle = genreTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicLibraryGenreCellBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is returned detached, for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicLibraryGenreCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root is returned; if attachToParent is true, parent must
    // be non-null for addView.
    View root = inflater.inflate(R.layout.item_music_library_genre_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicLibraryGenreCellBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // genreCover is checked first, so a layout missing both views reports genreCover in the
    // message.
    missingId: {
      id = R.id.genreCover;
      AppCompatImageView genreCover = rootView.findViewById(id);
      if (genreCover == null) {
        break missingId;
      }

      id = R.id.genreTitle;
      TextView genreTitle = rootView.findViewById(id);
      if (genreTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new ItemMusicLibraryGenreCellBinding((ConstraintLayout) rootView, genreCover,
          genreTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
