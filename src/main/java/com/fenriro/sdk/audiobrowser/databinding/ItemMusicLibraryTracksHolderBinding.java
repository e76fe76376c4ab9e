/*
 * Binds the item_music_library_tracks_holder layout, whose LinearLayoutCompat root holds a header
 * and a view-all TextView. inflate inflates that layout and defers to bind, which finds the two
 * text views by id and throws naming the first missing one. The tracksLayout field is the root
 * itself, so rootView and tracksLayout refer to the same object.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.audiobrowser.R;

public final class ItemMusicLibraryTracksHolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView tracksHeader;

  @NonNull
  public final LinearLayoutCompat tracksLayout;

  @NonNull
  public final TextView viewAllButton;

  private ItemMusicLibraryTracksHolderBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull TextView tracksHeader, @NonNull LinearLayoutCompat tracksLayout,
      @NonNull TextView viewAllButton) {
    this.rootView = rootView;
    this.tracksHeader = tracksHeader;
    this.tracksLayout = tracksLayout;
    this.viewAllButton = viewAllButton;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicLibraryTracksHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicLibraryTracksHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. attachToParent true then adds the root to
    // it below and requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_music_library_tracks_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicLibraryTracksHolderBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.tracksHeader;
      TextView tracksHeader = rootView.findViewById(id);
      if (tracksHeader == null) {
        break missingId;
      }

      // Not looked up by id: tracksLayout is the root itself, so getRoot() and tracksLayout return
      // the same view. A root of any other type throws ClassCastException here, after the header
      // lookup has already passed.
      LinearLayoutCompat tracksLayout = (LinearLayoutCompat) rootView;
      id = R.id.viewAllButton;
      TextView viewAllButton = rootView.findViewById(id);
      if (viewAllButton == null) {
        break missingId;
      }

      return new ItemMusicLibraryTracksHolderBinding((LinearLayoutCompat) rootView, tracksHeader,
          tracksLayout, viewAllButton);
    }
    // If tracksHeader is present but viewAllButton is not, id equals R.id.viewAllButton and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
