/*
 * Wraps the fragment_recent_music_library layout, whose only required child is a TextView held in
 * favoritesHeader. inflate creates the root and passes it to bind, which either returns a binding
 * with that view set or throws a NullPointerException naming the absent id.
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

public final class FragmentRecentMusicLibraryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView favoritesHeader;

  private FragmentRecentMusicLibraryBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView favoritesHeader) {
    this.rootView = rootView;
    this.favoritesHeader = favoritesHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecentMusicLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecentMusicLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the result is the layout root; if attachToParent is true, parent
    // must not be null or addView fails.
    View root = inflater.inflate(R.layout.fragment_recent_music_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecentMusicLibraryBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // With a single lookup, a break here always leaves id at R.id.favorites_header, so that is the
    // only name the message can carry.
    missingId: {
      id = R.id.favorites_header;
      TextView favoritesHeader = rootView.findViewById(id);
      if (favoritesHeader == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException if the layout root is not a ConstraintLayout.
      return new FragmentRecentMusicLibraryBinding((ConstraintLayout) rootView, favoritesHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
