/*
 * Binds the fragment_extended_cover_image layout, whose ConstraintLayout root is also exposed as
 * extendedCoverImageParentView. bind resolves thirteen child views in one fixed order: six
 * TextViews, an ImageView, a SurfaceView, a ThumbnailPickerView, a WaitDialogView and three plain
 * Views. The private constructor stores them as final fields. Callers get an instance from either
 * inflate overload or from bind on an already inflated view. All paths end in bind, which returns
 * only when every id is present and otherwise throws, naming the first missing one.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.WaitDialogView;
import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.ThumbnailPickerView;

public final class FragmentExtendedCoverImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView extendedCoverImageCancelButton;

  @NonNull
  public final TextView extendedCoverImageChooseGalleryButton;

  /**
   * Typed as a plain View, so only View methods are available without a cast. The same holds for
   * the two divider fields below.
   */
  @NonNull
  public final View extendedCoverImageDeleteCoverBackground;

  @NonNull
  public final TextView extendedCoverImageDeleteCoverButton;

  @NonNull
  public final TextView extendedCoverImageDescriptionText;

  @NonNull
  public final TextView extendedCoverImageDoneButton;

  @NonNull
  public final ImageView extendedCoverImageExternalPhoto;

  /**
   * This field is filled by casting the root in bind, not by an id lookup, so changing the root's
   * type in the layout breaks bind.
   */
  @NonNull
  public final ConstraintLayout extendedCoverImageParentView;

  /**
   * This class only holds the reference and does not touch the surface or its holder. Callers work
   * with the surface through this field.
   */
  @NonNull
  public final SurfaceView extendedCoverImageSurfaceView;

  /**
   * The layout must declare a ThumbnailPickerView under this id. A view of another type causes a
   * ClassCastException in bind.
   */
  @NonNull
  public final ThumbnailPickerView extendedCoverImageThumbnailPicker;

  @NonNull
  public final TextView extendedCoverImageTitleText;

  /**
   * This is a view inside the layout, found and required like the others. It is not a separately
   * created dialog.
   */
  @NonNull
  public final WaitDialogView extendedCoverImageWaitDialog;

  @NonNull
  public final View extendedCoverThumbnailPickerDivider;

  @NonNull
  public final View extendedCoverTopActionsDivider;

  /**
   * The constructor is private, so bind is the only way to build an instance. Once built, every
   * field is non-null, because each argument passed a null check or is the cast root.
   */
  private FragmentExtendedCoverImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView extendedCoverImageCancelButton,
      @NonNull TextView extendedCoverImageChooseGalleryButton,
      @NonNull View extendedCoverImageDeleteCoverBackground,
      @NonNull TextView extendedCoverImageDeleteCoverButton,
      @NonNull TextView extendedCoverImageDescriptionText,
      @NonNull TextView extendedCoverImageDoneButton,
      @NonNull ImageView extendedCoverImageExternalPhoto,
      @NonNull ConstraintLayout extendedCoverImageParentView,
      @NonNull SurfaceView extendedCoverImageSurfaceView,
      @NonNull ThumbnailPickerView extendedCoverImageThumbnailPicker,
      @NonNull TextView extendedCoverImageTitleText,
      @NonNull WaitDialogView extendedCoverImageWaitDialog,
      @NonNull View extendedCoverThumbnailPickerDivider,
      @NonNull View extendedCoverTopActionsDivider) {
    this.rootView = rootView;
    this.extendedCoverImageCancelButton = extendedCoverImageCancelButton;
    this.extendedCoverImageChooseGalleryButton = extendedCoverImageChooseGalleryButton;
    this.extendedCoverImageDeleteCoverBackground = extendedCoverImageDeleteCoverBackground;
    this.extendedCoverImageDeleteCoverButton = extendedCoverImageDeleteCoverButton;
    this.extendedCoverImageDescriptionText = extendedCoverImageDescriptionText;
    this.extendedCoverImageDoneButton = extendedCoverImageDoneButton;
    this.extendedCoverImageExternalPhoto = extendedCoverImageExternalPhoto;
    this.extendedCoverImageParentView = extendedCoverImageParentView;
    this.extendedCoverImageSurfaceView = extendedCoverImageSurfaceView;
    this.extendedCoverImageThumbnailPicker = extendedCoverImageThumbnailPicker;
    this.extendedCoverImageTitleText = extendedCoverImageTitleText;
    this.extendedCoverImageWaitDialog = extendedCoverImageWaitDialog;
    this.extendedCoverThumbnailPickerDivider = extendedCoverThumbnailPickerDivider;
    this.extendedCoverTopActionsDivider = extendedCoverTopActionsDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentExtendedCoverImageBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attaching return a detached root with no layout params taken from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentExtendedCoverImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached, because with attach true the inflater would return
    // the parent instead of the layout root that bind casts. The root is then added by hand, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_extended_cover_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExtendedCoverImageBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each step sets id before searching, so the value at a break names the failed view. For
      // example, if the wait dialog is missing, eleven ids are tried, id stops at
      // extendedCoverImageWaitDialog, and the two dividers are never checked.
      id = R.id.extendedCoverImageCancelButton;
      TextView extendedCoverImageCancelButton = rootView.findViewById(id);
      if (extendedCoverImageCancelButton == null) {
        break missingId;
      }

      id = R.id.extendedCoverImageChooseGalleryButton;
      TextView extendedCoverImageChooseGalleryButton = rootView.findViewById(id);
      if (extendedCoverImageChooseGalleryButton == null) {
        break missingId;
      }

      id = R.id.extendedCoverImageDeleteCoverBackground;
      View extendedCoverImageDeleteCoverBackground = rootView.findViewById(id);
      if (extendedCoverImageDeleteCoverBackground == null) {
        break missingId;
      }

      id = R.id.extendedCoverImageDeleteCoverButton;
      TextView extendedCoverImageDeleteCoverButton = rootView.findViewById(id);
      if (extendedCoverImageDeleteCoverButton == null) {
        break missingId;
      }

      id = R.id.extendedCoverImageDescriptionText;
      TextView extendedCoverImageDescriptionText = rootView.findViewById(id);
      if (extendedCoverImageDescriptionText == null) {
        break missingId;
      }

      id = R.id.extendedCoverImageDoneButton;
      TextView extendedCoverImageDoneButton = rootView.findViewById(id);
      if (extendedCoverImageDoneButton == null) {
        break missingId;
      }

      id = R.id.extendedCoverImageExternalPhoto;
      ImageView extendedCoverImageExternalPhoto = rootView.findViewById(id);
      if (extendedCoverImageExternalPhoto == null) {
        break missingId;
      }

      // The root is cast between lookups. A root of another type throws ClassCastException here,
      // after the first seven views have been found and before the surface view is checked.
      ConstraintLayout extendedCoverImageParentView = (ConstraintLayout) rootView;

      id = R.id.extendedCoverImageSurfaceView;
      SurfaceView extendedCoverImageSurfaceView = rootView.findViewById(id);
      if (extendedCoverImageSurfaceView == null) {
        break missingId;
      }

      id = R.id.extendedCoverImageThumbnailPicker;
      ThumbnailPickerView extendedCoverImageThumbnailPicker = rootView.findViewById(id);
      if (extendedCoverImageThumbnailPicker == null) {
        break missingId;
      }

      id = R.id.extendedCoverImageTitleText;
      TextView extendedCoverImageTitleText = rootView.findViewById(id);
      if (extendedCoverImageTitleText == null) {
        break missingId;
      }

      id = R.id.extendedCoverImageWaitDialog;
      WaitDialogView extendedCoverImageWaitDialog = rootView.findViewById(id);
      if (extendedCoverImageWaitDialog == null) {
        break missingId;
      }

      id = R.id.extendedCoverThumbnailPickerDivider;
      View extendedCoverThumbnailPickerDivider = rootView.findViewById(id);
      if (extendedCoverThumbnailPickerDivider == null) {
        break missingId;
      }

      // This is the last lookup. Passing it means all thirteen ids resolved, so the constructor
      // below always receives non-null views.
      id = R.id.extendedCoverTopActionsDivider;
      View extendedCoverTopActionsDivider = rootView.findViewById(id);
      if (extendedCoverTopActionsDivider == null) {
        break missingId;
      }

      // The root is cast again for the private rootView field, so rootView and
      // extendedCoverImageParentView end up as the same object.
      return new FragmentExtendedCoverImageBinding((ConstraintLayout) rootView,
          extendedCoverImageCancelButton, extendedCoverImageChooseGalleryButton,
          extendedCoverImageDeleteCoverBackground, extendedCoverImageDeleteCoverButton,
          extendedCoverImageDescriptionText, extendedCoverImageDoneButton,
          extendedCoverImageExternalPhoto, extendedCoverImageParentView,
          extendedCoverImageSurfaceView, extendedCoverImageThumbnailPicker,
          extendedCoverImageTitleText, extendedCoverImageWaitDialog,
          extendedCoverThumbnailPickerDivider, extendedCoverTopActionsDivider);
    }
    // getResourceName converts the id left by the failed step into its package:type/entry name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Any required view missing from the layout reaches callers as this NullPointerException. A
    // caller that wants to handle a broken layout must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
