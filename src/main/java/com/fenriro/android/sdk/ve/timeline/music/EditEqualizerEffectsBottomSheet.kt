/*
 * Bottom sheet listing equalizer variants of the selected music effect and previewing that effect
 * through the shared view model's editMusicPlayer. After the themed layout is inflated,
 * onViewCreated wires the done button, the horizontal list and two observers. A new selectedEffect
 * updates the title and restarts playback with that effect's source, range and fade. A new
 * equalizer list refreshes the adapter and scrolls to the relevant item. Taps on items go to
 * handleCheckedEqualizerEffect. The lifecycle drives the player: onStart starts it, onStop pauses
 * it, and onDismiss releases it and cancels any pending equalizer apply.
 */
package com.fenriro.android.sdk.ve.timeline.music

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.music.domain.EqualizerEffectData
import com.fenriro.android.sdk.ve.timeline.music.domain.EqualizerEffectStatus
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.positionRange
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.LazyThreadSafetyMode.NONE
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

class EditEqualizerEffectsBottomSheet : BottomSheetDialogFragment() {

    /**
     * Scoped to the host activity, so the selected effect and the equalizer data come from state
     * shared with other screens.
     */
    private val viewModel: MusicEditorViewModel by sharedViewModel()

    /**
     * Passes this fragment to Koin as the loader's construction parameter.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(this) }

    /**
     * Built on first use on the main thread without locking; each item click forwards only the
     * item's effect to the view model.
     */
    private val equalizerEffectsAdapter: EqualizerEffectsAdapter by lazy(NONE) {
        EqualizerEffectsAdapter(imageLoader) { equalizerEffectData ->
            viewModel.handleCheckedEqualizerEffect(equalizerEffectData.effect)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Resolves a theme from the musicEditorTrimViewStyle attribute; cloning the inflater makes
        // the layout's views take that style.
        val theme = requireContext().getResIdFromAttr(R.attr.musicEditorTrimViewStyle)
        val inflaterWithTheme = inflater.cloneInContext(ContextThemeWrapper(activity, theme))
        return inflaterWithTheme.inflate(R.layout.dialog_edit_equalizer_effects, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Dismissing leads to onDismiss, which releases the player and cancels applying.
        requireView().findViewById<ImageView>(R.id.editTrackDoneBtn).setOneFirePerIntervalClickListener {
            dismiss()
        }

        initEqualizerRecyclerView()
        observeData()
    }

    /**
     * Touches outside do not close the sheet.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener {
            val bottomSheet =
                dialog.findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                // The sheet is laid out again and cannot be hidden by dragging, so only the done
                // button closes it.
                bottomSheet.requestLayout()
                BottomSheetBehavior.from(bottomSheet).isHideable = false
            }
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        viewModel.editMusicPlayer.start()
        // Position updates are switched on here and off in onStop, so they run only while the
        // sheet is started.
        viewModel.editMusicPlayer.requestCurrentPositionUpdates()
    }

    override fun onStop() {
        super.onStop()
        viewModel.editMusicPlayer.pause()
        viewModel.editMusicPlayer.removeCurrentPositionUpdates()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        viewModel.editMusicPlayer.release()
        // Dismissing the sheet drops any equalizer effect that was still being applied.
        viewModel.cancelApplyingEqualizerEffect()
    }

    private fun initEqualizerRecyclerView() {
        with(requireView().findViewById<RecyclerView>(R.id.editTrackEqualizerRecyclerView)) {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = equalizerEffectsAdapter
            // List updates are shown without item animations.
            itemAnimator = null
        }
    }

    private fun observeData() {
        // Null selections are ignored and leave the current title and playback as they are.
        viewModel.selectedEffect.observe(viewLifecycleOwner) { effect ->
            effect?.let {
                requireView().findViewById<TextView>(R.id.editTrackName).text = it.sourceTitle
                playEffect(it)
            }
        }

        // The nonNull filter keeps null emissions from reaching setEqualizerEffects.
        viewModel
            .equalizerEffectData
            .nonNull()
            .observe(viewLifecycleOwner) { equalizerEffects ->
                setEqualizerEffects(equalizerEffects)
            }
    }

    private fun playEffect(musicEffect: EditorMusicEffect) {
        with(viewModel.editMusicPlayer) {
            // A playing source is paused and released before the new one is set; if the player is
            // not playing, setSource is called without a release.
            if (isPlaying()) {
                pause()
                release()
            }
            setSource(requireContext().applicationContext, musicEffect)
            setRange(musicEffect.positionRange)
            applyFade(musicEffect.fadeEffect)
            start()
        }
    }

    private fun setEqualizerEffects(availableEqualizerEffects: List<EqualizerEffectData>) {
        with(requireView().findViewById<RecyclerView>(R.id.editTrackEqualizerRecyclerView)) {
            // The list is hidden when there are no equalizer effects.
            isVisible = availableEqualizerEffects.isNotEmpty()
        }
        equalizerEffectsAdapter.submitList(availableEqualizerEffects)

        // Scroll to the checked or loading effect, otherwise to the first one
        val effectData = availableEqualizerEffects.firstOrNull {
            // firstOrNull picks the earliest match, e.g. [A, B checked, C loading] picks B at
            // index 1; with no match the position falls back to 0.
            it.effect.checked || it.status == EqualizerEffectStatus.Loading
        }
        val position = effectData?.let { availableEqualizerEffects.indexOf(it) } ?: 0

        requireView().findViewById<RecyclerView>(R.id.editTrackEqualizerRecyclerView)
            .scrollToPosition(position)
    }

    companion object {
        const val TAG = "EditEqualizerEffectsBottomSheet"
        fun newInstance() = EditEqualizerEffectsBottomSheet()
    }
}
