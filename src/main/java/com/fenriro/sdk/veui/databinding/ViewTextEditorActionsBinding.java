/*
 * Binds the text editor action bar layout to four image buttons for align, color, fill and
 * typeface, a done text view, and a ConstraintLayout Group. inflate places the layout's views
 * directly into a required parent and binds that parent. bind walks the six IDs in a fixed order
 * and throws a NullPointerException naming the first one that is absent.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ViewTextEditorActionsBinding implements ViewBinding {
  private final View rootView;

  public final ImageView editorTextAlignBtn;

  /**
   * A ConstraintLayout Group draws nothing itself; changing its visibility applies to the views it
   * references, yet bind still requires it like any other view.
   */
  public final Group editorTextAppearanceParamsGroup;

  public final ImageView editorTextColorBtn;

  public final TextView editorTextDoneBtn;

  public final ImageView editorTextFillBtn;

  public final ImageView editorTextTypefaceBtn;

  private ViewTextEditorActionsBinding(View rootView, ImageView editorTextAlignBtn,
      Group editorTextAppearanceParamsGroup, ImageView editorTextColorBtn, TextView editorTextDoneBtn,
      ImageView editorTextFillBtn, ImageView editorTextTypefaceBtn) {
    this.rootView = rootView;
    this.editorTextAlignBtn = editorTextAlignBtn;
    this.editorTextAppearanceParamsGroup = editorTextAppearanceParamsGroup;
    this.editorTextColorBtn = editorTextColorBtn;
    this.editorTextDoneBtn = editorTextDoneBtn;
    this.editorTextFillBtn = editorTextFillBtn;
    this.editorTextTypefaceBtn = editorTextTypefaceBtn;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  
  /**
   * Requires a parent because the layout's views are attached straight into it and the parent
   * becomes the binding root.
   */
  public static ViewTextEditorActionsBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_text_editor_actions, parent);
    // Searches the parent's full subtree, so views it held before inflation are searched too.
    return bind(parent);
  }

  
  public static ViewTextEditorActionsBinding bind(View rootView) {
    // On a missing view, leave the block with its ID kept for the error message.
    int id;
    missingId: {
      id = R.id.editorTextAlignBtn;
      ImageView editorTextAlignBtn = rootView.findViewById(id);
      if (editorTextAlignBtn == null) {
        break missingId;
      }

      // Looked up like a real view; because findViewById is generic, a view with this ID but
      // another class throws ClassCastException at this assignment instead of being reported as
      // missing.
      id = R.id.editorTextAppearanceParamsGroup;
      Group editorTextAppearanceParamsGroup = rootView.findViewById(id);
      if (editorTextAppearanceParamsGroup == null) {
        break missingId;
      }

      id = R.id.editorTextColorBtn;
      ImageView editorTextColorBtn = rootView.findViewById(id);
      if (editorTextColorBtn == null) {
        break missingId;
      }

      id = R.id.editorTextDoneBtn;
      TextView editorTextDoneBtn = rootView.findViewById(id);
      if (editorTextDoneBtn == null) {
        break missingId;
      }

      id = R.id.editorTextFillBtn;
      ImageView editorTextFillBtn = rootView.findViewById(id);
      if (editorTextFillBtn == null) {
        break missingId;
      }

      id = R.id.editorTextTypefaceBtn;
      ImageView editorTextTypefaceBtn = rootView.findViewById(id);
      if (editorTextTypefaceBtn == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null views.
      return new ViewTextEditorActionsBinding(rootView, editorTextAlignBtn,
          editorTextAppearanceParamsGroup, editorTextColorBtn, editorTextDoneBtn, editorTextFillBtn,
          editorTextTypefaceBtn);
    }
    // Only the first absent ID is named; for example, if both editorTextColorBtn and
    // editorTextFillBtn are absent, the message names the color button because it is looked up
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
