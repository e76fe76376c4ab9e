/*
 * Holds references to the views of the fragment_timeline_editor layout, whose root is a
 * CoordinatorLayout: a playback controller, a surface view inside its parent frame, a board view,
 * a timeline container in its frame, an action-button RecyclerView in its frame, a voice recording
 * button and container, a voice recording controller and a barrier. Inflation and binding follow
 * the same path as the other bindings, with bind as the only place that builds the object, after
 * every lookup succeeds. One field, effectEditorParentView, is not looked up but is the root
 * itself.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;
import com.fenriro.android.sdk.ve.timeline.music.widget.VoiceRecordingButton;
import com.fenriro.android.sdk.ve.timeline.music.widget.VoiceRecordingControllerView;
import com.fenriro.sdk.veui.ui.PlaybackControllerView;
import com.fenriro.sdk.veui.ui.widget.BoardView;
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView;

/**
 * All fields are public, final and set only from bind, so after construction they never change and
 * are never null.
 */
public final class FragmentTimelineEditorBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * A ConstraintLayout Barrier positions itself against the edge of the views it references; it is
   * kept as a field like the visible views although it draws nothing.
   */
  @NonNull
  public final Barrier bottomControlsBarrier;

  @NonNull
  public final CoordinatorLayout effectEditorParentView;

  @NonNull
  public final PlaybackControllerView playbackView;

  @NonNull
  public final FrameLayout timelineEffectEditorActionButtonsContainer;

  @NonNull
  public final RecyclerView timelineEffectEditorActionButtonsRecyclerView;

  @NonNull
  public final BoardView timelineEffectEditorBoardView;

  @NonNull
  public final ConstraintLayout timelineEffectEditorParentView;

  @NonNull
  public final FrameLayout timelineEffectEditorSurfaceParentView;

  /**
   * A SurfaceView draws on a separate surface whose lifetime is reported through its SurfaceHolder
   * callbacks; holding this reference does not keep that surface alive.
   */
  @NonNull
  public final SurfaceView timelineEffectEditorSurfaceView;

  @NonNull
  public final FrameLayout timelineEffectEditorVideoTimelineParentView;

  @NonNull
  public final TimelineContainerView timelineEffectEditorVideoTimelineView;

  @NonNull
  public final VoiceRecordingButton timelineEffectEditorVoiceRecordingBtn;

  @NonNull
  public final FrameLayout timelineEffectEditorVoiceRecordingContainer;

  @NonNull
  public final VoiceRecordingControllerView voiceRecordingControllerView;

  /**
   * Private and unchecked; it relies on bind to pass non-null views, with effectEditorParentView
   * being the same object as rootView.
   */
  private FragmentTimelineEditorBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Barrier bottomControlsBarrier,
      @NonNull CoordinatorLayout effectEditorParentView,
      @NonNull PlaybackControllerView playbackView,
      @NonNull FrameLayout timelineEffectEditorActionButtonsContainer,
      @NonNull RecyclerView timelineEffectEditorActionButtonsRecyclerView,
      @NonNull BoardView timelineEffectEditorBoardView,
      @NonNull ConstraintLayout timelineEffectEditorParentView,
      @NonNull FrameLayout timelineEffectEditorSurfaceParentView,
      @NonNull SurfaceView timelineEffectEditorSurfaceView,
      @NonNull FrameLayout timelineEffectEditorVideoTimelineParentView,
      @NonNull TimelineContainerView timelineEffectEditorVideoTimelineView,
      @NonNull VoiceRecordingButton timelineEffectEditorVoiceRecordingBtn,
      @NonNull FrameLayout timelineEffectEditorVoiceRecordingContainer,
      @NonNull VoiceRecordingControllerView voiceRecordingControllerView) {
    this.rootView = rootView;
    this.bottomControlsBarrier = bottomControlsBarrier;
    this.effectEditorParentView = effectEditorParentView;
    this.playbackView = playbackView;
    this.timelineEffectEditorActionButtonsContainer = timelineEffectEditorActionButtonsContainer;
    this.timelineEffectEditorActionButtonsRecyclerView = timelineEffectEditorActionButtonsRecyclerView;
    this.timelineEffectEditorBoardView = timelineEffectEditorBoardView;
    this.timelineEffectEditorParentView = timelineEffectEditorParentView;
    this.timelineEffectEditorSurfaceParentView = timelineEffectEditorSurfaceParentView;
    this.timelineEffectEditorSurfaceView = timelineEffectEditorSurfaceView;
    this.timelineEffectEditorVideoTimelineParentView = timelineEffectEditorVideoTimelineParentView;
    this.timelineEffectEditorVideoTimelineView = timelineEffectEditorVideoTimelineView;
    this.timelineEffectEditorVoiceRecordingBtn = timelineEffectEditorVoiceRecordingBtn;
    this.timelineEffectEditorVoiceRecordingContainer = timelineEffectEditorVoiceRecordingContainer;
    this.voiceRecordingControllerView = voiceRecordingControllerView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent, so no parent-specific LayoutParams are created for the CoordinatorLayout
   * root.
   */
  @NonNull
  public static FragmentTimelineEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimelineEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot so the inflater returns the layout root rather than the
    // parent; a non-null parent still shapes the root's LayoutParams, and a null parent with
    // attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.fragment_timeline_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Thirteen of the fourteen view fields are found by id in field order; effectEditorParentView
   * takes no lookup, so its id can never be the one named in the error.
   */
  @NonNull
  public static FragmentTimelineEditorBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      id = R.id.bottomControlsBarrier;
      Barrier bottomControlsBarrier = rootView.findViewById(id);
      if (bottomControlsBarrier == null) {
        break missingId;
      }

      // The root is cast here, after the barrier check: a missing barrier is reported first, while
      // any later failure meets this cast first, so a root that is not a CoordinatorLayout throws
      // ClassCastException even when every view exists.
      CoordinatorLayout effectEditorParentView = (CoordinatorLayout) rootView;

      id = R.id.playbackView;
      // The typed assignment casts the found view, so a view with this id but another class throws
      // ClassCastException rather than taking the missing-view path.
      PlaybackControllerView playbackView = rootView.findViewById(id);
      if (playbackView == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorActionButtonsContainer;
      FrameLayout timelineEffectEditorActionButtonsContainer = rootView.findViewById(id);
      if (timelineEffectEditorActionButtonsContainer == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorActionButtonsRecyclerView;
      RecyclerView timelineEffectEditorActionButtonsRecyclerView = rootView.findViewById(id);
      if (timelineEffectEditorActionButtonsRecyclerView == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorBoardView;
      BoardView timelineEffectEditorBoardView = rootView.findViewById(id);
      if (timelineEffectEditorBoardView == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorParentView;
      ConstraintLayout timelineEffectEditorParentView = rootView.findViewById(id);
      if (timelineEffectEditorParentView == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorSurfaceParentView;
      FrameLayout timelineEffectEditorSurfaceParentView = rootView.findViewById(id);
      if (timelineEffectEditorSurfaceParentView == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorSurfaceView;
      SurfaceView timelineEffectEditorSurfaceView = rootView.findViewById(id);
      if (timelineEffectEditorSurfaceView == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorVideoTimelineParentView;
      FrameLayout timelineEffectEditorVideoTimelineParentView = rootView.findViewById(id);
      if (timelineEffectEditorVideoTimelineParentView == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorVideoTimelineView;
      TimelineContainerView timelineEffectEditorVideoTimelineView = rootView.findViewById(id);
      if (timelineEffectEditorVideoTimelineView == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorVoiceRecordingBtn;
      VoiceRecordingButton timelineEffectEditorVoiceRecordingBtn = rootView.findViewById(id);
      if (timelineEffectEditorVoiceRecordingBtn == null) {
        break missingId;
      }

      id = R.id.timelineEffectEditorVoiceRecordingContainer;
      FrameLayout timelineEffectEditorVoiceRecordingContainer = rootView.findViewById(id);
      if (timelineEffectEditorVoiceRecordingContainer == null) {
        break missingId;
      }

      id = R.id.voiceRecordingControllerView;
      VoiceRecordingControllerView voiceRecordingControllerView = rootView.findViewById(id);
      if (voiceRecordingControllerView == null) {
        break missingId;
      }

      // rootView is passed twice, once as the private root and once through
      // effectEditorParentView, so getRoot and that field return one object.
      return new FragmentTimelineEditorBinding((CoordinatorLayout) rootView, bottomControlsBarrier,
          effectEditorParentView, playbackView, timelineEffectEditorActionButtonsContainer,
          timelineEffectEditorActionButtonsRecyclerView, timelineEffectEditorBoardView,
          timelineEffectEditorParentView, timelineEffectEditorSurfaceParentView,
          timelineEffectEditorSurfaceView, timelineEffectEditorVideoTimelineParentView,
          timelineEffectEditorVideoTimelineView, timelineEffectEditorVoiceRecordingBtn,
          timelineEffectEditorVoiceRecordingContainer, voiceRecordingControllerView);
    }
    // The message carries the resource name, for example one ending in id/playbackView when the
    // playback controller is absent, which points at the layout entry to restore.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
