/*
 * View binding for the featured music library screen. inflate builds the layout and bind finds its
 * single recycler, failing at once if that id is missing.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.fenriro.sdk.audiobrowser.R;

/**
 * Typed handles to the views of fragment_featured_music_library.
 */
public final class FragmentFeaturedMusicLibraryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView featuredRecycler;

  private FragmentFeaturedMusicLibraryBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView featuredRecycler) {
    this.rootView = rootView;
    this.featuredRecycler = featuredRecycler;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeaturedMusicLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is not attached during inflation; the root is added afterwards, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_featured_music_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeaturedMusicLibraryBinding bind(@NonNull View rootView) {
    // Set before the lookup so the error path below can name the id that failed.
    int id;
    missingId: {
      id = R.id.featuredRecycler;
      RecyclerView featuredRecycler = rootView.findViewById(id);
      if (featuredRecycler == null) {
        break missingId;
      }

      // Casting the root assumes the layout's top view is a ConstraintLayout.
      return new FragmentFeaturedMusicLibraryBinding((ConstraintLayout) rootView, featuredRecycler);
    }
    // The only way to reach this line is a null lookup, so id is always featuredRecycler here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
