/*
 * Binds the fragment_video_trimmer layout into one holder of typed fields. The ConstraintLayout
 * root holds a surface view, a frame layout, playback and aspect controls, time text views, a
 * custom trimmer view, a timeline container, four recycler views, three constraint barriers and a
 * wait dialog view. inflate builds the tree and delegates to bind, which checks each child by id
 * in declaration order and builds the holder only when every one is found. The root also fills
 * trimmerParentView, so that field and getRoot return the same object.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.WaitDialogView;
import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.TrimmerView;
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView;

public final class FragmentVideoTrimmerBinding implements ViewBinding {
  /**
   * Same object as trimmerParentView; both come from the single view passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView singleTrimmerCurrentTimeView;

  @NonNull
  public final TextView singleTrimmerTotalTimeView;

  @NonNull
  public final TrimmerView singleTrimmerView;

  @NonNull
  public final AppCompatImageView trimAspectBtn;

  @NonNull
  public final AppCompatImageButton trimPlayButton;

  @NonNull
  public final SurfaceView trimSurfaceView;

  @NonNull
  public final TextView trimmerActionCancelButton;

  @NonNull
  public final TextView trimmerActionDoneButton;

  /**
   * Barrier is a ConstraintLayout helper view, but bind looks it up like any other child, so a
   * layout without it fails bind.
   */
  @NonNull
  public final Barrier trimmerActionsBarrier;

  @NonNull
  public final RecyclerView trimmerAspectsRecyclerView;

  @NonNull
  public final Barrier trimmerContentBackgroundBarrier;

  @NonNull
  public final Barrier trimmerContentBarrier;

  /**
   * Unlike the other fields this one is not looked up by id; bind assigns the root view itself, so
   * it equals getRoot().
   */
  @NonNull
  public final ConstraintLayout trimmerParentView;

  @NonNull
  public final FrameLayout trimmerSurfaceParentView;

  @NonNull
  public final TextView trimmerThumbsHintText;

  @NonNull
  public final RecyclerView trimmerThumbsRecyclerView;

  @NonNull
  public final RecyclerView trimmerTimelineActionButtonsRecyclerView;

  @NonNull
  public final TimelineContainerView trimmerTimelineView;

  @NonNull
  public final RecyclerView trimmerTransitionsRecyclerView;

  @NonNull
  public final WaitDialogView trimmerWaitDialog;

  /**
   * Takes only views that bind has already checked for null; being private, it leaves bind as the
   * only way to build a holder.
   */
  private FragmentVideoTrimmerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView singleTrimmerCurrentTimeView, @NonNull TextView singleTrimmerTotalTimeView,
      @NonNull TrimmerView singleTrimmerView, @NonNull AppCompatImageView trimAspectBtn,
      @NonNull AppCompatImageButton trimPlayButton, @NonNull SurfaceView trimSurfaceView,
      @NonNull TextView trimmerActionCancelButton, @NonNull TextView trimmerActionDoneButton,
      @NonNull Barrier trimmerActionsBarrier, @NonNull RecyclerView trimmerAspectsRecyclerView,
      @NonNull Barrier trimmerContentBackgroundBarrier, @NonNull Barrier trimmerContentBarrier,
      @NonNull ConstraintLayout trimmerParentView,
      @NonNull FrameLayout trimmerSurfaceParentView, @NonNull TextView trimmerThumbsHintText,
      @NonNull RecyclerView trimmerThumbsRecyclerView,
      @NonNull RecyclerView trimmerTimelineActionButtonsRecyclerView,
      @NonNull TimelineContainerView trimmerTimelineView,
      @NonNull RecyclerView trimmerTransitionsRecyclerView,
      @NonNull WaitDialogView trimmerWaitDialog) {
    this.rootView = rootView;
    this.singleTrimmerCurrentTimeView = singleTrimmerCurrentTimeView;
    this.singleTrimmerTotalTimeView = singleTrimmerTotalTimeView;
    this.singleTrimmerView = singleTrimmerView;
    this.trimAspectBtn = trimAspectBtn;
    this.trimPlayButton = trimPlayButton;
    this.trimSurfaceView = trimSurfaceView;
    this.trimmerActionCancelButton = trimmerActionCancelButton;
    this.trimmerActionDoneButton = trimmerActionDoneButton;
    this.trimmerActionsBarrier = trimmerActionsBarrier;
    this.trimmerAspectsRecyclerView = trimmerAspectsRecyclerView;
    this.trimmerContentBackgroundBarrier = trimmerContentBackgroundBarrier;
    this.trimmerContentBarrier = trimmerContentBarrier;
    this.trimmerParentView = trimmerParentView;
    this.trimmerSurfaceParentView = trimmerSurfaceParentView;
    this.trimmerThumbsHintText = trimmerThumbsHintText;
    this.trimmerThumbsRecyclerView = trimmerThumbsRecyclerView;
    this.trimmerTimelineActionButtonsRecyclerView = trimmerTimelineActionButtonsRecyclerView;
    this.trimmerTimelineView = trimmerTimelineView;
    this.trimmerTransitionsRecyclerView = trimmerTransitionsRecyclerView;
    this.trimmerWaitDialog = trimmerWaitDialog;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params, and the root is added by hand when attachToParent
    // is true, which requires a non-null parent; either way bind receives the layout's own root.
    View root = inflater.inflate(R.layout.fragment_video_trimmer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoTrimmerBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that was not found.
    int id;
    // Each step writes the target id into id before the lookup, so a break leaves the first
    // missing id; if the first twelve views exist but trimmerSurfaceParentView is absent, the
    // message names trimmerSurfaceParentView and the last six lookups are skipped.
    missingId: {
      id = R.id.singleTrimmerCurrentTimeView;
      TextView singleTrimmerCurrentTimeView = rootView.findViewById(id);
      if (singleTrimmerCurrentTimeView == null) {
        break missingId;
      }

      id = R.id.singleTrimmerTotalTimeView;
      TextView singleTrimmerTotalTimeView = rootView.findViewById(id);
      if (singleTrimmerTotalTimeView == null) {
        break missingId;
      }

      id = R.id.singleTrimmerView;
      TrimmerView singleTrimmerView = rootView.findViewById(id);
      if (singleTrimmerView == null) {
        break missingId;
      }

      id = R.id.trimAspectBtn;
      AppCompatImageView trimAspectBtn = rootView.findViewById(id);
      if (trimAspectBtn == null) {
        break missingId;
      }

      id = R.id.trimPlayButton;
      AppCompatImageButton trimPlayButton = rootView.findViewById(id);
      if (trimPlayButton == null) {
        break missingId;
      }

      id = R.id.trimSurfaceView;
      SurfaceView trimSurfaceView = rootView.findViewById(id);
      if (trimSurfaceView == null) {
        break missingId;
      }

      id = R.id.trimmerActionCancelButton;
      TextView trimmerActionCancelButton = rootView.findViewById(id);
      if (trimmerActionCancelButton == null) {
        break missingId;
      }

      id = R.id.trimmerActionDoneButton;
      TextView trimmerActionDoneButton = rootView.findViewById(id);
      if (trimmerActionDoneButton == null) {
        break missingId;
      }

      id = R.id.trimmerActionsBarrier;
      // Barriers are found by id just like visible views, so each of the three must be present for
      // bind to succeed.
      Barrier trimmerActionsBarrier = rootView.findViewById(id);
      if (trimmerActionsBarrier == null) {
        break missingId;
      }

      id = R.id.trimmerAspectsRecyclerView;
      RecyclerView trimmerAspectsRecyclerView = rootView.findViewById(id);
      if (trimmerAspectsRecyclerView == null) {
        break missingId;
      }

      id = R.id.trimmerContentBackgroundBarrier;
      Barrier trimmerContentBackgroundBarrier = rootView.findViewById(id);
      if (trimmerContentBackgroundBarrier == null) {
        break missingId;
      }

      id = R.id.trimmerContentBarrier;
      Barrier trimmerContentBarrier = rootView.findViewById(id);
      if (trimmerContentBarrier == null) {
        break missingId;
      }

      // The root itself is the trimmer parent view, so there is no lookup or null check here and
      // id keeps its previous value; the cast throws ClassCastException if the root is not a
      // ConstraintLayout, before any later lookup runs.
      ConstraintLayout trimmerParentView = (ConstraintLayout) rootView;

      id = R.id.trimmerSurfaceParentView;
      FrameLayout trimmerSurfaceParentView = rootView.findViewById(id);
      if (trimmerSurfaceParentView == null) {
        break missingId;
      }

      id = R.id.trimmerThumbsHintText;
      TextView trimmerThumbsHintText = rootView.findViewById(id);
      if (trimmerThumbsHintText == null) {
        break missingId;
      }

      id = R.id.trimmerThumbsRecyclerView;
      RecyclerView trimmerThumbsRecyclerView = rootView.findViewById(id);
      if (trimmerThumbsRecyclerView == null) {
        break missingId;
      }

      // findViewById walks the root's whole subtree, so views are found at any depth; the order of
      // these checks only decides which missing id gets reported.
      id = R.id.trimmerTimelineActionButtonsRecyclerView;
      RecyclerView trimmerTimelineActionButtonsRecyclerView = rootView.findViewById(id);
      if (trimmerTimelineActionButtonsRecyclerView == null) {
        break missingId;
      }

      id = R.id.trimmerTimelineView;
      TimelineContainerView trimmerTimelineView = rootView.findViewById(id);
      if (trimmerTimelineView == null) {
        break missingId;
      }

      id = R.id.trimmerTransitionsRecyclerView;
      RecyclerView trimmerTransitionsRecyclerView = rootView.findViewById(id);
      if (trimmerTransitionsRecyclerView == null) {
        break missingId;
      }

      id = R.id.trimmerWaitDialog;
      WaitDialogView trimmerWaitDialog = rootView.findViewById(id);
      if (trimmerWaitDialog == null) {
        break missingId;
      }

      // The first argument repeats the cast used for trimmerParentView, so rootView and
      // trimmerParentView end up as the same instance.
      return new FragmentVideoTrimmerBinding((ConstraintLayout) rootView,
          singleTrimmerCurrentTimeView, singleTrimmerTotalTimeView, singleTrimmerView, trimAspectBtn,
          trimPlayButton, trimSurfaceView, trimmerActionCancelButton, trimmerActionDoneButton,
          trimmerActionsBarrier, trimmerAspectsRecyclerView, trimmerContentBackgroundBarrier,
          trimmerContentBarrier, trimmerParentView, trimmerSurfaceParentView, trimmerThumbsHintText,
          trimmerThumbsRecyclerView, trimmerTimelineActionButtonsRecyclerView, trimmerTimelineView,
          trimmerTransitionsRecyclerView, trimmerWaitDialog);
    }
    // Only a break reaches this line; getResourceName maps the failing id to its package-qualified
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
