/*
 * Binds the fragment_editor_text layout, whose ConstraintLayout root is also exposed as
 * editorTextParentView. bind resolves ten child views in a fixed order: a Barrier, an
 * EditorTextActionsView, an AutoSizeEditText, a Space, and a label TextView, a LinearLayout parent
 * and a RecyclerView for each of the color and typeface groups. The private constructor stores
 * them as final fields, so an instance exists only when all ten were found. The first absent id
 * ends bind with an exception that names it.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.AutoSizeEditText;
import com.fenriro.sdk.veui.ui.widget.EditorTextActionsView;

public final class FragmentEditorTextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier bottomBarrier;

  @NonNull
  public final EditorTextActionsView editorTextActionsView;

  @NonNull
  public final TextView editorTextColorLabel;

  @NonNull
  public final LinearLayout editorTextColorParentView;

  @NonNull
  public final RecyclerView editorTextColorRecyclerView;

  @NonNull
  public final AutoSizeEditText editorTextInputText;

  /**
   * This view is checked as strictly as the visible ones, so bind fails if the layout drops it.
   */
  @NonNull
  public final Space editorTextKeyboardSpace;

  /**
   * This field is set by casting the root in bind rather than by an id lookup.
   */
  @NonNull
  public final ConstraintLayout editorTextParentView;

  @NonNull
  public final TextView editorTextTypefaceLabel;

  @NonNull
  public final LinearLayout editorTextTypefaceParentView;

  @NonNull
  public final RecyclerView editorTextTypefaceRecyclerView;

  /**
   * The constructor is private, so bind is the only path that builds an instance, and every
   * argument has already passed a null check.
   */
  private FragmentEditorTextBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier bottomBarrier, @NonNull EditorTextActionsView editorTextActionsView,
      @NonNull TextView editorTextColorLabel, @NonNull LinearLayout editorTextColorParentView,
      @NonNull RecyclerView editorTextColorRecyclerView,
      @NonNull AutoSizeEditText editorTextInputText, @NonNull Space editorTextKeyboardSpace,
      @NonNull ConstraintLayout editorTextParentView, @NonNull TextView editorTextTypefaceLabel,
      @NonNull LinearLayout editorTextTypefaceParentView,
      @NonNull RecyclerView editorTextTypefaceRecyclerView) {
    this.rootView = rootView;
    this.bottomBarrier = bottomBarrier;
    this.editorTextActionsView = editorTextActionsView;
    this.editorTextColorLabel = editorTextColorLabel;
    this.editorTextColorParentView = editorTextColorParentView;
    this.editorTextColorRecyclerView = editorTextColorRecyclerView;
    this.editorTextInputText = editorTextInputText;
    this.editorTextKeyboardSpace = editorTextKeyboardSpace;
    this.editorTextParentView = editorTextParentView;
    this.editorTextTypefaceLabel = editorTextTypefaceLabel;
    this.editorTextTypefaceParentView = editorTextTypefaceParentView;
    this.editorTextTypefaceRecyclerView = editorTextTypefaceRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditorTextBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attaching return a detached root without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditorTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached returns the layout root itself, which bind requires. Adding it to the
    // parent afterwards keeps that, but attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_editor_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditorTextBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run top to bottom and stop at the first null. For example, with the Space absent,
      // seven ids are set in turn, the seventh break leaves id at editorTextKeyboardSpace, and the
      // typeface views are never checked.
      id = R.id.bottomBarrier;
      Barrier bottomBarrier = rootView.findViewById(id);
      if (bottomBarrier == null) {
        break missingId;
      }

      id = R.id.editorTextActionsView;
      EditorTextActionsView editorTextActionsView = rootView.findViewById(id);
      if (editorTextActionsView == null) {
        break missingId;
      }

      id = R.id.editorTextColorLabel;
      TextView editorTextColorLabel = rootView.findViewById(id);
      if (editorTextColorLabel == null) {
        break missingId;
      }

      id = R.id.editorTextColorParentView;
      LinearLayout editorTextColorParentView = rootView.findViewById(id);
      if (editorTextColorParentView == null) {
        break missingId;
      }

      id = R.id.editorTextColorRecyclerView;
      RecyclerView editorTextColorRecyclerView = rootView.findViewById(id);
      if (editorTextColorRecyclerView == null) {
        break missingId;
      }

      id = R.id.editorTextInputText;
      // This must be an AutoSizeEditText in the layout. The assignment from findViewById throws
      // ClassCastException if the view with this id has another type.
      AutoSizeEditText editorTextInputText = rootView.findViewById(id);
      if (editorTextInputText == null) {
        break missingId;
      }

      id = R.id.editorTextKeyboardSpace;
      Space editorTextKeyboardSpace = rootView.findViewById(id);
      if (editorTextKeyboardSpace == null) {
        break missingId;
      }

      // The root is cast here, between lookups. A non-ConstraintLayout root fails at this point,
      // after the first seven views have already been found.
      ConstraintLayout editorTextParentView = (ConstraintLayout) rootView;

      id = R.id.editorTextTypefaceLabel;
      TextView editorTextTypefaceLabel = rootView.findViewById(id);
      if (editorTextTypefaceLabel == null) {
        break missingId;
      }

      id = R.id.editorTextTypefaceParentView;
      LinearLayout editorTextTypefaceParentView = rootView.findViewById(id);
      if (editorTextTypefaceParentView == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the constructor means every one of the ten ids resolved
      // to a view.
      id = R.id.editorTextTypefaceRecyclerView;
      RecyclerView editorTextTypefaceRecyclerView = rootView.findViewById(id);
      if (editorTextTypefaceRecyclerView == null) {
        break missingId;
      }

      return new FragmentEditorTextBinding((ConstraintLayout) rootView, bottomBarrier,
          editorTextActionsView, editorTextColorLabel, editorTextColorParentView,
          editorTextColorRecyclerView, editorTextInputText, editorTextKeyboardSpace,
          editorTextParentView, editorTextTypefaceLabel, editorTextTypefaceParentView,
          editorTextTypefaceRecyclerView);
    }
    // The id still holds the failed lookup's value, and getResourceName gives its
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
