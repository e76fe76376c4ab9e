/*
 * Binds the captions style action view, whose layout is inflated straight into a caller-supplied
 * parent instead of into a root of its own. That parent then serves as the binding root, and bind
 * finds four ImageView buttons and a constraint Group within it by id. Unlike the list-item
 * bindings there is no detached inflate overload, so a parent is always required.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class CaptionsStyleActionViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView editorTextAlignBtn;

  @NonNull
  public final Group editorTextAppearanceParamsGroup;

  @NonNull
  public final ImageView editorTextColorBtn;

  @NonNull
  public final ImageView editorTextFillBtn;

  @NonNull
  public final ImageView editorTextTypefaceBtn;

  private CaptionsStyleActionViewBinding(@NonNull View rootView,
      @NonNull ImageView editorTextAlignBtn, @NonNull Group editorTextAppearanceParamsGroup,
      @NonNull ImageView editorTextColorBtn, @NonNull ImageView editorTextFillBtn,
      @NonNull ImageView editorTextTypefaceBtn) {
    this.rootView = rootView;
    this.editorTextAlignBtn = editorTextAlignBtn;
    this.editorTextAppearanceParamsGroup = editorTextAppearanceParamsGroup;
    this.editorTextColorBtn = editorTextColorBtn;
    this.editorTextFillBtn = editorTextFillBtn;
    this.editorTextTypefaceBtn = editorTextTypefaceBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptionsStyleActionViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with a message naming parent, before the inflater is called.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent and returns parent, which is
    // why bind is called on parent rather than on a result. getRoot therefore returns the caller's
    // own ViewGroup.
    inflater.inflate(R.layout.captions_style_action_view, parent);
    return bind(parent);
  }

  @NonNull
  public static CaptionsStyleActionViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.editorTextAlignBtn;
      ImageView editorTextAlignBtn = rootView.findViewById(id);
      if (editorTextAlignBtn == null) {
        break missingId;
      }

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

      // rootView is stored as a plain View with no cast, since the parent can be any ViewGroup.
      return new CaptionsStyleActionViewBinding(rootView, editorTextAlignBtn,
          editorTextAppearanceParamsGroup, editorTextColorBtn, editorTextFillBtn,
          editorTextTypefaceBtn);
    }
    // Lookups run in field order, so if both editorTextColorBtn and editorTextFillBtn were absent,
    // only editorTextColorBtn's name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
