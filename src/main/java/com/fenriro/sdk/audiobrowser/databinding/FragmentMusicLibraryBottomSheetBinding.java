/*
 * Binds the views of the fragment_music_library_bottom_sheet layout to typed final fields so
 * callers reach them without their own lookups. Both inflate overloads end in bind, which checks
 * the eight child views in a fixed order. It either returns a fully populated instance or throws,
 * so no instance has a null view field. bind casts the root to ConstraintLayout, and getRoot hands
 * that same object back.
 */
package com.fenriro.sdk.audiobrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.audiobrowser.R;

public final class FragmentMusicLibraryBottomSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final AppCompatImageView musicLibraryCloseView;

  @NonNull
  public final TextView musicLibraryHeader;

  @NonNull
  public final View noConnectionBackground;

  /**
   * A ConstraintLayout Group, so visibility set on it applies to the views it references in the
   * layout rather than one by one.
   */
  @NonNull
  public final Group noConnectionGroup;

  @NonNull
  public final TextView noConnectionHeader;

  @NonNull
  public final TextView noConnectionMessage;

  @NonNull
  public final AppCompatButton tryAgain;

  private FragmentMusicLibraryBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout fragmentContainer, @NonNull AppCompatImageView musicLibraryCloseView,
      @NonNull TextView musicLibraryHeader, @NonNull View noConnectionBackground,
      @NonNull Group noConnectionGroup, @NonNull TextView noConnectionHeader,
      @NonNull TextView noConnectionMessage, @NonNull AppCompatButton tryAgain) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.musicLibraryCloseView = musicLibraryCloseView;
    this.musicLibraryHeader = musicLibraryHeader;
    this.noConnectionBackground = noConnectionBackground;
    this.noConnectionGroup = noConnectionGroup;
    this.noConnectionHeader = noConnectionHeader;
    this.noConnectionMessage = noConnectionMessage;
    this.tryAgain = tryAgain;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMusicLibraryBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no parent-derived layout params and stays detached
    // until the caller adds getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMusicLibraryBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the returned view is the layout root itself; a non-null
    // parent still supplies its layout params.
    View root = inflater.inflate(R.layout.fragment_music_library_bottom_sheet, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMusicLibraryBottomSheetBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // If fragment_container and musicLibraryCloseView are found but musicLibraryHeader is not, the
    // break leaves id at R.id.musicLibraryHeader and the remaining five lookups never run.
    missingId: {
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = rootView.findViewById(id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.musicLibraryCloseView;
      AppCompatImageView musicLibraryCloseView = rootView.findViewById(id);
      if (musicLibraryCloseView == null) {
        break missingId;
      }

      id = R.id.musicLibraryHeader;
      TextView musicLibraryHeader = rootView.findViewById(id);
      if (musicLibraryHeader == null) {
        break missingId;
      }

      id = R.id.no_connection_background;
      View noConnectionBackground = rootView.findViewById(id);
      if (noConnectionBackground == null) {
        break missingId;
      }

      id = R.id.no_connection_group;
      Group noConnectionGroup = rootView.findViewById(id);
      if (noConnectionGroup == null) {
        break missingId;
      }

      id = R.id.no_connection_header;
      TextView noConnectionHeader = rootView.findViewById(id);
      if (noConnectionHeader == null) {
        break missingId;
      }

      id = R.id.no_connection_message;
      TextView noConnectionMessage = rootView.findViewById(id);
      if (noConnectionMessage == null) {
        break missingId;
      }

      id = R.id.try_again;
      AppCompatButton tryAgain = rootView.findViewById(id);
      if (tryAgain == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new FragmentMusicLibraryBottomSheetBinding((ConstraintLayout) rootView,
          fragmentContainer, musicLibraryCloseView, musicLibraryHeader, noConnectionBackground,
          noConnectionGroup, noConnectionHeader, noConnectionMessage, tryAgain);
    }
    // getResourceName gives the package:type/entry form, so the message names the view instead of
    // a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
