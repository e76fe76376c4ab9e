/*
 * Holds typed references to the fragment_drafts layout, built by bind either after inflate or from
 * an existing view. bind looks up four child views by id and throws a NullPointerException naming
 * the first one that is missing. The ConstraintLayout root itself serves as draftsParentView.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class FragmentDraftsBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final AppCompatImageView draftsBackView;

  public final TextView draftsEmptyDescriptionView;

  public final ConstraintLayout draftsParentView;

  public final RecyclerView draftsRecyclerView;

  public final TextView draftsTitleView;

  private FragmentDraftsBinding(ConstraintLayout rootView, AppCompatImageView draftsBackView,
      TextView draftsEmptyDescriptionView, ConstraintLayout draftsParentView,
      RecyclerView draftsRecyclerView, TextView draftsTitleView) {
    this.rootView = rootView;
    this.draftsBackView = draftsBackView;
    this.draftsEmptyDescriptionView = draftsEmptyDescriptionView;
    this.draftsParentView = draftsParentView;
    this.draftsRecyclerView = draftsRecyclerView;
    this.draftsTitleView = draftsTitleView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FragmentDraftsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentDraftsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds the view itself when asked, so bind always
    // receives the layout root; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_drafts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentDraftsBinding bind(View rootView) {
    int id;
    missingId:
    {
      // Lookups run in this order; id is set first so the exception can name whichever lookup
      // returned null.
      id = R.id.draftsBackView;
      AppCompatImageView draftsBackView = rootView.findViewById(id);
      if (draftsBackView == null) {
        break missingId;
      }

      id = R.id.draftsEmptyDescriptionView;
      TextView draftsEmptyDescriptionView = rootView.findViewById(id);
      if (draftsEmptyDescriptionView == null) {
        break missingId;
      }

      // draftsParentView is the root itself, the same object getRoot returns, so it needs no
      // lookup or null check. The cast throws ClassCastException if the root is not a
      // ConstraintLayout.
      ConstraintLayout draftsParentView = (ConstraintLayout) rootView;

      id = R.id.draftsRecyclerView;
      RecyclerView draftsRecyclerView = rootView.findViewById(id);
      if (draftsRecyclerView == null) {
        break missingId;
      }

      id = R.id.draftsTitleView;
      TextView draftsTitleView = rootView.findViewById(id);
      if (draftsTitleView == null) {
        break missingId;
      }

      return new FragmentDraftsBinding((ConstraintLayout) rootView, draftsBackView,
          draftsEmptyDescriptionView, draftsParentView, draftsRecyclerView, draftsTitleView);
    }
    // Reached only through a break, with id holding the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
