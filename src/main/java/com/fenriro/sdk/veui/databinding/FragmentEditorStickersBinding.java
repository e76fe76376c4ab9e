/*
 * Binds the fragment_editor_stickers layout, whose LinearLayout root is also exposed as
 * stickersParentView. bind finds a content FrameLayout, a TextView, a RecyclerView and an
 * EditorSearchView. It also wraps the view with id editorStickersNoConnection in its own
 * ViewNoConnectionBinding, so that view's children are reached through the nested object. Both
 * inflate overloads end in bind, which throws for the first required id that is absent.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.EditorSearchView;
import com.fenriro.sdk.veui.R;

public final class FragmentEditorStickersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout editorStickersContentParentView;

  /**
   * This field holds a nested binding rather than a view. Reach the included view's children
   * through it instead of looking them up again from the root.
   */
  @NonNull
  public final ViewNoConnectionBinding editorStickersNoConnection;

  @NonNull
  public final TextView editorStickersNoStickers;

  @NonNull
  public final RecyclerView editorStickersRv;

  @NonNull
  public final EditorSearchView editorStickersSearch;

  @NonNull
  public final LinearLayout stickersParentView;

  private FragmentEditorStickersBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout editorStickersContentParentView,
      @NonNull ViewNoConnectionBinding editorStickersNoConnection,
      @NonNull TextView editorStickersNoStickers, @NonNull RecyclerView editorStickersRv,
      @NonNull EditorSearchView editorStickersSearch, @NonNull LinearLayout stickersParentView) {
    this.rootView = rootView;
    this.editorStickersContentParentView = editorStickersContentParentView;
    this.editorStickersNoConnection = editorStickersNoConnection;
    this.editorStickersNoStickers = editorStickersNoStickers;
    this.editorStickersRv = editorStickersRv;
    this.editorStickersSearch = editorStickersSearch;
    this.stickersParentView = stickersParentView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditorStickersBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attaching give a detached root with no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditorStickersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached makes the inflater return the layout root itself. Attaching is then done
    // by hand, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_editor_stickers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditorStickersBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.editorStickersContentParentView;
      FrameLayout editorStickersContentParentView = rootView.findViewById(id);
      if (editorStickersContentParentView == null) {
        break missingId;
      }

      // This view is found as a plain View because only the nested binding uses its type. The null
      // check runs before the nested bind, so a missing include is reported under this id.
      id = R.id.editorStickersNoConnection;
      View editorStickersNoConnection = rootView.findViewById(id);
      if (editorStickersNoConnection == null) {
        break missingId;
      }
      // The wrapped binding, not the raw view, is what the constructor stores. Lookups of the
      // remaining views continue only after this call returns.
      ViewNoConnectionBinding binding_editorStickersNoConnection = ViewNoConnectionBinding.bind(editorStickersNoConnection);

      id = R.id.editorStickersNoStickers;
      TextView editorStickersNoStickers = rootView.findViewById(id);
      if (editorStickersNoStickers == null) {
        break missingId;
      }

      id = R.id.editorStickersRv;
      RecyclerView editorStickersRv = rootView.findViewById(id);
      if (editorStickersRv == null) {
        break missingId;
      }

      id = R.id.editorStickersSearch;
      EditorSearchView editorStickersSearch = rootView.findViewById(id);
      if (editorStickersSearch == null) {
        break missingId;
      }

      // The root doubles as stickersParentView. A root that is not a LinearLayout throws
      // ClassCastException here rather than the missing-view exception.
      LinearLayout stickersParentView = (LinearLayout) rootView;

      return new FragmentEditorStickersBinding((LinearLayout) rootView,
          editorStickersContentParentView, binding_editorStickersNoConnection,
          editorStickersNoStickers, editorStickersRv, editorStickersSearch, stickersParentView);
    }
    // The numeric id left by the failing step is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
