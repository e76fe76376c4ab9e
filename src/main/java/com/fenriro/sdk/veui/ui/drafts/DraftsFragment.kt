/*
 * Shows the user's drafts in a grid and passes the user's choices back to a host. Both the draft
 * list and one-shot action events come from the injected DraftsViewModel. Each list goes to the
 * adapter and decides whether the grid or the empty-state text is shown. Clicks call back into the
 * view model, and its action events then either open a removal confirmation or reach the result
 * handler. That handler is resolved in onAttach and cleared in onDetach, so an action event
 * arriving outside that window is dropped.
 */
package com.fenriro.sdk.veui.ui.drafts

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager

import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.OnDraftResultHandler
import com.fenriro.sdk.core.domain.DraftAlertType
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ext.getColumnsNumber
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.DraftNameGenerator
import com.fenriro.sdk.veui.ui.drafts.DraftsViewModel.DraftAction

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.fragment_drafts.*

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class DraftsFragment : SdkBaseFragment() {

    companion object {
        const val TAG = "DraftsFragment"

        fun newInstance(): DraftsFragment = DraftsFragment()
    }

    private val imageLoader: ImageLoader by inject { parametersOf(requireActivity()) }
    private val confirmationDialogProvider: ConfirmationDialogProvider by inject()
    private val viewModel: DraftsViewModel by viewModel()
    /**
     * Built on first access in initView, when the injected delegates declared below it can
     * resolve. NONE skips locking because the shown code touches it only from view callbacks.
     */
    private val draftsAdapter: DraftAdapter by lazy(LazyThreadSafetyMode.NONE) {
        DraftAdapter(
            imageLoader,
            durationFormatter,
            draftNameProvider,
            ::onDraftClicked,
            ::onDraftOptionsClicked
        )
    }
    private val durationFormatter: DurationFormatter by inject(named("draftDurationFormatter"))
    private val draftNameProvider: DraftNameGenerator by inject()
    var resultHandler: OnDraftResultHandler? = null

    override val layoutId: Int = R.layout.fragment_drafts

    override fun getViewsToApplyInsets(): Sequence<View> = sequenceOf(draftsTitleView)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements the callback wins over the host context, so a nested
        // instance reports to its parent and not to the activity; otherwise the handler stays null
        // and the failure is logged.
        resultHandler = if (parentFragment is OnDraftResultHandler) {
            parentFragment as OnDraftResultHandler
        } else if (this.context is OnDraftResultHandler) {
            this.context as OnDraftResultHandler
        } else if (this.context == null) {
            Log.wtf(javaClass.simpleName, "Fragment not attached to host")
            null
        } else {
            Log.wtf(
                javaClass.simpleName,
                "Can not get ${OnDraftResultHandler::class.java.simpleName} callback"
            )
            null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observeData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter field outlives the view, so it is detached here and reattached by the next
        // initView; this keeps it from holding on to a destroyed RecyclerView.
        draftsRecyclerView.adapter = null
    }

    override fun onDetach() {
        super.onDetach()
        resultHandler = null
    }

    private fun initView() {
        draftsBackView.setOneFirePerIntervalClickListener {
            activity?.onBackPressed()
        }
        // The column count is read from a theme attribute, so the grid width is set by styling
        // rather than in code.
        draftsRecyclerView.layoutManager = GridLayoutManager(
            draftsRecyclerView.context,
            draftsRecyclerView.context.getColumnsNumber(R.attr.draftColumnsNumber)
        )
        draftsRecyclerView.adapter = draftsAdapter
    }

    private fun observeData() {
        // The observer is bound to the view's lifecycle, so it is dropped on onDestroyView and
        // added again for each new view. For an empty list, the description is shown and the grid
        // is hidden.
        viewModel.draftsData.nonNull().observe(viewLifecycleOwner) { drafts ->
            draftsAdapter.submitList(drafts)
            draftsEmptyDescriptionView.isVisible = drafts.isEmpty()
            draftsRecyclerView.isVisible = drafts.isNotEmpty()
        }
        viewModel.draftActionData.nonNull().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let {
                when (it) {
                    is DraftAction.RemoveIntent -> {
                        confirmDraftRemoval(it.draft)
                    }
                    is DraftAction.CurrentChanged -> {
                        // Without an attached handler, the current-draft change is silently
                        // ignored.
                        resultHandler?.handleCurrentDraftChanged(it.draft)
                    }
                }
            }
        })
    }

    private fun onDraftClicked(draft: Draft) {
        Log.d(TAG, "Draft clicked: $draft")
        viewModel.setCurrentDraft(draft)
    }

    private fun onDraftOptionsClicked(draft: Draft, anchor: View) {
        Log.d(TAG, "Draft options clicked: $draft")
        // The second option does not remove anything; it sends a RemoveIntent that comes back
        // through draftActionData to confirmDraftRemoval.
        viewModel.draftOptionsDialogProvider.show(
            requireView(),
            anchor,
            { viewModel.setCurrentDraft(draft) },
            { viewModel.sendDraftRemoveIntentEvent(draft) }
        )
    }

    private fun confirmDraftRemoval(draft: Draft) {
        // requireContext throws if the fragment is detached. The weak reference keeps the dialog
        // provider from holding the context alive.
        val contextRef = WeakReference(requireContext())
        // Only the positive choice removes the draft; cancelling just logs.
        confirmationDialogProvider.show(
            contextRef,
            childFragmentManager,
            DraftAlertType.REMOVE,
            positiveBlock = {
                Log.d(TAG, "Remove draft: $draft")
                viewModel.removeDraft(draft)
            },
            negativeBlock = {
                Log.d(TAG, "Cancel draft removal: $draft")
            }
        )
    }
}
