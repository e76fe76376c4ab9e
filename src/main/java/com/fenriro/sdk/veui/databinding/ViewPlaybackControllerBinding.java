/*
 * Binds the playback controller layout to its cancel, done and play controls. inflate puts the
 * layout's views directly into a required parent and binds that parent. bind can also be called on
 * any existing view tree that contains the three IDs. Lookups happen in a fixed order, and the
 * first missing one is named in the thrown NullPointerException.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ViewPlaybackControllerBinding implements ViewBinding {
  /**
   * Whatever view was passed to bind; after inflate this is the caller's parent, not a view
   * created here.
   */
  private final View rootView;

  public final AppCompatImageView playbackControllerCancelButton;

  public final TextView playbackControllerDoneButton;

  public final AppCompatImageView playbackControllerPlayButton;

  private ViewPlaybackControllerBinding(View rootView,
      AppCompatImageView playbackControllerCancelButton, TextView playbackControllerDoneButton,
      AppCompatImageView playbackControllerPlayButton) {
    this.rootView = rootView;
    this.playbackControllerCancelButton = playbackControllerCancelButton;
    this.playbackControllerDoneButton = playbackControllerDoneButton;
    this.playbackControllerPlayButton = playbackControllerPlayButton;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  
  public static ViewPlaybackControllerBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The parent is non-null, so this two-argument inflate attaches the views to it and returns
    // the parent itself, which is why the return value is not kept.
    inflater.inflate(R.layout.view_playback_controller, parent);
    return bind(parent);
  }

  
  public static ViewPlaybackControllerBinding bind(View rootView) {
    // On a missing view, leave the block with its ID kept for the error message.
    int id;
    missingId: {
      // If the cancel button is found but the done button is not, id is
      // R.id.playbackControllerDoneButton at the break and only that name is reported; the play
      // button is never looked up.
      id = R.id.playbackControllerCancelButton;
      AppCompatImageView playbackControllerCancelButton = rootView.findViewById(id);
      if (playbackControllerCancelButton == null) {
        break missingId;
      }

      id = R.id.playbackControllerDoneButton;
      // findViewById is generic, so a view with this ID but an incompatible class throws
      // ClassCastException at this assignment rather than being reported as missing.
      TextView playbackControllerDoneButton = rootView.findViewById(id);
      if (playbackControllerDoneButton == null) {
        break missingId;
      }

      id = R.id.playbackControllerPlayButton;
      AppCompatImageView playbackControllerPlayButton = rootView.findViewById(id);
      if (playbackControllerPlayButton == null) {
        break missingId;
      }

      // All three views are non-null here.
      return new ViewPlaybackControllerBinding(rootView, playbackControllerCancelButton,
          playbackControllerDoneButton, playbackControllerPlayButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
