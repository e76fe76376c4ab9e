/*
 * Bottom sheet for choosing a PIP layout and running the actions it offers, backed by a
 * CameraViewModel shared through Koin. Every emission of pipLayoutSettingsData refills both lists.
 * The layouts list shows all options with their checked state. The actions list shows the
 * availableActions of the first checked layout. Taps on either list go straight back to the view
 * model, and when the view is destroyed the view model state is reset.
 */
package com.fenriro.sdk.cameraui.ui.pip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.ui.CameraViewModel
import com.fenriro.sdk.core.ui.ext.nonNull
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

internal class PipSettingsDialog : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "PipSettingsDialog"

        fun newInstance(): PipSettingsDialog = PipSettingsDialog()
    }

    /**
     * sharedViewModel gives the activity-scoped instance, so this sheet and its host see the same
     * state.
     */
    private val cameraViewModel by sharedViewModel<CameraViewModel>()

    /**
     * The adapters are made when the fragment is constructed; the lambdas reach the lazy view
     * model only when an item is tapped.
     */
    private val layoutAdapter = PipLayoutAdapter {
        cameraViewModel.selectPipSettings(it)
    }

    private val actionAdapter = PipActionAdapter {
        cameraViewModel.handlePipAction(it)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_pip_settings, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observeData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs when the view is destroyed, so closing the sheet also clears whatever state
        // the view model holds for it.
        cameraViewModel.resetState()
    }

    private fun initView() {
        val actionsView = requireView().findViewById<RecyclerView>(R.id.pipSettingActionsRecyclerView)
        val layoutsView = requireView().findViewById<RecyclerView>(R.id.pipSettingLayoutRecyclerView)

        actionsView.adapter = actionAdapter
        // Animations are turned off because toggling checked shows up as a removal plus an
        // insertion, which would otherwise animate on every selection.
        actionsView.itemAnimator = null

        layoutsView.adapter = layoutAdapter
        layoutsView.itemAnimator = null
    }

    private fun observeData() {
        cameraViewModel.pipLayoutSettingsData.nonNull()
            .observe(viewLifecycleOwner) { checkableActions ->
                val checkedAction = checkableActions.firstOrNull { it.checked }?.data
                val availableActions = checkedAction?.availableActions?.toList() ?: listOf()
                actionAdapter.submitList(availableActions)
                // toList() gives the adapter a new list instance, because ListAdapter ignores a
                // submitList call with the same list instance it already holds.
                layoutAdapter.submitList(checkableActions.toList())
            }
    }
}
