/*
 * Holds typed references to the views of the layout_revoked_license layout, whose root is a
 * ConstraintLayout that also backs the revokedLicenseLayout field. inflate inflates the layout and
 * passes the root to bind, which finds the button, message and picture by id and throws
 * NullPointerException naming the first missing one. ActivityVideoCreationBinding uses bind to
 * wrap this layout where it is included.
 */
package com.fenriro.sdk.ve.flow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.ve.flow.R;

public final class LayoutRevokedLicenseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton revokedLicenseButton;

  @NonNull
  public final ConstraintLayout revokedLicenseLayout;

  @NonNull
  public final TextView revokedLicenseMessage;

  @NonNull
  public final ImageView revokedLicensePicture;

  private LayoutRevokedLicenseBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton revokedLicenseButton,
      @NonNull ConstraintLayout revokedLicenseLayout, @NonNull TextView revokedLicenseMessage,
      @NonNull ImageView revokedLicensePicture) {
    this.rootView = rootView;
    this.revokedLicenseButton = revokedLicenseButton;
    this.revokedLicenseLayout = revokedLicenseLayout;
    this.revokedLicenseMessage = revokedLicenseMessage;
    this.revokedLicensePicture = revokedLicensePicture;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRevokedLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRevokedLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so bind receives its own root; attaching afterwards with a
    // null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.layout_revoked_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRevokedLicenseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup leaves this labeled block with id set to the view that was not found.
    missingId: {
      id = R.id.revokedLicenseButton;
      AppCompatButton revokedLicenseButton = rootView.findViewById(id);
      if (revokedLicenseButton == null) {
        break missingId;
      }

      // No lookup is needed here: the layout field is the root itself, and a root of another type
      // fails this cast.
      ConstraintLayout revokedLicenseLayout = (ConstraintLayout) rootView;

      id = R.id.revokedLicenseMessage;
      TextView revokedLicenseMessage = rootView.findViewById(id);
      if (revokedLicenseMessage == null) {
        break missingId;
      }

      id = R.id.revokedLicensePicture;
      ImageView revokedLicensePicture = rootView.findViewById(id);
      if (revokedLicensePicture == null) {
        break missingId;
      }

      return new LayoutRevokedLicenseBinding((ConstraintLayout) rootView, revokedLicenseButton,
          revokedLicenseLayout, revokedLicenseMessage, revokedLicensePicture);
    }
    // Resolves the missing id to its resource name so the exception identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
