/*
 * Binds the captions preview list item, whose layout root is itself a TextView. The binding
 * therefore needs no id lookup and holds that one view under two fields.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class CaptionsPreviewListItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView captionsSegment;

  private CaptionsPreviewListItemBinding(@NonNull TextView rootView,
      @NonNull TextView captionsSegment) {
    this.rootView = rootView;
    this.captionsSegment = captionsSegment;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptionsPreviewListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptionsPreviewListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the TextView root, which is what bind casts.
    View root = inflater.inflate(R.layout.captions_preview_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaptionsPreviewListItemBinding bind(@NonNull View rootView) {
    // Catches a null root from callers that ignore the annotation. Any root that is not a TextView
    // fails at the cast with ClassCastException instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // captionsSegment and rootView are the same object, so getRoot and captionsSegment return one
    // view.
    TextView captionsSegment = (TextView) rootView;

    return new CaptionsPreviewListItemBinding((TextView) rootView, captionsSegment);
  }
}
