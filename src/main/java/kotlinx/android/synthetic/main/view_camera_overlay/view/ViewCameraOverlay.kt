// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/view_camera_overlay.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.view_camera_overlay.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.cameraui.ui.widget.CameraGesturesView
import com.fenriro.sdk.cameraui.ui.widget.ItemPickerView
import com.fenriro.sdk.cameraui.ui.widget.TimeLineRecorderView
import com.fenriro.sdk.core.ui.widget.TitledImageView
import com.google.android.material.tabs.TabLayout

import com.fenriro.sdk.cameraui.R

/**
 * Each read calls findViewById on the receiver again, searching its subtree anew. Nothing is
 * cached, so a caller using the view repeatedly should keep it in a local.
 */
val View.bgEffectEmptyTextView: TextView
    get() = findViewById(R.id.bgEffectEmptyTextView)

/**
 * The id comes from the cameraui module's R, so it resolves against that module's resources.
 */
val View.bgEffectGalleryListView: RecyclerView
    get() = findViewById(R.id.bgEffectGalleryListView)

/**
 * Declared as plain View, so callers get only base View members, not the concrete widget class.
 */
val View.bgEffectGalleryPermissionBtn: View
    get() = findViewById(R.id.bgEffectGalleryPermissionBtn)

val View.bgEffectHintView: TextView
    get() = findViewById(R.id.bgEffectHintView)

val View.bgEffectOpenGalleryBtn: View
    get() = findViewById(R.id.bgEffectOpenGalleryBtn)

val View.bgEffectTrobber: View
    get() = findViewById(R.id.bgEffectTrobber)

/**
 * The search covers only the receiver's subtree, so reading this from a view outside the inflated
 * overlay finds nothing.
 */
val View.cameraBottomFadeGradient: ImageView
    get() = findViewById(R.id.cameraBottomFadeGradient)

val View.cameraConfigViewerCloseView: ImageView
    get() = findViewById(R.id.cameraConfigViewerCloseView)

val View.cameraConfigViewerParentView: View
    get() = findViewById(R.id.cameraConfigViewerParentView)

val View.cameraConfigViewerText: TextView
    get() = findViewById(R.id.cameraConfigViewerText)

val View.cameraEffectsLabel: TextView
    get() = findViewById(R.id.cameraEffectsLabel)

val View.cameraEffectsParentView: FrameLayout
    get() = findViewById(R.id.cameraEffectsParentView)

val View.cameraEffectsRv: RecyclerView
    get() = findViewById(R.id.cameraEffectsRv)

/**
 * The generic findViewById result is cast to the declared type where the getter returns it, so a
 * view of another class under this id fails with ClassCastException.
 */
val View.cameraGesturesView: CameraGesturesView
    get() = findViewById(R.id.cameraGesturesView)

/**
 * TitledImageView comes from the core.ui module, while the id belongs to cameraui's R.
 */
val View.cameraOverlayBeautyBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayBeautyBtn)

val View.cameraOverlayCameraFpsView: TextView
    get() = findViewById(R.id.cameraOverlayCameraFpsView)

val View.cameraOverlayCloseView: TitledImageView
    get() = findViewById(R.id.cameraOverlayCloseView)

val View.cameraOverlayColorEffectsBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayColorEffectsBtn)

val View.cameraOverlayDebugBtn: View
    get() = findViewById(R.id.cameraOverlayDebugBtn)

val View.cameraOverlayDeleteLastBtn: ImageView
    get() = findViewById(R.id.cameraOverlayDeleteLastBtn)

val View.cameraOverlayEffectBgContainer: View
    get() = findViewById(R.id.cameraOverlayEffectBgContainer)

val View.cameraOverlayExposureInfo: TextView
    get() = findViewById(R.id.cameraOverlayExposureInfo)

val View.cameraOverlayFlashlightBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayFlashlightBtn)

val View.cameraOverlayGalleryBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayGalleryBtn)

/**
 * Typed as LinearLayout, so callers can use its layout-specific members on the container.
 */
val View.cameraOverlayLeftBottomIconsContainer: LinearLayout
    get() = findViewById(R.id.cameraOverlayLeftBottomIconsContainer)

val View.cameraOverlayMasksBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayMasksBtn)

val View.cameraOverlayMusicBottomBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayMusicBottomBtn)

val View.cameraOverlayMusicDeleteBtn: ImageView
    get() = findViewById(R.id.cameraOverlayMusicDeleteBtn)

val View.cameraOverlayMusicTopBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayMusicTopBtn)

val View.cameraOverlayMusicTopBtnBackground: View
    get() = findViewById(R.id.cameraOverlayMusicTopBtnBackground)

val View.cameraOverlayMuteMicBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayMuteMicBtn)

val View.cameraOverlayNextBtn: View
    get() = findViewById(R.id.cameraOverlayNextBtn)

val View.cameraOverlayPipBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayPipBtn)

/**
 * Typed as FrameLayout, unlike the plain-View button accessors above.
 */
val View.cameraOverlayRecordButtonContainer: FrameLayout
    get() = findViewById(R.id.cameraOverlayRecordButtonContainer)

val View.cameraOverlayRemainingTime: TextView
    get() = findViewById(R.id.cameraOverlayRemainingTime)

val View.cameraOverlayRenderFpsView: TextView
    get() = findViewById(R.id.cameraOverlayRenderFpsView)

val View.cameraOverlaySpeedBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlaySpeedBtn)

val View.cameraOverlaySpeedPickerParentView: FrameLayout
    get() = findViewById(R.id.cameraOverlaySpeedPickerParentView)

/**
 * ItemPickerView and the other cameraui widgets are returned as their own classes, so their own
 * members are reachable without a cast.
 */
val View.cameraOverlaySpeedPickerView: ItemPickerView
    get() = findViewById(R.id.cameraOverlaySpeedPickerView)

val View.cameraOverlaySwitchBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlaySwitchBtn)

/**
 * TimeLineRecorderView comes from the cameraui widget package.
 */
val View.cameraOverlayTimeLineRecorderView: TimeLineRecorderView
    get() = findViewById(R.id.cameraOverlayTimeLineRecorderView)

val View.cameraOverlayTimerBtn: TitledImageView
    get() = findViewById(R.id.cameraOverlayTimerBtn)

val View.cameraOverlayTimerContainer: FrameLayout
    get() = findViewById(R.id.cameraOverlayTimerContainer)

val View.cameraOverlayTopRightIconsContainer: LinearLayout
    get() = findViewById(R.id.cameraOverlayTopRightIconsContainer)

val View.cameraTopFadeGradient: ImageView
    get() = findViewById(R.id.cameraTopFadeGradient)

/**
 * The view_editor_actions package declares an extension of the same name on View. A file importing
 * both must alias one, or the reference is ambiguous.
 */
val View.guidelineLeft: Guideline
    get() = findViewById(R.id.guidelineLeft)

val View.guidelineRight: Guideline
    get() = findViewById(R.id.guidelineRight)

val View.lutIntensityContainer: View
    get() = findViewById(R.id.lutIntensityContainer)

/**
 * A platform SeekBar, while the timeline editor accessors use AppCompatSeekBar.
 */
val View.lutIntensitySeekBar: SeekBar
    get() = findViewById(R.id.lutIntensitySeekBar)

val View.lutIntensityValue: TextView
    get() = findViewById(R.id.lutIntensityValue)

/**
 * TabLayout comes from the Material components library.
 */
val View.recordModeTabLayout: TabLayout
    get() = findViewById(R.id.recordModeTabLayout)

/**
 * Declared as View, like the other button accessors that are not typed TitledImageView.
 */
val View.timeIntervalBtn: View
    get() = findViewById(R.id.timeIntervalBtn)
