/*
 * Gives typed access to the three views of the fragment_music_library_main layout: a ProgressBar,
 * a material TabLayout and a ViewPager2. inflate always routes through bind, which finds each view
 * by id in order and either builds the binding or throws, naming the first view that is absent. So
 * all fields are non-null once an instance exists.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.fenriro.sdk.audiobrowser.R;
import com.google.android.material.tabs.TabLayout;

public final class FragmentMusicLibraryMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar musicLibraryProgress;

  @NonNull
  public final TabLayout musicLibraryTabs;

  @NonNull
  public final ViewPager2 musicLibraryViewPager;

  private FragmentMusicLibraryMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar musicLibraryProgress, @NonNull TabLayout musicLibraryTabs,
      @NonNull ViewPager2 musicLibraryViewPager) {
    this.rootView = rootView;
    this.musicLibraryProgress = musicLibraryProgress;
    this.musicLibraryTabs = musicLibraryTabs;
    this.musicLibraryViewPager = musicLibraryViewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMusicLibraryMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent, so nothing is attached and the root's layout params come from
    // no container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMusicLibraryMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attaching is done separately below
    // so bind always receives the layout root.
    View root = inflater.inflate(R.layout.fragment_music_library_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMusicLibraryMainBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // Example: if musicLibraryProgress and musicLibraryTabs resolve but musicLibraryViewPager does
    // not, the break leaves id at R.id.musicLibraryViewPager and that name goes into the
    // exception.
    missingId: {
      id = R.id.musicLibraryProgress;
      ProgressBar musicLibraryProgress = rootView.findViewById(id);
      if (musicLibraryProgress == null) {
        break missingId;
      }

      id = R.id.musicLibraryTabs;
      TabLayout musicLibraryTabs = rootView.findViewById(id);
      if (musicLibraryTabs == null) {
        break missingId;
      }

      id = R.id.musicLibraryViewPager;
      ViewPager2 musicLibraryViewPager = rootView.findViewById(id);
      if (musicLibraryViewPager == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a ConstraintLayout.
      return new FragmentMusicLibraryMainBinding((ConstraintLayout) rootView,
          musicLibraryProgress, musicLibraryTabs, musicLibraryViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
