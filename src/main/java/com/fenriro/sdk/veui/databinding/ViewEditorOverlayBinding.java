/*
 * Gives typed access to the views of the editor overlay: inflate adds that layout's views to a
 * caller-supplied parent, then bind looks up twenty-one required child views by resource ID under
 * that parent and fails on the first one it cannot find. The resulting object holds only final
 * references set once in the private constructor, so callers reach each widget through a field
 * instead of repeating lookups. Its root is the parent passed to inflate rather than a view the
 * inflater created, so getRoot returns the caller's own container.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.TitledImageView;
import com.fenriro.sdk.core.ui.widget.WaitDialogView;
import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.PlaybackControllerView;
import com.fenriro.sdk.veui.ui.widget.BoardView;
import com.fenriro.sdk.veui.ui.widget.EditorActionsView;
import com.fenriro.sdk.veui.ui.widget.TimeLineEditorView;

public final class ViewEditorOverlayBinding implements ViewBinding {
  /**
   * View that bind searched; for an instance built by inflate this is the caller's parent, not a
   * newly created view.
   */
  @NonNull
  private final View rootView;

  /**
   * This and every public field below is non-null once construction succeeds, because bind calls
   * the constructor only after each lookup has returned a view.
   */
  @NonNull
  public final EditorActionsView editorActionsView;

  @NonNull
  public final AppCompatImageView editorBackView;

  @NonNull
  public final BoardView editorBoardView;

  @NonNull
  public final AppCompatImageView editorBottomFadeGradient;

  @NonNull
  public final TextView editorColorEffectsLabel;

  @NonNull
  public final LinearLayout editorColorEffectsParentView;

  @NonNull
  public final RecyclerView editorColorEffectsRv;

  @NonNull
  public final TextView editorEffectUndoBtn;

  @NonNull
  public final PlaybackControllerView editorEffectsPlaybackView;

  @NonNull
  public final Space editorMiddleTimelinePoint;

  @NonNull
  public final FrameLayout editorSurfaceParentView;

  @NonNull
  public final SurfaceView editorSurfaceView;

  @NonNull
  public final TimeLineEditorView editorTimeLineView;

  @NonNull
  public final AppCompatImageView editorTopFadeGradient;

  @NonNull
  public final TitledImageView editorTrimBtn;

  @NonNull
  public final ConstraintLayout editorVisualAndTimeEffectsParentView;

  @NonNull
  public final RecyclerView editorVisualAndTimeEffectsRv;

  @NonNull
  public final WaitDialogView editorWaitDialog;

  @NonNull
  public final LinearLayoutCompat lutIntensityContainer;

  @NonNull
  public final AppCompatSeekBar lutIntensitySeekBar;

  @NonNull
  public final TextView lutIntensityValue;

  /**
   * Private, so instances come only from bind. Several parameters share a type (three
   * AppCompatImageView, three TextView, two RecyclerView), so swapping two arguments in the call
   * from bind would still compile; keep each argument matched to the field it is assigned to.
   */
  private ViewEditorOverlayBinding(@NonNull View rootView,
      @NonNull EditorActionsView editorActionsView, @NonNull AppCompatImageView editorBackView,
      @NonNull BoardView editorBoardView, @NonNull AppCompatImageView editorBottomFadeGradient,
      @NonNull TextView editorColorEffectsLabel,
      @NonNull LinearLayout editorColorEffectsParentView,
      @NonNull RecyclerView editorColorEffectsRv, @NonNull TextView editorEffectUndoBtn,
      @NonNull PlaybackControllerView editorEffectsPlaybackView,
      @NonNull Space editorMiddleTimelinePoint, @NonNull FrameLayout editorSurfaceParentView,
      @NonNull SurfaceView editorSurfaceView, @NonNull TimeLineEditorView editorTimeLineView,
      @NonNull AppCompatImageView editorTopFadeGradient, @NonNull TitledImageView editorTrimBtn,
      @NonNull ConstraintLayout editorVisualAndTimeEffectsParentView,
      @NonNull RecyclerView editorVisualAndTimeEffectsRv,
      @NonNull WaitDialogView editorWaitDialog,
      @NonNull LinearLayoutCompat lutIntensityContainer,
      @NonNull AppCompatSeekBar lutIntensitySeekBar, @NonNull TextView lutIntensityValue) {
    this.rootView = rootView;
    this.editorActionsView = editorActionsView;
    this.editorBackView = editorBackView;
    this.editorBoardView = editorBoardView;
    this.editorBottomFadeGradient = editorBottomFadeGradient;
    this.editorColorEffectsLabel = editorColorEffectsLabel;
    this.editorColorEffectsParentView = editorColorEffectsParentView;
    this.editorColorEffectsRv = editorColorEffectsRv;
    this.editorEffectUndoBtn = editorEffectUndoBtn;
    this.editorEffectsPlaybackView = editorEffectsPlaybackView;
    this.editorMiddleTimelinePoint = editorMiddleTimelinePoint;
    this.editorSurfaceParentView = editorSurfaceParentView;
    this.editorSurfaceView = editorSurfaceView;
    this.editorTimeLineView = editorTimeLineView;
    this.editorTopFadeGradient = editorTopFadeGradient;
    this.editorTrimBtn = editorTrimBtn;
    this.editorVisualAndTimeEffectsParentView = editorVisualAndTimeEffectsParentView;
    this.editorVisualAndTimeEffectsRv = editorVisualAndTimeEffectsRv;
    this.editorWaitDialog = editorWaitDialog;
    this.lutIntensityContainer = lutIntensityContainer;
    this.lutIntensitySeekBar = lutIntensitySeekBar;
    this.lutIntensityValue = lutIntensityValue;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Offers no detached option: the two-argument LayoutInflater.inflate attaches the new views to a
   * non-null root, and the binding is then built on parent itself. Lookups in bind therefore cover
   * everything under parent, including children it held before this call.
   */
  @NonNull
  public static ViewEditorOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not checked at run time, so a null parent is rejected here with a
    // NullPointerException whose message is the parameter name, before the inflater runs.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The return value is ignored; with a root given it would be parent itself, which is what bind
    // receives next.
    inflater.inflate(R.layout.view_editor_overlay, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewEditorOverlayBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the view that was not
    // found.
    int id;
    // The block ends only by the return at its end or by a break on a null lookup, which skips
    // straight to the throw below.
    missingId: {
      id = R.id.editorActionsView;
      // findViewById checks rootView and its descendants; the generic result is cast to the
      // declared type, so a view with this ID but a different class fails with ClassCastException
      // instead of breaking out.
      EditorActionsView editorActionsView = rootView.findViewById(id);
      if (editorActionsView == null) {
        break missingId;
      }

      id = R.id.editorBackView;
      AppCompatImageView editorBackView = rootView.findViewById(id);
      if (editorBackView == null) {
        break missingId;
      }

      id = R.id.editorBoardView;
      BoardView editorBoardView = rootView.findViewById(id);
      if (editorBoardView == null) {
        break missingId;
      }

      id = R.id.editorBottomFadeGradient;
      AppCompatImageView editorBottomFadeGradient = rootView.findViewById(id);
      if (editorBottomFadeGradient == null) {
        break missingId;
      }

      id = R.id.editorColorEffectsLabel;
      TextView editorColorEffectsLabel = rootView.findViewById(id);
      if (editorColorEffectsLabel == null) {
        break missingId;
      }

      id = R.id.editorColorEffectsParentView;
      LinearLayout editorColorEffectsParentView = rootView.findViewById(id);
      if (editorColorEffectsParentView == null) {
        break missingId;
      }

      id = R.id.editorColorEffectsRv;
      RecyclerView editorColorEffectsRv = rootView.findViewById(id);
      if (editorColorEffectsRv == null) {
        break missingId;
      }

      id = R.id.editorEffectUndoBtn;
      TextView editorEffectUndoBtn = rootView.findViewById(id);
      if (editorEffectUndoBtn == null) {
        break missingId;
      }

      id = R.id.editorEffectsPlaybackView;
      PlaybackControllerView editorEffectsPlaybackView = rootView.findViewById(id);
      if (editorEffectsPlaybackView == null) {
        break missingId;
      }

      id = R.id.editorMiddleTimelinePoint;
      Space editorMiddleTimelinePoint = rootView.findViewById(id);
      if (editorMiddleTimelinePoint == null) {
        break missingId;
      }

      id = R.id.editorSurfaceParentView;
      FrameLayout editorSurfaceParentView = rootView.findViewById(id);
      if (editorSurfaceParentView == null) {
        break missingId;
      }

      id = R.id.editorSurfaceView;
      SurfaceView editorSurfaceView = rootView.findViewById(id);
      if (editorSurfaceView == null) {
        break missingId;
      }

      id = R.id.editorTimeLineView;
      TimeLineEditorView editorTimeLineView = rootView.findViewById(id);
      if (editorTimeLineView == null) {
        break missingId;
      }

      id = R.id.editorTopFadeGradient;
      AppCompatImageView editorTopFadeGradient = rootView.findViewById(id);
      if (editorTopFadeGradient == null) {
        break missingId;
      }

      id = R.id.editorTrimBtn;
      TitledImageView editorTrimBtn = rootView.findViewById(id);
      if (editorTrimBtn == null) {
        break missingId;
      }

      id = R.id.editorVisualAndTimeEffectsParentView;
      ConstraintLayout editorVisualAndTimeEffectsParentView = rootView.findViewById(id);
      if (editorVisualAndTimeEffectsParentView == null) {
        break missingId;
      }

      id = R.id.editorVisualAndTimeEffectsRv;
      RecyclerView editorVisualAndTimeEffectsRv = rootView.findViewById(id);
      if (editorVisualAndTimeEffectsRv == null) {
        break missingId;
      }

      id = R.id.editorWaitDialog;
      WaitDialogView editorWaitDialog = rootView.findViewById(id);
      if (editorWaitDialog == null) {
        break missingId;
      }

      id = R.id.lutIntensityContainer;
      LinearLayoutCompat lutIntensityContainer = rootView.findViewById(id);
      if (lutIntensityContainer == null) {
        break missingId;
      }

      // For example, if only this view were absent, the twenty earlier lookups succeed, id stays
      // R.id.lutIntensitySeekBar after the break, and the thrown message ends with that ID's
      // resource name.
      id = R.id.lutIntensitySeekBar;
      AppCompatSeekBar lutIntensitySeekBar = rootView.findViewById(id);
      if (lutIntensitySeekBar == null) {
        break missingId;
      }

      id = R.id.lutIntensityValue;
      TextView lutIntensityValue = rootView.findViewById(id);
      if (lutIntensityValue == null) {
        break missingId;
      }

      // Reached only when no lookup broke out of the block, so every argument here is non-null.
      return new ViewEditorOverlayBinding(rootView, editorActionsView, editorBackView,
          editorBoardView, editorBottomFadeGradient, editorColorEffectsLabel,
          editorColorEffectsParentView, editorColorEffectsRv, editorEffectUndoBtn,
          editorEffectsPlaybackView, editorMiddleTimelinePoint, editorSurfaceParentView,
          editorSurfaceView, editorTimeLineView, editorTopFadeGradient, editorTrimBtn,
          editorVisualAndTimeEffectsParentView, editorVisualAndTimeEffectsRv, editorWaitDialog,
          lutIntensityContainer, lutIntensitySeekBar, lutIntensityValue);
    }
    // getResourceName turns the numeric ID into a package:type/entry name for the message and
    // throws Resources.NotFoundException for an ID with no name; this local can share the label's
    // name because Java keeps labels in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
