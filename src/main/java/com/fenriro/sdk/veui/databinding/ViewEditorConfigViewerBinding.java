/*
 * Binds the editor config viewer layout, whose LinearLayout root contains a close image and a text
 * view. inflate hands the created root to bind, which finds those two children by id. The root
 * itself is reused as editorConfigViewerParentView, so that field and getRoot return the same
 * object.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ViewEditorConfigViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView editorConfigViewerCloseView;

  /**
   * Taken from the root instead of found by id, so it never triggers the missing-view exception.
   */
  @NonNull
  public final LinearLayout editorConfigViewerParentView;

  @NonNull
  public final TextView editorConfigViewerText;

  private ViewEditorConfigViewerBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView editorConfigViewerCloseView,
      @NonNull LinearLayout editorConfigViewerParentView,
      @NonNull TextView editorConfigViewerText) {
    this.rootView = rootView;
    this.editorConfigViewerCloseView = editorConfigViewerCloseView;
    this.editorConfigViewerParentView = editorConfigViewerParentView;
    this.editorConfigViewerText = editorConfigViewerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEditorConfigViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the viewer with no container and does not attach it anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewEditorConfigViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent calls addView on parent afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.view_editor_config_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewEditorConfigViewerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.editorConfigViewerCloseView;
      AppCompatImageView editorConfigViewerCloseView = rootView.findViewById(id);
      if (editorConfigViewerCloseView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here and again in the constructor call; a root of another
      // type throws ClassCastException before the text lookup runs.
      LinearLayout editorConfigViewerParentView = (LinearLayout) rootView;

      id = R.id.editorConfigViewerText;
      TextView editorConfigViewerText = rootView.findViewById(id);
      if (editorConfigViewerText == null) {
        break missingId;
      }

      return new ViewEditorConfigViewerBinding((LinearLayout) rootView, editorConfigViewerCloseView,
          editorConfigViewerParentView, editorConfigViewerText);
    }
    // Only the close view or the text view can bring control here, since the parent view needs no
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
