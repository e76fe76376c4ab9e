/*
 * Binds the transition icon layout to its single ImageView, inflating the layout into a required
 * parent and binding that parent.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ViewTransitionIconBinding implements ViewBinding {
  private final View rootView;

  public final ImageView transitionIconView;

  private ViewTransitionIconBinding(View rootView, ImageView transitionIconView) {
    this.rootView = rootView;
    this.transitionIconView = transitionIconView;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  
  public static ViewTransitionIconBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_transition_icon, parent);
    return bind(parent);
  }

  
  public static ViewTransitionIconBinding bind(View rootView) {
    // With only one view, bind checks it directly without a labeled block; the error path and
    // message match the other bindings.
    int id = R.id.transitionIconView;
    ImageView transitionIconView = rootView.findViewById(id);
    if (transitionIconView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root is stored unchanged, so after inflate getRoot returns the caller's parent.
    return new ViewTransitionIconBinding(rootView, transitionIconView);
  }
}
