/*
 * Binds the close, done and reset controls of the view_voice_recording_controller layout. inflate
 * adds the layout into a required parent and binds that parent, so the parent is the root. bind
 * checks the close, done and reset IDs in that order and builds the binding only when all three
 * exist; otherwise it throws a NullPointerException naming the first missing ID.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class ViewVoiceRecordingControllerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatImageView voiceRecordingControllerCloseButton;

  @NonNull
  public final AppCompatImageView voiceRecordingControllerDoneButton;

  /**
   * The reset control is bound as a plain TextView, unlike the other two, which are image views.
   */
  @NonNull
  public final TextView voiceRecordingControllerResetButton;

  private ViewVoiceRecordingControllerBinding(@NonNull View rootView,
      @NonNull AppCompatImageView voiceRecordingControllerCloseButton,
      @NonNull AppCompatImageView voiceRecordingControllerDoneButton,
      @NonNull TextView voiceRecordingControllerResetButton) {
    this.rootView = rootView;
    this.voiceRecordingControllerCloseButton = voiceRecordingControllerCloseButton;
    this.voiceRecordingControllerDoneButton = voiceRecordingControllerDoneButton;
    this.voiceRecordingControllerResetButton = voiceRecordingControllerResetButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVoiceRecordingControllerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a non-null root attaches the content to parent; parent, not the returned
    // view, is passed to bind.
    inflater.inflate(R.layout.view_voice_recording_controller, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewVoiceRecordingControllerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.voiceRecordingControllerCloseButton;
      // The cast assumes the view with this ID is an AppCompatImageView; a different type throws
      // ClassCastException rather than the missing-view error.
      AppCompatImageView voiceRecordingControllerCloseButton = (AppCompatImageView) rootView.findViewById(id);
      if (voiceRecordingControllerCloseButton == null) {
        break missingId;
      }

      id = R.id.voiceRecordingControllerDoneButton;
      AppCompatImageView voiceRecordingControllerDoneButton = (AppCompatImageView) rootView.findViewById(id);
      if (voiceRecordingControllerDoneButton == null) {
        break missingId;
      }

      id = R.id.voiceRecordingControllerResetButton;
      TextView voiceRecordingControllerResetButton = (TextView) rootView.findViewById(id);
      if (voiceRecordingControllerResetButton == null) {
        break missingId;
      }

      return new ViewVoiceRecordingControllerBinding(rootView, voiceRecordingControllerCloseButton,
          voiceRecordingControllerDoneButton, voiceRecordingControllerResetButton);
    }
    // id still holds the lookup that failed: if close and done are found but reset is not, the
    // message names the reset button's ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
