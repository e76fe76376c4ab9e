/*
 * Gives callers typed, final references to the fourteen views of the media timeline container
 * layout, so later code does not repeat the lookups. inflate puts the layout's views straight into
 * a required parent and then passes that parent to bind, which makes the parent itself the binding
 * root. bind looks the views up one by one under the given root, in a fixed order. It then either
 * builds the binding through the private constructor with all of them, or throws a
 * NullPointerException naming the first ID it could not find. The fields never change after
 * construction.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineEffectsContainerView;
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineSingleView;
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView;
import com.fenriro.sdk.veui.ui.widget.timeline.VideoVolumeView;
import com.google.android.material.textview.MaterialTextView;

public final class ViewMediaTimelineContainerBinding implements ViewBinding {
  /**
   * Returned by getRoot and stored exactly as bind received it; after inflate this is the caller's
   * parent view rather than a view created from the layout, so the binding does not own it.
   */
  private final View rootView;

  public final AppCompatImageView timelineAddVideo;

  public final View timelineContainerBottomTouchLine;

  public final MaterialTextView timelineContainerCurrentDuration;

  public final ConstraintLayout timelineContainerParentView;

  public final View timelineContainerPlayerLine;

  public final MaterialTextView timelineContainerTotalDuration;

  public final View timelineEffectContainerBottomIncrementIndicatorView;

  public final View timelineEffectContainerBottomShadowView;

  public final View timelineEffectContainerTopIncrementIndicatorView;

  public final View timelineEffectContainerTopShadowView;

  public final TimelineEffectsContainerView timelineEffectContainerView;

  public final TimelineSingleView timelineSingleTimelineView;

  public final TimelineVideoContainerView timelineVideoTimelineView;

  public final VideoVolumeView videoVolumeView;

  /**
   * Private and called only from bind after every lookup has succeeded, so no public field of a
   * constructed binding is ever null.
   */
  private ViewMediaTimelineContainerBinding(View rootView, AppCompatImageView timelineAddVideo,
      View timelineContainerBottomTouchLine, MaterialTextView timelineContainerCurrentDuration,
      ConstraintLayout timelineContainerParentView, View timelineContainerPlayerLine,
      MaterialTextView timelineContainerTotalDuration,
      View timelineEffectContainerBottomIncrementIndicatorView,
      View timelineEffectContainerBottomShadowView,
      View timelineEffectContainerTopIncrementIndicatorView,
      View timelineEffectContainerTopShadowView,
      TimelineEffectsContainerView timelineEffectContainerView,
      TimelineSingleView timelineSingleTimelineView,
      TimelineVideoContainerView timelineVideoTimelineView, VideoVolumeView videoVolumeView) {
    this.rootView = rootView;
    this.timelineAddVideo = timelineAddVideo;
    this.timelineContainerBottomTouchLine = timelineContainerBottomTouchLine;
    this.timelineContainerCurrentDuration = timelineContainerCurrentDuration;
    this.timelineContainerParentView = timelineContainerParentView;
    this.timelineContainerPlayerLine = timelineContainerPlayerLine;
    this.timelineContainerTotalDuration = timelineContainerTotalDuration;
    this.timelineEffectContainerBottomIncrementIndicatorView = timelineEffectContainerBottomIncrementIndicatorView;
    this.timelineEffectContainerBottomShadowView = timelineEffectContainerBottomShadowView;
    this.timelineEffectContainerTopIncrementIndicatorView = timelineEffectContainerTopIncrementIndicatorView;
    this.timelineEffectContainerTopShadowView = timelineEffectContainerTopShadowView;
    this.timelineEffectContainerView = timelineEffectContainerView;
    this.timelineSingleTimelineView = timelineSingleTimelineView;
    this.timelineVideoTimelineView = timelineVideoTimelineView;
    this.videoVolumeView = videoVolumeView;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  
  /**
   * The parent is required because the two-argument inflate attaches to any non-null root, so the
   * layout's views become children of the parent and the binding covers the parent instead of a
   * new child. Calling this twice on the same parent adds a second set of views with the same IDs,
   * and each lookup in bind then returns whichever match the search reaches first.
   */
  public static ViewMediaTimelineContainerBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    // Checked before inflating, so a null parent fails with the message "parent" and nothing is
    // inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_media_timeline_container, parent);
    // The search covers the parent's whole subtree, including children it held before this call.
    return bind(parent);
  }

  
  /**
   * Accepts any view whose subtree contains all fourteen IDs; the root is kept as a plain View and
   * never cast, so its own type does not matter.
   */
  public static ViewMediaTimelineContainerBinding bind(View rootView) {
    // On a missing view, leave the block with its ID kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order. For example, if the first five succeed and
      // timelineContainerTotalDuration is absent, id still holds
      // R.id.timelineContainerTotalDuration when the break happens, that name appears in the
      // message, and the remaining eight views are never searched.
      id = R.id.timelineAddVideo;
      AppCompatImageView timelineAddVideo = rootView.findViewById(id);
      if (timelineAddVideo == null) {
        break missingId;
      }

      id = R.id.timelineContainerBottomTouchLine;
      View timelineContainerBottomTouchLine = rootView.findViewById(id);
      if (timelineContainerBottomTouchLine == null) {
        break missingId;
      }

      id = R.id.timelineContainerCurrentDuration;
      MaterialTextView timelineContainerCurrentDuration = rootView.findViewById(id);
      if (timelineContainerCurrentDuration == null) {
        break missingId;
      }

      id = R.id.timelineContainerParentView;
      ConstraintLayout timelineContainerParentView = rootView.findViewById(id);
      if (timelineContainerParentView == null) {
        break missingId;
      }

      id = R.id.timelineContainerPlayerLine;
      View timelineContainerPlayerLine = rootView.findViewById(id);
      if (timelineContainerPlayerLine == null) {
        break missingId;
      }

      id = R.id.timelineContainerTotalDuration;
      MaterialTextView timelineContainerTotalDuration = rootView.findViewById(id);
      if (timelineContainerTotalDuration == null) {
        break missingId;
      }

      id = R.id.timelineEffectContainerBottomIncrementIndicatorView;
      View timelineEffectContainerBottomIncrementIndicatorView = rootView.findViewById(id);
      if (timelineEffectContainerBottomIncrementIndicatorView == null) {
        break missingId;
      }

      id = R.id.timelineEffectContainerBottomShadowView;
      View timelineEffectContainerBottomShadowView = rootView.findViewById(id);
      if (timelineEffectContainerBottomShadowView == null) {
        break missingId;
      }

      id = R.id.timelineEffectContainerTopIncrementIndicatorView;
      View timelineEffectContainerTopIncrementIndicatorView = rootView.findViewById(id);
      if (timelineEffectContainerTopIncrementIndicatorView == null) {
        break missingId;
      }

      id = R.id.timelineEffectContainerTopShadowView;
      View timelineEffectContainerTopShadowView = rootView.findViewById(id);
      if (timelineEffectContainerTopShadowView == null) {
        break missingId;
      }

      id = R.id.timelineEffectContainerView;
      TimelineEffectsContainerView timelineEffectContainerView = rootView.findViewById(id);
      if (timelineEffectContainerView == null) {
        break missingId;
      }

      id = R.id.timelineSingleTimelineView;
      TimelineSingleView timelineSingleTimelineView = rootView.findViewById(id);
      if (timelineSingleTimelineView == null) {
        break missingId;
      }

      id = R.id.timelineVideoTimelineView;
      TimelineVideoContainerView timelineVideoTimelineView = rootView.findViewById(id);
      if (timelineVideoTimelineView == null) {
        break missingId;
      }

      id = R.id.videoVolumeView;
      VideoVolumeView videoVolumeView = rootView.findViewById(id);
      if (videoVolumeView == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned non-null views.
      return new ViewMediaTimelineContainerBinding(rootView, timelineAddVideo,
          timelineContainerBottomTouchLine, timelineContainerCurrentDuration,
          timelineContainerParentView, timelineContainerPlayerLine, timelineContainerTotalDuration,
          timelineEffectContainerBottomIncrementIndicatorView, timelineEffectContainerBottomShadowView,
          timelineEffectContainerTopIncrementIndicatorView, timelineEffectContainerTopShadowView,
          timelineEffectContainerView, timelineSingleTimelineView, timelineVideoTimelineView,
          videoVolumeView);
    }
    // Runs only after a break; getResourceName turns the numeric ID into its package:type/entry
    // name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get either a complete binding or this exception, never a partial binding or a null
    // return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
