/*
 * Holds typed references to the fragment_editor layout: the EditorOverlayView child found by id,
 * and the FrameLayout root, exposed both through getRoot and as editorParentView. bind throws a
 * NullPointerException naming the id when the overlay is missing.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView;

public final class FragmentEditorBinding implements ViewBinding {

  private final FrameLayout rootView;

  public final EditorOverlayView editorOverlayView;

  public final FrameLayout editorParentView;

  private FragmentEditorBinding(FrameLayout rootView, EditorOverlayView editorOverlayView,
      FrameLayout editorParentView) {
    this.rootView = rootView;
    this.editorOverlayView = editorOverlayView;
    this.editorParentView = editorParentView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentEditorBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentEditorBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds the view itself when asked, so bind receives the
    // layout root.
    View root = inflater.inflate(R.layout.fragment_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentEditorBinding bind(View rootView) {
    int id;
    missingId:
    {
      id = R.id.editorOverlayView;
      EditorOverlayView editorOverlayView = rootView.findViewById(id);
      if (editorOverlayView == null) {
        break missingId;
      }

      // The same object as rootView; the cast throws ClassCastException if the layout root is not
      // a FrameLayout.
      FrameLayout editorParentView = (FrameLayout) rootView;

      return new FragmentEditorBinding((FrameLayout) rootView, editorOverlayView, editorParentView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
