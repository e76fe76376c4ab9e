/*
 * Holds typed references to the views of the activity_video_creation layout, whose root is a
 * FrameLayout. Callers either use inflate, which inflates the layout and hands the root to bind,
 * or call bind directly on an existing root. bind looks up every required child by id and throws
 * NullPointerException naming the first one absent. The revoked-license child is itself wrapped in
 * a LayoutRevokedLicenseBinding.
 */
package com.fenriro.sdk.ve.flow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.core.ui.widget.blur.BlurView;
import com.fenriro.sdk.ve.flow.R;

public final class ActivityVideoCreationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LayoutRevokedLicenseBinding revokedLicenseParentView;

  @NonNull
  public final BlurView videoCreationBlurView;

  @NonNull
  public final FragmentContainerView videoCreationFragmentContainer;

  @NonNull
  public final FrameLayout videoCreationParentView;

  private ActivityVideoCreationBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull LayoutRevokedLicenseBinding revokedLicenseParentView,
      @NonNull BlurView videoCreationBlurView,
      @NonNull FragmentContainerView videoCreationFragmentContainer,
      @NonNull FrameLayout videoCreationParentView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.revokedLicenseParentView = revokedLicenseParentView;
    this.videoCreationBlurView = videoCreationBlurView;
    this.videoCreationFragmentContainer = videoCreationFragmentContainer;
    this.videoCreationParentView = videoCreationParentView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoCreationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoCreationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false so the returned view is the layout root, not the
    // parent, then adds it manually when asked; passing true with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_video_creation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoCreationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the missing view's
    // id, which the code after the block reports.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.revokedLicenseParentView;
      View revokedLicenseParentView = rootView.findViewById(id);
      if (revokedLicenseParentView == null) {
        break missingId;
      }
      // The included layout is bound through its own bind, so a child missing inside it throws
      // from there.
      LayoutRevokedLicenseBinding binding_revokedLicenseParentView = LayoutRevokedLicenseBinding.bind(revokedLicenseParentView);

      id = R.id.videoCreationBlurView;
      BlurView videoCreationBlurView = rootView.findViewById(id);
      if (videoCreationBlurView == null) {
        break missingId;
      }

      id = R.id.videoCreationFragmentContainer;
      FragmentContainerView videoCreationFragmentContainer = rootView.findViewById(id);
      if (videoCreationFragmentContainer == null) {
        break missingId;
      }

      // This field is the root view itself; a root that is not a FrameLayout makes the casts throw
      // ClassCastException.
      FrameLayout videoCreationParentView = (FrameLayout) rootView;

      return new ActivityVideoCreationBinding((FrameLayout) rootView, progressBar,
          binding_revokedLicenseParentView, videoCreationBlurView, videoCreationFragmentContainer,
          videoCreationParentView);
    }
    // getResourceName turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
