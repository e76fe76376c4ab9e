/*
 * Binds the fragment_loading layout to typed fields: a cancel text view, a description text view,
 * a seek bar and a title text view under a ConstraintLayout root. Callers either call inflate,
 * which builds the view tree and passes it to bind, or call bind directly on an existing tree.
 * bind looks up each child by id and builds the holder only if all four are present; otherwise it
 * throws, naming the first id it could not find.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class FragmentLoadingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView loadingScreenCancelButton;

  @NonNull
  public final TextView loadingScreenDescriptionView;

  @NonNull
  public final AppCompatSeekBar loadingScreenProgressView;

  @NonNull
  public final TextView loadingScreenTitleView;

  private FragmentLoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView loadingScreenCancelButton, @NonNull TextView loadingScreenDescriptionView,
      @NonNull AppCompatSeekBar loadingScreenProgressView,
      @NonNull TextView loadingScreenTitleView) {
    this.rootView = rootView;
    this.loadingScreenCancelButton = loadingScreenCancelButton;
    this.loadingScreenDescriptionView = loadingScreenDescriptionView;
    this.loadingScreenProgressView = loadingScreenProgressView;
    this.loadingScreenTitleView = loadingScreenTitleView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is left false here and done by hand below, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoadingBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that was not found.
    int id;
    // Each step stores its id in id before the search, so a break out of this block leaves id at
    // the first missing view; if the cancel button exists but the description view does not, the
    // message names loadingScreenDescriptionView and the last two lookups never run.
    missingId: {
      id = R.id.loadingScreenCancelButton;
      TextView loadingScreenCancelButton = rootView.findViewById(id);
      if (loadingScreenCancelButton == null) {
        break missingId;
      }

      id = R.id.loadingScreenDescriptionView;
      TextView loadingScreenDescriptionView = rootView.findViewById(id);
      if (loadingScreenDescriptionView == null) {
        break missingId;
      }

      id = R.id.loadingScreenProgressView;
      AppCompatSeekBar loadingScreenProgressView = rootView.findViewById(id);
      if (loadingScreenProgressView == null) {
        break missingId;
      }

      id = R.id.loadingScreenTitleView;
      TextView loadingScreenTitleView = rootView.findViewById(id);
      if (loadingScreenTitleView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new FragmentLoadingBinding((ConstraintLayout) rootView, loadingScreenCancelButton,
          loadingScreenDescriptionView, loadingScreenProgressView, loadingScreenTitleView);
    }
    // Only a break reaches this line; getResourceName turns the numeric id into its resource name
    // so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
