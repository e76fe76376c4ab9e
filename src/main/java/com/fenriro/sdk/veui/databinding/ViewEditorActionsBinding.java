/*
 * Binds the editor actions panel. Its layout is inflated into a parent the caller gives, and that
 * parent then serves as the binding root. bind collects fourteen child views by id: ten
 * TitledImageView buttons, two TextViews, a Guideline and a LinearLayout. The binding is built
 * only when every lookup succeeds, and the first missing id aborts bind with a
 * NullPointerException naming it.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.TitledImageView;
import com.fenriro.sdk.veui.R;

public final class ViewEditorActionsBinding implements ViewBinding {
  /**
   * This is the parent passed to inflate, not a view created from the layout, so its concrete type
   * depends on the caller.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TitledImageView editorBlurEffectsBtn;

  @NonNull
  public final TitledImageView editorCaptionsBtn;

  @NonNull
  public final TitledImageView editorInteractionsBtn;

  @NonNull
  public final TitledImageView editorLutsEffectsBtn;

  @NonNull
  public final TitledImageView editorMaskEffectsBtn;

  @NonNull
  public final TitledImageView editorMusicBtn;

  @NonNull
  public final TextView editorNextButton;

  @NonNull
  public final TitledImageView editorStickersBtn;

  @NonNull
  public final TitledImageView editorTextBtn;

  @NonNull
  public final TitledImageView editorTimeEffectsBtn;

  @NonNull
  public final TextView editorViewConfigBtn;

  @NonNull
  public final TitledImageView editorVisualEffectsBtn;

  @NonNull
  public final Guideline guidelineLeft;

  /**
   * Looked up separately from the buttons; bind does not check that the buttons sit inside this
   * container, only that each id exists somewhere under the root.
   */
  @NonNull
  public final LinearLayout iconsContainer;

  private ViewEditorActionsBinding(@NonNull View rootView,
      @NonNull TitledImageView editorBlurEffectsBtn,
      @NonNull TitledImageView editorCaptionsBtn,
      @NonNull TitledImageView editorInteractionsBtn,
      @NonNull TitledImageView editorLutsEffectsBtn,
      @NonNull TitledImageView editorMaskEffectsBtn,
      @NonNull TitledImageView editorMusicBtn,
      @NonNull TextView editorNextButton,
      @NonNull TitledImageView editorStickersBtn,
      @NonNull TitledImageView editorTextBtn,
      @NonNull TitledImageView editorTimeEffectsBtn,
      @NonNull TextView editorViewConfigBtn,
      @NonNull TitledImageView editorVisualEffectsBtn,
      @NonNull Guideline guidelineLeft,
      @NonNull LinearLayout iconsContainer) {
    this.rootView = rootView;
    this.editorBlurEffectsBtn = editorBlurEffectsBtn;
    this.editorCaptionsBtn = editorCaptionsBtn;
    this.editorInteractionsBtn = editorInteractionsBtn;
    this.editorLutsEffectsBtn = editorLutsEffectsBtn;
    this.editorMaskEffectsBtn = editorMaskEffectsBtn;
    this.editorMusicBtn = editorMusicBtn;
    this.editorNextButton = editorNextButton;
    this.editorStickersBtn = editorStickersBtn;
    this.editorTextBtn = editorTextBtn;
    this.editorTimeEffectsBtn = editorTimeEffectsBtn;
    this.editorViewConfigBtn = editorViewConfigBtn;
    this.editorVisualEffectsBtn = editorVisualEffectsBtn;
    this.guidelineLeft = guidelineLeft;
    this.iconsContainer = iconsContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEditorActionsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails fast with the parameter name, since a null parent would leave nothing to inflate into
    // or bind.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a non-null parent attaches the layout's views to it and returns the parent,
    // which is why the return value is unused.
    inflater.inflate(R.layout.view_editor_actions, parent);
    // Binding the parent means each lookup searches the whole container, including any views it
    // already held.
    return bind(parent);
  }

  @NonNull
  public static ViewEditorActionsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      // Lookups follow the constructor's parameter order, which decides which id is reported when
      // several children are absent; with music and text both missing, music is named.
      id = R.id.editorBlurEffectsBtn;
      TitledImageView editorBlurEffectsBtn = rootView.findViewById(id);
      if (editorBlurEffectsBtn == null) {
        break missingId;
      }

      id = R.id.editorCaptionsBtn;
      TitledImageView editorCaptionsBtn = rootView.findViewById(id);
      if (editorCaptionsBtn == null) {
        break missingId;
      }

      id = R.id.editorInteractionsBtn;
      TitledImageView editorInteractionsBtn = rootView.findViewById(id);
      if (editorInteractionsBtn == null) {
        break missingId;
      }

      id = R.id.editorLutsEffectsBtn;
      TitledImageView editorLutsEffectsBtn = rootView.findViewById(id);
      if (editorLutsEffectsBtn == null) {
        break missingId;
      }

      id = R.id.editorMaskEffectsBtn;
      TitledImageView editorMaskEffectsBtn = rootView.findViewById(id);
      if (editorMaskEffectsBtn == null) {
        break missingId;
      }

      id = R.id.editorMusicBtn;
      TitledImageView editorMusicBtn = rootView.findViewById(id);
      if (editorMusicBtn == null) {
        break missingId;
      }

      // findViewById's generic result is assigned to TextView without a check, so a view of
      // another type under this id fails with ClassCastException; the same applies to
      // editorViewConfigBtn.
      id = R.id.editorNextButton;
      TextView editorNextButton = rootView.findViewById(id);
      if (editorNextButton == null) {
        break missingId;
      }

      id = R.id.editorStickersBtn;
      TitledImageView editorStickersBtn = rootView.findViewById(id);
      if (editorStickersBtn == null) {
        break missingId;
      }

      id = R.id.editorTextBtn;
      TitledImageView editorTextBtn = rootView.findViewById(id);
      if (editorTextBtn == null) {
        break missingId;
      }

      id = R.id.editorTimeEffectsBtn;
      TitledImageView editorTimeEffectsBtn = rootView.findViewById(id);
      if (editorTimeEffectsBtn == null) {
        break missingId;
      }

      id = R.id.editorViewConfigBtn;
      TextView editorViewConfigBtn = rootView.findViewById(id);
      if (editorViewConfigBtn == null) {
        break missingId;
      }

      id = R.id.editorVisualEffectsBtn;
      TitledImageView editorVisualEffectsBtn = rootView.findViewById(id);
      if (editorVisualEffectsBtn == null) {
        break missingId;
      }

      id = R.id.guidelineLeft;
      // The guideline is found by id like any other child, so the layout must give it this id even
      // though it draws nothing.
      Guideline guidelineLeft = rootView.findViewById(id);
      if (guidelineLeft == null) {
        break missingId;
      }

      id = R.id.iconsContainer;
      LinearLayout iconsContainer = rootView.findViewById(id);
      if (iconsContainer == null) {
        break missingId;
      }

      // The arguments must follow the constructor's order; many share the TitledImageView type, so
      // a swap would still compile but bind the wrong buttons.
      return new ViewEditorActionsBinding(rootView, editorBlurEffectsBtn, editorCaptionsBtn,
          editorInteractionsBtn, editorLutsEffectsBtn, editorMaskEffectsBtn, editorMusicBtn,
          editorNextButton, editorStickersBtn, editorTextBtn, editorTimeEffectsBtn,
          editorViewConfigBtn, editorVisualEffectsBtn, guidelineLeft, iconsContainer);
    }
    // Reached only through a break, with id left at the resource of the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
