/*
 * Binds the equalizer effects dialog layout to a done ImageView, a track name TextView and a
 * RecyclerView, all within a ConstraintLayout root. inflate creates the layout without attaching,
 * adds it to parent on request, then calls bind. bind looks each child up by id and builds the
 * binding only when all three exist.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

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

import com.fenriro.android.sdk.ve.timeline.R;

public final class DialogEditEqualizerEffectsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView editTrackDoneBtn;

  @NonNull
  public final RecyclerView editTrackEqualizerRecyclerView;

  @NonNull
  public final TextView editTrackName;

  private DialogEditEqualizerEffectsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView editTrackDoneBtn,
      @NonNull RecyclerView editTrackEqualizerRecyclerView, @NonNull TextView editTrackName) {
    this.rootView = rootView;
    this.editTrackDoneBtn = editTrackDoneBtn;
    this.editTrackEqualizerRecyclerView = editTrackEqualizerRecyclerView;
    this.editTrackName = editTrackName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditEqualizerEffectsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditEqualizerEffectsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the inflated root instead of parent, which is the view bind must
    // search. parent only shapes the layout params.
    View root = inflater.inflate(R.layout.dialog_edit_equalizer_effects, parent, false);
    // addView is called on parent without a null check, so attachToParent true requires a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditEqualizerEffectsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.editTrackDoneBtn;
      ImageView editTrackDoneBtn = rootView.findViewById(id);
      if (editTrackDoneBtn == null) {
        break missingId;
      }

      id = R.id.editTrackEqualizerRecyclerView;
      RecyclerView editTrackEqualizerRecyclerView = rootView.findViewById(id);
      if (editTrackEqualizerRecyclerView == null) {
        break missingId;
      }

      id = R.id.editTrackName;
      TextView editTrackName = rootView.findViewById(id);
      if (editTrackName == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all lookups succeed, so a root of another
      // type fails with ClassCastException once every child was found.
      return new DialogEditEqualizerEffectsBinding((ConstraintLayout) rootView, editTrackDoneBtn,
          editTrackEqualizerRecyclerView, editTrackName);
    }
    // If editTrackEqualizerRecyclerView is missing, id still equals its id, and editTrackName is
    // never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
