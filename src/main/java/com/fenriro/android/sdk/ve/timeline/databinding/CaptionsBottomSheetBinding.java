/*
 * Holds direct references to the views of the captions bottom-sheet layout so callers avoid
 * repeated lookups. Either inflate overload builds the view tree and hands it to bind, which
 * resolves each required view by id in a fixed order and passes them all to the private
 * constructor. A caller with a tree that is already inflated can call bind directly. The root must
 * be a CustomFrameLayout, and it is kept twice: as the private root and as the public background
 * field. All fields are final, so a binding stays tied to the one tree it was built from.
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
import com.fenriro.android.sdk.ve.timeline.captions.CaptionsStyleActionView;
import com.fenriro.android.sdk.ve.timeline.captions.CustomFrameLayout;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class CaptionsBottomSheetBinding implements ViewBinding {
  @NonNull
  private final CustomFrameLayout rootView;

  @NonNull
  public final CustomFrameLayout background;

  @NonNull
  public final CircularProgressIndicator captionProgress;

  @NonNull
  public final TextView captionProgressTV;

  @NonNull
  public final RecyclerView captionsLanguagesList;

  @NonNull
  public final RecyclerView captionsPreviewList;

  @NonNull
  public final RecyclerView captionsTextColorRecyclerView;

  @NonNull
  public final RecyclerView captionsTextTypefaceRecyclerView;

  @NonNull
  public final ImageView clearButton;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView creatingCaptions;

  @NonNull
  public final View divider;

  @NonNull
  public final View divider2;

  @NonNull
  public final ImageView doneButton;

  @NonNull
  public final ImageView editButton;

  @NonNull
  public final TextView languageTV;

  @NonNull
  public final TextView noSpeechRecognizedTV;

  @NonNull
  public final ImageView playButton;

  @NonNull
  public final ImageView styleButton;

  @NonNull
  public final CaptionsStyleActionView textActionsView;

  @NonNull
  public final View view;

  /**
   * Private so that instances come only from bind, which has already checked that no argument is
   * null.
   */
  private CaptionsBottomSheetBinding(@NonNull CustomFrameLayout rootView,
      @NonNull CustomFrameLayout background, @NonNull CircularProgressIndicator captionProgress,
      @NonNull TextView captionProgressTV, @NonNull RecyclerView captionsLanguagesList,
      @NonNull RecyclerView captionsPreviewList,
      @NonNull RecyclerView captionsTextColorRecyclerView,
      @NonNull RecyclerView captionsTextTypefaceRecyclerView, @NonNull ImageView clearButton,
      @NonNull ImageView closeButton, @NonNull ConstraintLayout container,
      @NonNull TextView creatingCaptions, @NonNull View divider, @NonNull View divider2,
      @NonNull ImageView doneButton, @NonNull ImageView editButton, @NonNull TextView languageTV,
      @NonNull TextView noSpeechRecognizedTV, @NonNull ImageView playButton,
      @NonNull ImageView styleButton, @NonNull CaptionsStyleActionView textActionsView,
      @NonNull View view) {
    this.rootView = rootView;
    this.background = background;
    this.captionProgress = captionProgress;
    this.captionProgressTV = captionProgressTV;
    this.captionsLanguagesList = captionsLanguagesList;
    this.captionsPreviewList = captionsPreviewList;
    this.captionsTextColorRecyclerView = captionsTextColorRecyclerView;
    this.captionsTextTypefaceRecyclerView = captionsTextTypefaceRecyclerView;
    this.clearButton = clearButton;
    this.closeButton = closeButton;
    this.container = container;
    this.creatingCaptions = creatingCaptions;
    this.divider = divider;
    this.divider2 = divider2;
    this.doneButton = doneButton;
    this.editButton = editButton;
    this.languageTV = languageTV;
    this.noSpeechRecognizedTV = noSpeechRecognizedTV;
    this.playButton = playButton;
    this.styleButton = styleButton;
    this.textActionsView = textActionsView;
    this.view = view;
  }

  @Override
  @NonNull
  public CustomFrameLayout getRoot() {
    // Returns the view that was passed into bind, cast there to CustomFrameLayout.
    return rootView;
  }

  @NonNull
  public static CaptionsBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptionsBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params for the root from the
    // parent's type without attaching it; attaching is done below as a separate step, so the
    // params are right whether or not the caller attaches now.
    View root = inflater.inflate(R.layout.captions_bottom_sheet, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs whether or not the root was attached, so the same lookups and checks apply on both
    // paths.
    return bind(root);
  }

  @NonNull
  public static CaptionsBottomSheetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The labeled block lets each failed check jump straight to the error path with one break
    // instead of nesting the lookups.
    missingId: {
      // Cast before any lookup, so a root of another type fails here with ClassCastException
      // rather than with the missing-view exception below.
      CustomFrameLayout background = (CustomFrameLayout) rootView;

      // Each step stores the id first so that, on a break, id still names the view that was not
      // found; findViewById also checks the root itself and takes its target type from the
      // assignment, so a view of the wrong class fails with ClassCastException.
      id = R.id.captionProgress;
      CircularProgressIndicator captionProgress = rootView.findViewById(id);
      if (captionProgress == null) {
        break missingId;
      }

      id = R.id.captionProgressTV;
      TextView captionProgressTV = rootView.findViewById(id);
      if (captionProgressTV == null) {
        break missingId;
      }

      id = R.id.captionsLanguagesList;
      RecyclerView captionsLanguagesList = rootView.findViewById(id);
      if (captionsLanguagesList == null) {
        break missingId;
      }

      id = R.id.captionsPreviewList;
      RecyclerView captionsPreviewList = rootView.findViewById(id);
      if (captionsPreviewList == null) {
        break missingId;
      }

      id = R.id.captionsTextColorRecyclerView;
      RecyclerView captionsTextColorRecyclerView = rootView.findViewById(id);
      if (captionsTextColorRecyclerView == null) {
        break missingId;
      }

      id = R.id.captionsTextTypefaceRecyclerView;
      RecyclerView captionsTextTypefaceRecyclerView = rootView.findViewById(id);
      if (captionsTextTypefaceRecyclerView == null) {
        break missingId;
      }

      id = R.id.clearButton;
      ImageView clearButton = rootView.findViewById(id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageView closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.creatingCaptions;
      TextView creatingCaptions = rootView.findViewById(id);
      if (creatingCaptions == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = rootView.findViewById(id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.doneButton;
      ImageView doneButton = rootView.findViewById(id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      ImageView editButton = rootView.findViewById(id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.languageTV;
      TextView languageTV = rootView.findViewById(id);
      if (languageTV == null) {
        break missingId;
      }

      id = R.id.noSpeechRecognizedTV;
      TextView noSpeechRecognizedTV = rootView.findViewById(id);
      if (noSpeechRecognizedTV == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageView playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.styleButton;
      ImageView styleButton = rootView.findViewById(id);
      if (styleButton == null) {
        break missingId;
      }

      id = R.id.textActionsView;
      CaptionsStyleActionView textActionsView = rootView.findViewById(id);
      if (textActionsView == null) {
        break missingId;
      }

      // Last check: reaching the constructor means all twenty looked-up views were found.
      id = R.id.view;
      View view = rootView.findViewById(id);
      if (view == null) {
        break missingId;
      }

      return new CaptionsBottomSheetBinding((CustomFrameLayout) rootView, background,
          captionProgress, captionProgressTV, captionsLanguagesList, captionsPreviewList,
          captionsTextColorRecyclerView, captionsTextTypefaceRecyclerView, clearButton, closeButton,
          container, creatingCaptions, divider, divider2, doneButton, editButton, languageTV,
          noSpeechRecognizedTV, playButton, styleButton, textActionsView, view);
    }
    // Only reached by a break. Example: if every view up to captionsPreviewList is found but
    // captionsTextColorRecyclerView is absent, id holds R.id.captionsTextColorRecyclerView and the
    // message ends with that id's full resource name; the views after it are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
