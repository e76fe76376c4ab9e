/*
 * View binding for the music library content screen. inflate builds the layout and passes it to
 * bind. bind looks up the recycler and the progress bar and throws if either id is missing from
 * the layout.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.fenriro.sdk.audiobrowser.R;

/**
 * Typed handles to the views of fragment_content_music_library.
 */
public final class FragmentContentMusicLibraryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView contentRecycler;

  @NonNull
  public final ProgressBar progressBar;

  private FragmentContentMusicLibraryBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView contentRecycler, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.contentRecycler = contentRecycler;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContentMusicLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false, so bind receives the layout root itself. The root is
    // added to parent afterwards only when asked, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_content_music_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContentMusicLibraryBinding bind(@NonNull View rootView) {
    // id keeps the last id looked up, so after a break it names the view that was not found.
    int id;
    // The labelled block lets each failed lookup jump to the shared error path below the block.
    missingId: {
      id = R.id.contentRecycler;
      RecyclerView contentRecycler = rootView.findViewById(id);
      if (contentRecycler == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast relies on the layout root being a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new FragmentContentMusicLibraryBinding((ConstraintLayout) rootView, contentRecycler, progressBar);
    }
    // getResourceName gives the full package:type/entry name, so the message shows exactly which
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
