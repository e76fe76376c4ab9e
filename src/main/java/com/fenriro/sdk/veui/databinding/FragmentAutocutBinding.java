/*
 * Holds typed references to every view of the fragment_autocut layout, whose root must be a
 * ConstraintLayout. Both inflate methods end in bind, and callers with an already inflated view
 * call bind directly. bind looks up each required view by id in a fixed order and builds the
 * binding only when all of them are found. A missing view stops the lookup at that id and throws a
 * NullPointerException naming its resource. A layout that drops or renames an id therefore fails
 * here instead of leaving a null field.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class FragmentAutocutBinding implements ViewBinding {

  /**
   * Returned by getRoot; it is the same view that was passed to bind.
   */
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout Group: changing its visibility applies to every view it references.
   */
  public final Group autoCutErrorGroup;

  public final AppCompatImageView autocutBackView;

  public final AppCompatImageButton autocutCancelButton;

  public final AppCompatImageButton autocutDoneButton;

  public final Button autocutErrorButton;

  public final TextView autocutErrorDescription;

  public final TextView autocutErrorTitle;

  public final Group autocutLoadingGroup;

  public final AppCompatImageButton autocutPlayButton;

  public final FrameLayout autocutSurfaceParentView;

  public final RecyclerView autocutThemesRecyclerView;

  public final TextView autocutThemesTitle;

  public final SurfaceView autocutVideoPreview;

  /**
   * A ConstraintLayout Barrier that positions itself at the edge of the views it references.
   */
  public final Barrier autocutVideoPreviewBarrier;

  public final Barrier bottomBarrier;

  public final View buttonsBackground;

  public final TextView cautionTextView;

  public final ImageView imagePreview;

  public final Group presentingGroup;

  public final TextView processingTextView;

  /**
   * Private, so instances come only from bind, which has already checked that each looked-up view
   * is non-null.
   */
  private FragmentAutocutBinding(ConstraintLayout rootView, Group autoCutErrorGroup,
      AppCompatImageView autocutBackView, AppCompatImageButton autocutCancelButton,
      AppCompatImageButton autocutDoneButton, Button autocutErrorButton,
      TextView autocutErrorDescription, TextView autocutErrorTitle, Group autocutLoadingGroup,
      AppCompatImageButton autocutPlayButton, FrameLayout autocutSurfaceParentView,
      RecyclerView autocutThemesRecyclerView, TextView autocutThemesTitle,
      SurfaceView autocutVideoPreview, Barrier autocutVideoPreviewBarrier, Barrier bottomBarrier,
      View buttonsBackground, TextView cautionTextView, ImageView imagePreview,
      Group presentingGroup, TextView processingTextView) {
    this.rootView = rootView;
    this.autoCutErrorGroup = autoCutErrorGroup;
    this.autocutBackView = autocutBackView;
    this.autocutCancelButton = autocutCancelButton;
    this.autocutDoneButton = autocutDoneButton;
    this.autocutErrorButton = autocutErrorButton;
    this.autocutErrorDescription = autocutErrorDescription;
    this.autocutErrorTitle = autocutErrorTitle;
    this.autocutLoadingGroup = autocutLoadingGroup;
    this.autocutPlayButton = autocutPlayButton;
    this.autocutSurfaceParentView = autocutSurfaceParentView;
    this.autocutThemesRecyclerView = autocutThemesRecyclerView;
    this.autocutThemesTitle = autocutThemesTitle;
    this.autocutVideoPreview = autocutVideoPreview;
    this.autocutVideoPreviewBarrier = autocutVideoPreviewBarrier;
    this.bottomBarrier = bottomBarrier;
    this.buttonsBackground = buttonsBackground;
    this.cautionTextView = cautionTextView;
    this.imagePreview = imagePreview;
    this.presentingGroup = presentingGroup;
    this.processingTextView = processingTextView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no parent layout params are generated for the root and nothing is
   * attached.
   */
  public static FragmentAutocutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false and adds the root itself when asked, so bind receives
   * the layout root rather than the parent. parent must be non-null when attachToParent is true.
   * When it is supplied but not attached, it still supplies the root's layout params.
   */
  public static FragmentAutocutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_autocut, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup uses findViewById on rootView, which searches rootView and its descendants. id is
   * assigned before each lookup, so when a lookup returns null the labelled block is left with id
   * still naming the missing view.
   */
  public static FragmentAutocutBinding bind(View rootView) {
    int id;
    // Breaking out of this block skips the return below and falls through to the exception.
    missingId:
    {
      // Lookups run in this order, so when several views are absent the first one in this sequence
      // is the one reported.
      id = R.id.autoCutErrorGroup;
      Group autoCutErrorGroup = rootView.findViewById(id);
      if (autoCutErrorGroup == null) {
        break missingId;
      }

      id = R.id.autocutBackView;
      AppCompatImageView autocutBackView = rootView.findViewById(id);
      if (autocutBackView == null) {
        break missingId;
      }

      id = R.id.autocutCancelButton;
      AppCompatImageButton autocutCancelButton = rootView.findViewById(id);
      if (autocutCancelButton == null) {
        break missingId;
      }

      id = R.id.autocutDoneButton;
      AppCompatImageButton autocutDoneButton = rootView.findViewById(id);
      if (autocutDoneButton == null) {
        break missingId;
      }

      id = R.id.autocutErrorButton;
      Button autocutErrorButton = rootView.findViewById(id);
      if (autocutErrorButton == null) {
        break missingId;
      }

      id = R.id.autocutErrorDescription;
      TextView autocutErrorDescription = rootView.findViewById(id);
      if (autocutErrorDescription == null) {
        break missingId;
      }

      id = R.id.autocutErrorTitle;
      TextView autocutErrorTitle = rootView.findViewById(id);
      if (autocutErrorTitle == null) {
        break missingId;
      }

      id = R.id.autocutLoadingGroup;
      Group autocutLoadingGroup = rootView.findViewById(id);
      if (autocutLoadingGroup == null) {
        break missingId;
      }

      id = R.id.autocutPlayButton;
      AppCompatImageButton autocutPlayButton = rootView.findViewById(id);
      if (autocutPlayButton == null) {
        break missingId;
      }

      id = R.id.autocutSurfaceParentView;
      FrameLayout autocutSurfaceParentView = rootView.findViewById(id);
      if (autocutSurfaceParentView == null) {
        break missingId;
      }

      id = R.id.autocutThemesRecyclerView;
      RecyclerView autocutThemesRecyclerView = rootView.findViewById(id);
      if (autocutThemesRecyclerView == null) {
        break missingId;
      }

      id = R.id.autocutThemesTitle;
      TextView autocutThemesTitle = rootView.findViewById(id);
      if (autocutThemesTitle == null) {
        break missingId;
      }

      id = R.id.autocutVideoPreview;
      SurfaceView autocutVideoPreview = rootView.findViewById(id);
      if (autocutVideoPreview == null) {
        break missingId;
      }

      id = R.id.autocutVideoPreviewBarrier;
      Barrier autocutVideoPreviewBarrier = rootView.findViewById(id);
      if (autocutVideoPreviewBarrier == null) {
        break missingId;
      }

      id = R.id.bottomBarrier;
      Barrier bottomBarrier = rootView.findViewById(id);
      if (bottomBarrier == null) {
        break missingId;
      }

      id = R.id.buttonsBackground;
      View buttonsBackground = rootView.findViewById(id);
      if (buttonsBackground == null) {
        break missingId;
      }

      id = R.id.cautionTextView;
      TextView cautionTextView = rootView.findViewById(id);
      if (cautionTextView == null) {
        break missingId;
      }

      id = R.id.imagePreview;
      ImageView imagePreview = rootView.findViewById(id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.presentingGroup;
      Group presentingGroup = rootView.findViewById(id);
      if (presentingGroup == null) {
        break missingId;
      }

      id = R.id.processingTextView;
      TextView processingTextView = rootView.findViewById(id);
      if (processingTextView == null) {
        break missingId;
      }

      // The root is cast only after every id is found; a root that is not a ConstraintLayout
      // throws ClassCastException here instead.
      return new FragmentAutocutBinding((ConstraintLayout) rootView, autoCutErrorGroup,
          autocutBackView, autocutCancelButton, autocutDoneButton, autocutErrorButton,
          autocutErrorDescription, autocutErrorTitle, autocutLoadingGroup, autocutPlayButton,
          autocutSurfaceParentView, autocutThemesRecyclerView, autocutThemesTitle,
          autocutVideoPreview, autocutVideoPreviewBarrier, bottomBarrier, buttonsBackground,
          cautionTextView, imagePreview, presentingGroup, processingTextView);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
