/*
 * Holds the three views of the fragment_edit_volume layout, a volume seek bar and two text views,
 * under a ConstraintLayout root. Both inflate methods end in bind, which finds each view by id and
 * fails on the first one missing, so a built object always has all three set.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class FragmentEditVolumeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as AppCompatSeekBar rather than plain SeekBar, so the layout must declare that class or
   * a subclass for the assignment in bind to succeed.
   */
  @NonNull
  public final AppCompatSeekBar videoVolumeSeekBar;

  @NonNull
  public final TextView videoVolumeTitle;

  @NonNull
  public final TextView videoVolumeValue;

  private FragmentEditVolumeBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatSeekBar videoVolumeSeekBar, @NonNull TextView videoVolumeTitle,
      @NonNull TextView videoVolumeValue) {
    this.rootView = rootView;
    this.videoVolumeSeekBar = videoVolumeSeekBar;
    this.videoVolumeTitle = videoVolumeTitle;
    this.videoVolumeValue = videoVolumeValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditVolumeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditVolumeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the layout root, not the parent, is returned; attaching
    // happens below, and a true attachToParent with a null parent throws from addView.
    View root = inflater.inflate(R.layout.fragment_edit_volume, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the seek bar, then the title, then the value text; if only videoVolumeTitle is missing,
   * id still holds its resource id when the block is left and the message names it.
   */
  @NonNull
  public static FragmentEditVolumeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      id = R.id.videoVolumeSeekBar;
      AppCompatSeekBar videoVolumeSeekBar = rootView.findViewById(id);
      if (videoVolumeSeekBar == null) {
        break missingId;
      }

      id = R.id.videoVolumeTitle;
      TextView videoVolumeTitle = rootView.findViewById(id);
      if (videoVolumeTitle == null) {
        break missingId;
      }

      id = R.id.videoVolumeValue;
      TextView videoVolumeValue = rootView.findViewById(id);
      if (videoVolumeValue == null) {
        break missingId;
      }

      return new FragmentEditVolumeBinding((ConstraintLayout) rootView, videoVolumeSeekBar,
          videoVolumeTitle, videoVolumeValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
