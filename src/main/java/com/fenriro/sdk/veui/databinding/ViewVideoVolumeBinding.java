/*
 * Binds the video volume layout to an icon and a text view. inflate attaches the layout to a
 * required parent and binds that parent. bind searches the two IDs in order and throws a
 * NullPointerException naming the first one missing.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ViewVideoVolumeBinding implements ViewBinding {
  /**
   * After inflate this is the caller's parent, since bind receives the parent rather than a newly
   * created view.
   */
  private final View rootView;

  public final ImageView videoVolumeIconView;

  public final TextView videoVolumeTextView;

  private ViewVideoVolumeBinding(View rootView, ImageView videoVolumeIconView,
      TextView videoVolumeTextView) {
    this.rootView = rootView;
    this.videoVolumeIconView = videoVolumeIconView;
    this.videoVolumeTextView = videoVolumeTextView;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  
  public static ViewVideoVolumeBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The non-null parent makes this call attach the views to it and return the parent.
    inflater.inflate(R.layout.view_video_volume, parent);
    return bind(parent);
  }

  
  public static ViewVideoVolumeBinding bind(View rootView) {
    // On a missing view, leave the block with its ID kept for the error message.
    int id;
    missingId: {
      // If the icon is missing, the text view is never searched and the message names only the
      // icon's ID.
      id = R.id.videoVolumeIconView;
      ImageView videoVolumeIconView = rootView.findViewById(id);
      if (videoVolumeIconView == null) {
        break missingId;
      }

      id = R.id.videoVolumeTextView;
      TextView videoVolumeTextView = rootView.findViewById(id);
      if (videoVolumeTextView == null) {
        break missingId;
      }

      // Reached only when both lookups returned non-null views.
      return new ViewVideoVolumeBinding(rootView, videoVolumeIconView, videoVolumeTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
