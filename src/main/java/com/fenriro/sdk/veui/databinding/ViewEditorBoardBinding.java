/*
 * Binds the editor board view. Its layout is inflated straight into a parent the caller supplies,
 * and that parent becomes the root under which the delete image is found by id. A missing image
 * makes bind throw a NullPointerException naming its id.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ViewEditorBoardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView editorBoardDeleteImage;

  private ViewEditorBoardBinding(@NonNull View rootView,
      @NonNull ImageView editorBoardDeleteImage) {
    this.rootView = rootView;
    this.editorBoardDeleteImage = editorBoardDeleteImage;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEditorBoardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Required because the layout is attached to this parent, and the parent becomes the binding
    // root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // When attaching, the return value is the parent itself, so it is not stored.
    inflater.inflate(R.layout.view_editor_board, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewEditorBoardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.editorBoardDeleteImage;
      ImageView editorBoardDeleteImage = rootView.findViewById(id);
      if (editorBoardDeleteImage == null) {
        break missingId;
      }

      // rootView is not cast, so any View type works as the root as long as the delete image is
      // somewhere under it.
      return new ViewEditorBoardBinding(rootView, editorBoardDeleteImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
