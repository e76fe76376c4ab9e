/*
 * The fragment works out which kind of interaction to edit, inflates the matching view into its
 * container and wires in the extras: the appearance pager for questions and the interest search
 * for interests. Done goes through DoneClickAction to onDoneClickInternal, which validates the
 * view, draws it to a bitmap, replaces any edited effect in the activity-scoped EditorViewModel
 * and closes. Cancel, back and a missing kind all end in close, which resets the editor screen and
 * pops the back stack. The binding and the interaction view exist only between onCreateView and
 * onDestroyView.
 */
package com.fenriro.sdk.veui.ui.interaction

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.ParcelUuid
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.fenriro.sdk.veui.databinding.FragmentEditorInteractionOnVideoBinding
import com.fenriro.sdk.veui.databinding.ViewInteractionInterestBinding
import com.fenriro.sdk.veui.databinding.ViewInteractionPollBinding
import com.fenriro.sdk.veui.databinding.ViewInteractionQuestionBinding
import com.fenriro.sdk.veui.databinding.ViewInteractionQuizBinding
import com.fenriro.sdk.veui.domain.InteractionOnVideoType
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.ext.getEditorFragment
import com.fenriro.sdk.veui.ui.InteractionOnVideoAppearanceParamsProvider
import com.fenriro.sdk.veui.ui.editor.EditorViewModel
import com.fenriro.sdk.veui.ui.widget.InteractionOnVideoCallback
import com.fenriro.sdk.veui.ui.widget.InterestView
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.android.inject
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The interaction editor laid over the video: the user fills in a poll, a question, an interest
 * or a quiz (the kind just picked in the interactions dialog, or that of the effect being edited)
 * and Done puts it on the video as an interaction effect drawn from the view. An interaction that
 * does not validate shows its message and stays open.
 */
class InteractionOnVideoFragment : Fragment() {

    /**
     * Scoped to the activity, so this is the editor's own model; effects removed or put here are
     * the ones the editor screen shows.
     */
    private val editorViewModel: EditorViewModel by createViewModelLazy(
        EditorViewModel::class,
        SharedViewModelStoreProvider { requireActivity() },
        { SharedEditorViewModelFactory({ requireActivity() }, null, null, getKoinScope()).invoke() }
    )

    /**
     * Scoped to this fragment; it runs the interest search and publishes its results.
     */
    private val viewModel: InteractionOnVideoViewModel by createViewModelLazy(
        InteractionOnVideoViewModel::class,
        ViewModelStoreProvider { this },
        { InteractionViewModelFactory({ this }, null, null, getKoinScope()).invoke() }
    )

    private val appearanceParamsProvider: InteractionOnVideoAppearanceParamsProvider by inject()

    /**
     * Cleared in onDestroyView; code that can run later reads it with a null check.
     */
    private var binding: FragmentEditorInteractionOnVideoBinding? = null

    private var interactionView: InteractionOnVideoCallback? = null

    /** The interaction effect being edited, null for a new one. */
    private var editedEffect: ObjectEffect.InteractionEffect? = null

    /** Set while Done runs, so that repeated taps put one effect. */
    internal var animationCloseInProgress = false

    /**
     * Enabled from the start. close disables it first, so a back press after closing goes on to
     * the next handler and does not call close a second time.
     */
    private val onBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = close()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentEditorInteractionOnVideoBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackCallback)

        // A new interaction has a null uuid argument. A uuid that is no longer found, or that
        // belongs to an effect of another kind, also leaves this null, and the fragment then
        // behaves as it does for a new interaction.
        editedEffect = arguments?.getParcelable<ParcelUuid>(ARG_EFFECT_UUID)?.let {
            editorViewModel.findObjectEffectByUuid(it) as? ObjectEffect.InteractionEffect
        }
        // The edited effect's own kind wins over the one just picked in the dialog. When neither
        // gives a kind there is nothing to edit, so the fragment closes at once.
        val type = editedEffect?.params?.let(::typeOf)
            ?: editorViewModel.interactionOnVideoJustAdded.value?.peekContent()
        if (type == null) {
            close()
            return
        }

        val interaction = inflateInteraction(type, binding)
        interactionView = interaction
        // The edited effect's content is copied into the freshly inflated view.
        editedEffect?.let { interaction.params = it.params }
        // The ready state only sets the Done button's activated look; the click is not blocked,
        // and validation in onDoneClickInternal decides what happens.
        interaction.setOnInteractionReadyListener { isReady -> binding.editorInteractionDoneBtn.isActivated = isReady }

        binding.editorInteractionDrawableViewPager.visibility = if (type == InteractionOnVideoType.QUESTION) View.VISIBLE else View.GONE
        if (type == InteractionOnVideoType.QUESTION) setupAppearancePager(binding.editorInteractionDrawableViewPager, interaction)

        binding.interactionInterestRecyclerView.visibility = if (type == InteractionOnVideoType.INTEREST) View.VISIBLE else View.GONE
        // This checks the view's class rather than the kind; only the interest layout's root is an
        // InterestView.
        if (interaction is InterestView) setupInterests(binding, interaction)

        binding.editorInteractionCancelBtn.setOnClickListener { close() }
        binding.editorInteractionDoneBtn.setOnClickListener { DoneClickAction(this).invoke() }
        // The fade view goes from transparent to opaque over FADE_DURATION_MS (200 ms).
        binding.editorInteractionFadeView.alpha = 0f
        binding.editorInteractionFadeView.animate().alpha(1f).setDuration(FADE_DURATION_MS).start()

        // Editing starts only after every extra has been wired to the view.
        interaction.startEdit()
    }

    /**
     * The fragment can outlive its view on the back stack, so both references are dropped here to
     * keep the destroyed views from being held.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        interactionView = null
        binding = null
    }

    /**
     * Each layout is attached to the container at once, and its root is cast to
     * InteractionOnVideoCallback by the return type, so every one of these layouts needs a root
     * that implements it.
     */
    private fun inflateInteraction(type: InteractionOnVideoType, binding: FragmentEditorInteractionOnVideoBinding): InteractionOnVideoCallback {
        val container = binding.editorInteractionViewContainer
        return when (type) {
            InteractionOnVideoType.POLL -> ViewInteractionPollBinding.inflate(layoutInflater, container, true).root
            InteractionOnVideoType.QUESTION -> ViewInteractionQuestionBinding.inflate(layoutInflater, container, true).root
            InteractionOnVideoType.INTEREST -> ViewInteractionInterestBinding.inflate(layoutInflater, container, true).root
            InteractionOnVideoType.QUIZ -> ViewInteractionQuizBinding.inflate(layoutInflater, container, true).root
        }
    }

    /** Swiping the pager changes the question's look to the next one the provider offers. */
    private fun setupAppearancePager(pager: ViewPager, interaction: InteractionOnVideoCallback) {
        // The pages are empty plain views; the pager only supplies the swipe, and onPageSelected
        // applies the look that matches the page index.
        val looks = appearanceParamsProvider.provideAppearanceParams()
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = looks.size
            // instantiateItem returns the page view itself, so the view and the key object are the
            // same instance.
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                View(container.context).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = interaction.setAppearanceParams(looks[position])
        })
        // When a page is set to the index it already has, no page change is reported. A new
        // question (current null) therefore gets looks[0] applied directly, and indexOf(null)
        // gives -1, coerced to page 0. An edited question moves to the index of its look, or stays
        // on page 0 and keeps the look its params set when the look is not in the list.
        val current = (editedEffect?.params as? InteractionParams.Question)?.appearanceParams
        if (current == null && looks.isNotEmpty()) interaction.setAppearanceParams(looks.first())
        pager.currentItem = looks.indexOf(current).coerceAtLeast(0)
    }

    /** The interests found for what is typed; picking one fills the interest view with it. */
    private fun setupInterests(binding: FragmentEditorInteractionOnVideoBinding, interestView: InterestView) {
        // Picking an interest replaces the view's whole params with an Interest that holds it.
        val adapter = InterestsAdapter { interest -> interestView.params = InteractionParams.Interest(interest) }
        binding.interactionInterestRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.interactionInterestRecyclerView.adapter = adapter
        // Each query goes to the view model, and the results come back through interestsData; a
        // failure clears the list instead of showing an error.
        interestView.setQueryListener { query -> viewModel.loadInterests(query) }
        viewModel.interestsData.observe(viewLifecycleOwner) { result ->
            adapter.submitList(
                when (result) {
                    is InterestResult.Success -> result.interests
                    is InterestResult.Failure -> emptyList()
                }
            )
        }
    }

    /**
     * Runs from [DoneClickAction]: a valid interaction ends its editing and goes on the video in
     * place of the edited one; an invalid one goes to [InvalidMessageHandler].
     */
    internal fun onDoneClickInternal() {
        // After the view has been destroyed this is null and the tap is ignored.
        val interaction = interactionView ?: return
        // On success the order matters: editing is finished before the view is drawn into the
        // bitmap, and the effect is put before close pops this fragment.
        interaction.validate(
            doOnSuccess = {
                interaction.finishEdit()
                putInteractionEffect(interaction)
                close()
            },
            doOnFailure = InvalidMessageHandler(this)
        )
    }

    /** Shakes the interaction to show it is not valid, and lets Done be tapped again. */
    internal fun showInteractionViewInvalid() {
        // Cleared so that the next Done tap is handled again.
        animationCloseInProgress = false
        (interactionView as? View)?.let {
            // The view moves through 0, -12, 12, -12 and back to 0 px over 300 ms, so it ends
            // where it started.
            ObjectAnimator.ofFloat(it, View.TRANSLATION_X, 0f, -SHAKE_PX, SHAKE_PX, -SHAKE_PX, 0f)
                .setDuration(SHAKE_DURATION_MS)
                .start()
        }
    }

    /**
     * Draws the interaction view and puts it on the video where it stands on the screen, the
     * screen being mapped to the editor's video size by width.
     */
    private fun putInteractionEffect(interaction: InteractionOnVideoCallback) {
        val view = interaction as View
        val root = binding?.root ?: return
        val videoSize = editorViewModel.preferredVideoSize
        // Screen pixels are mapped to video pixels by width alone, and heights use the same
        // factor. For example, a video 1080 wide on a root 360 wide gives a scale of 3: a 200×100
        // view becomes a 600×300 bitmap, and an offset of (40, 120) inside the root becomes (120,
        // 360). A root that has not been laid out yet (width 0) uses a scale of 1.
        val scale = if (root.width > 0) videoSize.width.toFloat() / root.width else 1f

        // Bitmap.createBitmap throws on a zero width or height, so each size is kept at 1 or more,
        // here and in the scaled copy.
        val bitmap = Bitmap.createBitmap(max(view.width, 1), max(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            max((bitmap.width * scale).roundToInt(), 1),
            max((bitmap.height * scale).roundToInt(), 1),
            true
        )

        // The offset within the root is the difference of the two window positions, so it does not
        // depend on where the root itself sits in the window.
        val viewLocation = IntArray(2).also { view.getLocationInWindow(it) }
        val rootLocation = IntArray(2).also { root.getLocationInWindow(it) }
        // The edited effect is removed before the new one is put, so editing replaces an effect
        // and does not leave a duplicate.
        editedEffect?.let { editorViewModel.removeObjectEffect(it) }
        editorViewModel.putFullRangedInteractionEffect(
            x = (viewLocation[0] - rootLocation[0]) * scale,
            y = (viewLocation[1] - rootLocation[1]) * scale,
            bitmap = scaled,
            params = interaction.params
        )
    }

    /**
     * popBackStack pops the top back stack entry, which is this editor only while it is the one
     * added last. The isAdded check keeps a close after detaching from touching the fragment
     * manager.
     */
    private fun close() {
        onBackCallback.isEnabled = false
        activity?.supportFragmentManager?.getEditorFragment()?.resetState()
        if (isAdded) parentFragmentManager.popBackStack()
    }

    /**
     * The when covers every InteractionParams subclass, so a new one must be given a kind here.
     */
    private fun typeOf(params: InteractionParams): InteractionOnVideoType = when (params) {
        is InteractionParams.Poll -> InteractionOnVideoType.POLL
        is InteractionParams.Question -> InteractionOnVideoType.QUESTION
        is InteractionParams.Interest -> InteractionOnVideoType.INTEREST
        is InteractionParams.Quiz -> InteractionOnVideoType.QUIZ
    }

    companion object {
        const val TAG = "InteractionOnVideoFragment"
        private const val ARG_EFFECT_UUID = "interaction_effect_uuid"
        private const val FADE_DURATION_MS = 200L
        private const val SHAKE_DURATION_MS = 300L
        private const val SHAKE_PX = 12f

        /** The editor for a new interaction (null) or for the interaction effect of [uuid]. */
        fun newInstance(uuid: ParcelUuid?): InteractionOnVideoFragment = InteractionOnVideoFragment().apply {
            // A null uuid is stored as null and read back as null in onViewCreated, which means a
            // new interaction.
            arguments = bundleOf(ARG_EFFECT_UUID to uuid)
        }
    }
}
