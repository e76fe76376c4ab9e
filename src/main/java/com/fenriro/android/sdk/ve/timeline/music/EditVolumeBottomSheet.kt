/*
 * Shows a bottom-sheet dialog with a seek bar for editing a volume, starting from the integer
 * passed to newInstance. On attach it looks for a Callback in the parent fragment, or else in the
 * host context, and reports each progress change and the dismissal through it. The views are wired
 * only once the dialog is shown. At that point the sheet's peek height is also set to its measured
 * height so the sheet opens at full height.
 */
package com.fenriro.android.sdk.ve.timeline.music

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.os.bundleOf
import com.fenriro.android.sdk.ve.timeline.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class EditVolumeBottomSheet : BottomSheetDialogFragment() {
    companion object {
        const val TAG = "EditVolumeBottomSheet"

        private const val EXTRA_VOLUME = "EXTRA_VOLUME"

        /**
         * The volume goes through the arguments bundle so it survives the fragment being
         * recreated.
         */
        fun newInstance(volume: Int): EditVolumeBottomSheet = EditVolumeBottomSheet().apply {
            arguments = bundleOf(EXTRA_VOLUME to volume)
        }
    }

    interface Callback {
        fun onVolumeChanged(value: Int)
        fun onEditVolumeBottomSheetDismissed()
    }

    /**
     * Read only on first access, which happens in initViews after the fragment has its arguments.
     */
    private val volume: Int by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getInt(EXTRA_VOLUME)
    }

    private var callback: Callback? = null

    /**
     * The show listener runs after layout, so measuredHeight is known and requireView has a view
     * to return.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) =
        BottomSheetDialog(requireContext(), theme).apply {
            setOnShowListener {
                findViewById<View>(R.id.design_bottom_sheet)?.let { sheet ->
                    BottomSheetBehavior.from(sheet).peekHeight = sheet.measuredHeight
                }
                this@EditVolumeBottomSheet.initViews()
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment takes precedence over the activity. If neither implements Callback,
        // the failure is logged and callback stays null, so changes are silently dropped.
        callback = parentFragment as? Callback
            ?: this.context as? Callback
                    ?: run {
                if (this.context == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(javaClass.simpleName, "Can not get ${Callback::class.java.simpleName} callback")
                }
                null
            }
    }

    override fun onDetach() {
        // Cleared so the sheet keeps no reference to its host after detaching.
        callback = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_edit_volume, container, false)

    private fun initViews() {
        requireView().findViewById<AppCompatSeekBar>(R.id.videoVolumeSeekBar)
            ?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // fromUser is not checked. The initial progress assignment below therefore also
                // updates the label and notifies the callback whenever it changes the bar's value.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    requireView().findViewById<TextView>(R.id.videoVolumeValue).text =
                        getString(R.string.edit_track_volume_percent, progress)
                    callback?.onVolumeChanged(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        // Set after the listener is attached, so the label reflects the starting volume.
        requireView().findViewById<AppCompatSeekBar>(R.id.videoVolumeSeekBar)?.progress = volume
    }

    /**
     * The host is notified before the base class finishes dismissing.
     */
    override fun onDismiss(dialog: DialogInterface) {
        callback?.onEditVolumeBottomSheetDismissed()
        super.onDismiss(dialog)
    }
}
