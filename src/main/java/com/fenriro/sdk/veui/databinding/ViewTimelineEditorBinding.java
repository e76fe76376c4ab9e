/*
 * Binds the timeline editor layout to its effects view, seek bar and thumbnails view. inflate
 * requires a parent, attaches the layout's views straight into it and binds that parent. bind
 * looks up the three IDs in order and builds the binding only when all are present. Otherwise it
 * throws a NullPointerException with the resource name of the first absent ID.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView;
import com.fenriro.sdk.veui.ui.widget.TimelineEffectsView;

public final class ViewTimelineEditorBinding implements ViewBinding {
  private final View rootView;

  public final TimelineEffectsView timelineEffectsView;

  public final AppCompatSeekBar timelineSeekBar;

  public final ThumbnailsView timelineThumbNailsView;

  private ViewTimelineEditorBinding(View rootView, TimelineEffectsView timelineEffectsView,
      AppCompatSeekBar timelineSeekBar, ThumbnailsView timelineThumbNailsView) {
    this.rootView = rootView;
    this.timelineEffectsView = timelineEffectsView;
    this.timelineSeekBar = timelineSeekBar;
    this.timelineThumbNailsView = timelineThumbNailsView;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  
  public static ViewTimelineEditorBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    // Fails with the message "parent" before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_timeline_editor, parent);
    // The parent becomes the root returned by getRoot, and the search covers children it already
    // had.
    return bind(parent);
  }

  
  public static ViewTimelineEditorBinding bind(View rootView) {
    // On a missing view, leave the block with its ID kept for the error message.
    int id;
    missingId: {
      id = R.id.timelineEffectsView;
      TimelineEffectsView timelineEffectsView = rootView.findViewById(id);
      if (timelineEffectsView == null) {
        break missingId;
      }

      // If timelineEffectsView is found and timelineSeekBar is not, id holds R.id.timelineSeekBar
      // at the break and timelineThumbNailsView is never searched.
      id = R.id.timelineSeekBar;
      AppCompatSeekBar timelineSeekBar = rootView.findViewById(id);
      if (timelineSeekBar == null) {
        break missingId;
      }

      id = R.id.timelineThumbNailsView;
      ThumbnailsView timelineThumbNailsView = rootView.findViewById(id);
      if (timelineThumbNailsView == null) {
        break missingId;
      }

      return new ViewTimelineEditorBinding(rootView, timelineEffectsView, timelineSeekBar,
          timelineThumbNailsView);
    }
    // Runs only after a break, turning the numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
