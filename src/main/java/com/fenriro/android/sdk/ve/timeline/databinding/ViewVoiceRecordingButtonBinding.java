/*
 * Binds the view_voice_recording_button layout, which has one required view, voiceRecordingIcon.
 * inflate adds the layout to the given parent and binds that parent, so getRoot returns the
 * caller's container rather than a newly created view.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class ViewVoiceRecordingButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatImageView voiceRecordingIcon;

  private ViewVoiceRecordingButtonBinding(@NonNull View rootView,
      @NonNull AppCompatImageView voiceRecordingIcon) {
    this.rootView = rootView;
    this.voiceRecordingIcon = voiceRecordingIcon;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVoiceRecordingButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the layout to parent; bind below then finds the icon anywhere in parent's subtree.
    inflater.inflate(R.layout.view_voice_recording_button, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewVoiceRecordingButtonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.voiceRecordingIcon;
      AppCompatImageView voiceRecordingIcon = (AppCompatImageView) rootView.findViewById(id);
      if (voiceRecordingIcon == null) {
        break missingId;
      }

      return new ViewVoiceRecordingButtonBinding(rootView, voiceRecordingIcon);
    }
    // Reached only when findViewById returned null; the resource name of the ID goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
