/*
 * Binds the actionable effect view, whose layout is inflated directly into a parent that the
 * caller supplies. That parent then serves as the binding's root, and bind searches it by id for
 * the downloading animation, the download button, the effect image and the title. If any child is
 * missing, bind throws a NullPointerException with that child's resource name, checking them in
 * the order bind lists them.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.fenriro.sdk.core.ui.widget.BorderedImageView;
import com.fenriro.sdk.veui.R;

public final class ViewActionableEffectBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LottieAnimationView downloadingAnimationView;

  @NonNull
  public final ImageView effectDownloadBtn;

  @NonNull
  public final BorderedImageView effectImageView;

  @NonNull
  public final TextView effectTitleView;

  private ViewActionableEffectBinding(@NonNull View rootView,
      @NonNull LottieAnimationView downloadingAnimationView,
      @NonNull ImageView effectDownloadBtn,
      @NonNull BorderedImageView effectImageView,
      @NonNull TextView effectTitleView) {
    this.rootView = rootView;
    this.downloadingAnimationView = downloadingAnimationView;
    this.effectDownloadBtn = effectDownloadBtn;
    this.effectImageView = effectImageView;
    this.effectTitleView = effectTitleView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewActionableEffectBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because inflation attaches the layout's views to it; this class has
    // no detached form of inflate.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent and returns parent, so the result is ignored and
    // parent is bound instead.
    inflater.inflate(R.layout.view_actionable_effect, parent);
    // bind runs on the parent, so getRoot returns the caller's container rather than a view
    // created from the layout.
    return bind(parent);
  }

  @NonNull
  public static ViewActionableEffectBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.downloadingAnimationView;
      LottieAnimationView downloadingAnimationView = rootView.findViewById(id);
      if (downloadingAnimationView == null) {
        break missingId;
      }

      id = R.id.effectDownloadBtn;
      ImageView effectDownloadBtn = rootView.findViewById(id);
      if (effectDownloadBtn == null) {
        break missingId;
      }

      id = R.id.effectImageView;
      BorderedImageView effectImageView = rootView.findViewById(id);
      if (effectImageView == null) {
        break missingId;
      }

      id = R.id.effectTitleView;
      TextView effectTitleView = rootView.findViewById(id);
      if (effectTitleView == null) {
        break missingId;
      }

      // rootView is kept as a plain View, so the root has no cast and no type requirement here.
      return new ViewActionableEffectBinding(rootView, downloadingAnimationView, effectDownloadBtn,
          effectImageView, effectTitleView);
    }
    // id holds the resource of the first failed lookup; if only the title is absent, it is the
    // title's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
