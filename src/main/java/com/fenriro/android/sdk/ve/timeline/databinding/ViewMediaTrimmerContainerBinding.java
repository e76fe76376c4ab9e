/*
 * Binds the view_media_trimmer_container layout: a sound wave view, a position text view and a
 * media trimmer view. The layout is inflated straight into a caller's parent, and bind then
 * searches that parent, so the parent itself becomes the binding's root. bind fails fast with a
 * NullPointerException naming the first ID it cannot find.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerView;
import com.fenriro.android.sdk.ve.timeline.music.widget.SoundWaveView;

public final class ViewMediaTrimmerContainerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final SoundWaveView audioSoundWaveView;

  @NonNull
  public final TextView audioTrimmerPositionTextView;

  @NonNull
  public final MediaTrimmerView mediaTrimmerView;

  private ViewMediaTrimmerContainerBinding(@NonNull View rootView,
      @NonNull SoundWaveView audioSoundWaveView, @NonNull TextView audioTrimmerPositionTextView,
      @NonNull MediaTrimmerView mediaTrimmerView) {
    this.rootView = rootView;
    this.audioSoundWaveView = audioSoundWaveView;
    this.audioTrimmerPositionTextView = audioTrimmerPositionTextView;
    this.mediaTrimmerView = mediaTrimmerView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMediaTrimmerContainerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because the layout is attached to it and it then serves as the
    // binding's root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent; the returned view is ignored
    // and parent is bound instead.
    inflater.inflate(R.layout.view_media_trimmer_container, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewMediaTrimmerContainerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and id is reassigned before each one, so a break leaves the
    // missing view's ID for the message.
    missingId: {
      id = R.id.audioSoundWaveView;
      SoundWaveView audioSoundWaveView = (SoundWaveView) rootView.findViewById(id);
      if (audioSoundWaveView == null) {
        break missingId;
      }

      id = R.id.audioTrimmerPositionTextView;
      TextView audioTrimmerPositionTextView = (TextView) rootView.findViewById(id);
      if (audioTrimmerPositionTextView == null) {
        break missingId;
      }

      id = R.id.mediaTrimmerView;
      MediaTrimmerView mediaTrimmerView = (MediaTrimmerView) rootView.findViewById(id);
      if (mediaTrimmerView == null) {
        break missingId;
      }

      return new ViewMediaTrimmerContainerBinding(rootView, audioSoundWaveView,
          audioTrimmerPositionTextView, mediaTrimmerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
