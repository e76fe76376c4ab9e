/*
 * A bottom sheet for hands-free capture: the user picks a countdown timer and, in video record
 * mode, sets a requested recording duration on a timeline before starting. onViewCreated wires the
 * timer picker, label visibility, timeline bounds and start button, then observes the selected
 * timer and seeds the already-recorded duration. The min and current duration labels are placed
 * over the timeline in pixels, either at once or from a one-shot layout listener when the views
 * have not been laid out yet. Pressing record dismisses the sheet and posts the countdown start
 * through a Handler, and destroying the view resets the shared view model state.
 */
package com.fenriro.sdk.cameraui.ui

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.data.TimerEntry
import com.fenriro.sdk.cameraui.ui.widget.ItemPickerView
import com.fenriro.sdk.cameraui.ui.widget.VideoDurationTimeline
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.ui.ext.layoutInflater
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_hands_free.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.qualifier.named
import java.util.concurrent.TimeUnit
import kotlin.math.max

class HandsFreeDialog : BottomSheetDialogFragment() {

    companion object {

        const val TAG = "HandsFreeDialog"

        fun newInstance() = HandsFreeDialog()
    }

    /**
     * Two separately qualified formatters: the first formats the timeline labels, the second
     * formats the timer picker entries.
     */
    private val timelineDurationFormatter by inject<DurationFormatter>(named("handsFreeTimelineDurationFormatter"))
    private val timerDurationFormatter by inject<DurationFormatter>(named("handsFreeTimerDurationFormatter"))

    /**
     * Koin's sharedViewModel scopes this to the host activity, so the sheet reads and writes the
     * same camera state as the screen that opened it.
     */
    private val cameraViewModel by sharedViewModel<CameraViewModel>()

    /**
     * Scratch rectangle reused by every label positioning pass; getHitRect fills it with the
     * timeline bounds in its parent's coordinates.
     */
    private val timelineRect = Rect()

    /**
     * Defers the start-recording call to a later pass of the looper it was created on, after the
     * click that dismisses the sheet.
     */
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_hands_free, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initTimeline sets the bounds read by initTimeLabels, initDialogType sets
        // the group visibility read by setRecordedDuration inside observeData, and initTimer
        // creates the items that observeData selects by tag.
        initTimer()
        initDialogType()
        initTimeline()
        initTimeLabels()
        initStartButton()
        observeData()
    }

    override fun onStart() {
        super.onStart()
        // Runs after onViewCreated, so the timeline bounds are set before the current label is
        // positioned for the default requested duration.
        updatePositionLabel(requireView().handsFreeTimeline.requestedDurationMs)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Any way the sheet's view goes away resets the shared view model state.
        cameraViewModel.resetState()
    }

    private fun initTimer() {
        // One TextView per timer state; the TimerEntry is stored as the tag so the selection
        // callback and setSelectedByTag can map views back to entries.
        val timerItems = cameraViewModel.timerStateProvider.timerStates.map {
            (requireContext().layoutInflater.inflate(
                R.layout.item_timer_entry,
                requireView().handsFreeTimerItemsParent, false
            ) as TextView).apply {
                tag = it
                text = timerDurationFormatter.format(it.durationMs)
            }
        }

        requireView().handsFreeTimerItemsParent.setItems(timerItems)
        requireView().handsFreeTimerItemsParent.clipToOutline = true
        requireView().handsFreeTimerItemsParent.setChangeCallback(object :
            ItemPickerView.ActionCallback {
            override fun onSelectionChanged(view: View) {
                // The cast holds because every item view got a TimerEntry tag in the loop above.
                val timerStateEntry = view.tag as TimerEntry
                cameraViewModel.setTimerState(timerStateEntry)
            }
        })
    }

    private fun initDialogType() {
        // A null record mode or any mode other than Video counts as not video, which hides the
        // timeline group and both of its moving labels.
        val isVideoTimeline = cameraViewModel.cameraRecordMode.value?.peekContent() == RecordMode.Video
        requireView().handsFreeTimelineGroup.visibility =
            if (isVideoTimeline) View.VISIBLE else View.GONE
        requireView().handsFreeTimelineCurrentDuration.visibility =
            if (isVideoTimeline) View.VISIBLE else View.GONE
        requireView().handsFreeTimelineMinDuration.visibility =
            if (!isVideoTimeline) View.GONE else View.VISIBLE
    }

    private fun initTimeline() {
        requireView().handsFreeTimeline.onActionCallback = object : VideoDurationTimeline.ActionCallback {
            override fun onRequestedDurationChanged(requestedDurationMs: Long) {
                updatePositionLabel(requestedDurationMs)
            }
        }
        requireView().handsFreeTimeline.apply {
            // The lower bound is the shortest allowed chunk and the upper bound the longest
            // allowed total across all chunks.
            minDurationMs = cameraViewModel.minRecordedChunkVideoDurationMs
            maxDurationMs = cameraViewModel.maxRecordedTotalVideoDurationsMs
        }
    }

    private fun initStartButton() {
        requireView().handsFreeRecordButton.setOneFirePerIntervalClickListener {
            // Recording is refused when less than one minimum chunk of time remains. With max
            // 60000, min 3000 and 58000 ms recorded, 58000 > 57000, so the toast reports 60
            // seconds and nothing starts.
            if (cameraViewModel.videoRecordingTimeline.recordedDurationMs() > requireView().handsFreeTimeline.maxDurationMs - requireView().handsFreeTimeline.minDurationMs) {
                val maxVideoDurationSec = TimeUnit.MILLISECONDS.toSeconds(
                    cameraViewModel
                        .maxRecordedTotalVideoDurationsMs
                )
                requireContext().showTopToast(
                    getString(
                        R.string.err_no_time_left,
                        maxVideoDurationSec.toFloat()
                    )
                )
                return@setOneFirePerIntervalClickListener
            }
            dismiss()
            // The duration is copied into a local so the posted lambda carries the value instead
            // of reading the view later.
            val requestedDurationMs = requireView().handsFreeTimeline.requestedDurationMs
            handler.post {
                cameraViewModel.sendStartRecordingWithCountdown(
                    requestedDurationMs
                )
            }

        }
    }

    private fun initTimeLabels() {
        // Must run after initTimeline, otherwise maxDurationMs would still hold the widget's own
        // default.
        requireView().handsFreeTimelineMaxDuration.text =
            timelineDurationFormatter.format(requireView().handsFreeTimeline.maxDurationMs)
    }

    private fun observeData() {
        // nonNull drops null emissions; each value selects the picker item whose tag matches it.
        cameraViewModel.timerStateData.nonNull()
            .observe(viewLifecycleOwner) {
                requireView().handsFreeTimerItemsParent.setSelectedByTag(it)
            }
        // The recorded duration is read once here, not observed, so it reflects the state when the
        // sheet opened.
        setRecordedDuration(cameraViewModel.videoRecordingTimeline.recordedDurationMs())
    }

    private fun setRecordedDuration(recordedDurationMs: Long) {
        // Same threshold as the start button: the room left for a further chunk of at least the
        // minimum length.
        val maxRequestedDurationMs =
            requireView().handsFreeTimeline.maxDurationMs - requireView().handsFreeTimeline.minDurationMs
        val fillDuration = recordedDurationMs > maxRequestedDurationMs
        // When no room is left the timeline stops taking input and the record button is shown as
        // not activated.
        requireView().handsFreeTimeline.isEnabled = !fillDuration
        requireView().handsFreeRecordButton.isActivated = !fillDuration

        // Both moving labels show only in video mode and only while a further chunk still fits.
        requireView().handsFreeTimelineCurrentDuration.visibility =
            if (requireView().handsFreeTimelineGroup.visibility == View.VISIBLE && !fillDuration) {
                View.VISIBLE
            } else {
                View.GONE
            }
        requireView().handsFreeTimelineMinDuration.visibility =
            if (requireView().handsFreeTimelineGroup.visibility == View.VISIBLE && !fillDuration) {
                View.VISIBLE
            } else {
                View.GONE
            }
        requireView().handsFreeTimeline.recordedDurationMs = recordedDurationMs

        // The label shows the larger of min and recorded: with min 3000, 1000 ms recorded shows
        // 3000 and 10000 ms recorded shows 10000.
        requireView().handsFreeTimelineMinDuration.text =
            timelineDurationFormatter.format(max(requireView().handsFreeTimeline.minDurationMs, recordedDurationMs))

        // Place the min duration label over the timeline, kept inside the timeline bounds
        if (!ViewCompat.isLaidOut(requireView().handsFreeTimeline) || requireView().handsFreeTimeline.isLayoutRequested) {
            // Widths and hit rect are zero before layout, so the placement waits for the next
            // layout; the listener removes itself first so it runs once.
            requireView().handsFreeTimeline.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    requireView().handsFreeTimeline.getHitRect(timelineRect)
                    val halfTimelineLabelMinDurationWidth =
                        requireView().handsFreeTimelineMinDuration.width / 2f
                    // The label position is shifted back by the minimum. With min 3000 and 10000
                    // ms recorded, this is the position of 7000 ms. At or below 3000 ms recorded,
                    // it is the position of 0 ms.
                    val trackX =
                        requireView().handsFreeTimeline.durationToPosition(
                            max(requireView().handsFreeTimeline.minDurationMs,
                                recordedDurationMs) - requireView().handsFreeTimeline.minDurationMs
                        )
                    // Centers the label on trackX, then clamps it inside the timeline. With left
                    // 40, label width 100 and trackX 20: 40 - 50 + 20 = 10, clamped up to 40.
                    val newX = (timelineRect.left - halfTimelineLabelMinDurationWidth + trackX)
                        .coerceIn(
                            timelineRect.left.toFloat(),
                            timelineRect.right - halfTimelineLabelMinDurationWidth * 2
                        )
                    requireView().handsFreeTimelineMinDuration.x = newX
                }
            })
        } else {
            // Same placement as the deferred branch, done at once because the timeline is already
            // laid out.
            requireView().handsFreeTimeline.getHitRect(timelineRect)
            val halfTimelineLabelMinDurationWidth =
                requireView().handsFreeTimelineMinDuration.width / 2f
            val trackX =
                requireView().handsFreeTimeline.durationToPosition(
                    max(
                        requireView().handsFreeTimeline.minDurationMs,
                        recordedDurationMs
                    ) - requireView().handsFreeTimeline.minDurationMs
                )
            val newX = (timelineRect.left - halfTimelineLabelMinDurationWidth + trackX)
                .coerceIn(
                    timelineRect.left.toFloat(),
                    timelineRect.right - halfTimelineLabelMinDurationWidth * 2
                )
            requireView().handsFreeTimelineMinDuration.x = newX
        }
    }

    // Moves the current duration label along the timeline and fades the min/max labels as it approaches them
    private fun updatePositionLabel(requestedDurationMs: Long) {
        // In photo mode the timeline group is hidden, so the current label is neither updated nor
        // moved.
        if (requireView().handsFreeTimelineGroup.visibility != View.VISIBLE) return

        requireView().handsFreeTimelineCurrentDuration.text =
            timelineDurationFormatter.format(requestedDurationMs)

        // Deferred when the current label is not laid out, since its width is needed to center it.
        if (!ViewCompat.isLaidOut(requireView().handsFreeTimelineCurrentDuration) || requireView().handsFreeTimelineCurrentDuration
                .isLayoutRequested
        ) {
            requireView().handsFreeTimelineCurrentDuration.addOnLayoutChangeListener(object :
                View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)

                    requireView().handsFreeTimeline.getHitRect(timelineRect)
                    // An empty hit rect means the timeline has no size yet, so there is nothing to
                    // place against.
                    if (timelineRect.isEmpty) return

                    val halfCurrentWidth =
                        requireView().handsFreeTimelineCurrentDuration.width / 2f
                    val trackX =
                        requireView().handsFreeTimeline.durationToPosition(requestedDurationMs - requireView().handsFreeTimeline.minDurationMs)
                    val newX = (timelineRect.left - halfCurrentWidth + trackX)
                        .coerceIn(
                            timelineRect.left.toFloat(),
                            timelineRect.right - halfCurrentWidth * 2
                        )
                    requireView().handsFreeTimelineCurrentDuration.x = newX
                    // Min label alpha is the gap between its right edge and the current label's
                    // left edge, as a fraction of its width. With min x 40, width 80 and newX 160:
                    // (160 - 40 - 80) / 80 = 0.5.
                    requireView().handsFreeTimelineMinDuration.alpha =
                        if (requireView().handsFreeTimelineCurrentDuration.visibility == View.VISIBLE) {
                            ((newX - requireView().handsFreeTimelineMinDuration.x -
                                    requireView().handsFreeTimelineMinDuration.width) /
                                    requireView().handsFreeTimelineMinDuration.width.toFloat())
                        } else {
                            1f
                        }

                    // Max label alpha is the gap between the current label's right edge and the
                    // max label's left edge, over the max label width. With max x 500, newX 380
                    // and both widths 80: (500 - 380 - 80) / 80 = 0.5.
                    requireView().handsFreeTimelineMaxDuration.alpha =
                        if (requireView().handsFreeTimelineCurrentDuration.visibility == View.VISIBLE) {
                            ((requireView().handsFreeTimelineMaxDuration.x - newX -
                                    requireView().handsFreeTimelineCurrentDuration.width) /
                                    requireView().handsFreeTimelineMaxDuration.width.toFloat())
                        } else {
                            1f
                        }
                }
            })
        } else {
            // Same placement and fading as the deferred branch, done at once because the current
            // label is already laid out.
            requireView().handsFreeTimeline.getHitRect(timelineRect)
            if (timelineRect.isEmpty) return

            val halfCurrentWidth = requireView().handsFreeTimelineCurrentDuration.width / 2f
            val trackX =
                requireView().handsFreeTimeline.durationToPosition(requestedDurationMs - requireView().handsFreeTimeline.minDurationMs)
            val newX = (timelineRect.left - halfCurrentWidth + trackX)
                .coerceIn(
                    timelineRect.left.toFloat(),
                    timelineRect.right - halfCurrentWidth * 2
                )
            requireView().handsFreeTimelineCurrentDuration.x = newX
            requireView().handsFreeTimelineMinDuration.alpha =
                if (requireView().handsFreeTimelineCurrentDuration.visibility == View.VISIBLE) {
                    ((newX - requireView().handsFreeTimelineMinDuration.x -
                            requireView().handsFreeTimelineMinDuration.width) /
                            requireView().handsFreeTimelineMinDuration.width.toFloat())
                } else {
                    1f
                }

            requireView().handsFreeTimelineMaxDuration.alpha =
                if (requireView().handsFreeTimelineCurrentDuration.visibility == View.VISIBLE) {
                    ((requireView().handsFreeTimelineMaxDuration.x - newX -
                            requireView().handsFreeTimelineCurrentDuration.width) /
                            requireView().handsFreeTimelineMaxDuration.width.toFloat())
                } else {
                    1f
                }

        }
    }
}
