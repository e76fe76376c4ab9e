/*
 * Binds the fragment_editor_interactions layout. inflate creates the root ConstraintLayout, and
 * bind looks up a close ImageView, two TextViews and a RecyclerView inside it. The private
 * constructor stores the results as final fields. None of the looked-up views is the root itself,
 * so the root is reached only through getRoot, and bind either returns a complete instance or
 * throws for the first id it cannot find.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class FragmentEditorInteractionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView editorInteractionsCloseBtn;

  @NonNull
  public final TextView editorInteractionsDesc;

  @NonNull
  public final RecyclerView editorInteractionsRecyclerView;

  @NonNull
  public final TextView editorInteractionsTitle;

  private FragmentEditorInteractionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView editorInteractionsCloseBtn, @NonNull TextView editorInteractionsDesc,
      @NonNull RecyclerView editorInteractionsRecyclerView,
      @NonNull TextView editorInteractionsTitle) {
    this.rootView = rootView;
    this.editorInteractionsCloseBtn = editorInteractionsCloseBtn;
    this.editorInteractionsDesc = editorInteractionsDesc;
    this.editorInteractionsRecyclerView = editorInteractionsRecyclerView;
    this.editorInteractionsTitle = editorInteractionsTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditorInteractionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root is returned detached and without layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditorInteractionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is attached by hand after it is inflated detached, because inflating with attach
    // true would return the parent instead of the layout root that bind needs. attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_editor_interactions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditorInteractionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in this order and stop at the first null, leaving id on the missing view for
      // the message at the end. For example, with the title absent, the three earlier views pass
      // and editorInteractionsTitle is reported.
      id = R.id.editorInteractionsCloseBtn;
      ImageView editorInteractionsCloseBtn = rootView.findViewById(id);
      if (editorInteractionsCloseBtn == null) {
        break missingId;
      }

      id = R.id.editorInteractionsDesc;
      TextView editorInteractionsDesc = rootView.findViewById(id);
      if (editorInteractionsDesc == null) {
        break missingId;
      }

      id = R.id.editorInteractionsRecyclerView;
      RecyclerView editorInteractionsRecyclerView = rootView.findViewById(id);
      if (editorInteractionsRecyclerView == null) {
        break missingId;
      }

      id = R.id.editorInteractionsTitle;
      TextView editorInteractionsTitle = rootView.findViewById(id);
      if (editorInteractionsTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout. Otherwise it throws
      // ClassCastException, and only after all four lookups have succeeded.
      return new FragmentEditorInteractionsBinding((ConstraintLayout) rootView,
          editorInteractionsCloseBtn, editorInteractionsDesc, editorInteractionsRecyclerView,
          editorInteractionsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
