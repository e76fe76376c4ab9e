/*
 * Runs the interactions picker and the interaction editor fragments against a kit-built
 * EditorViewModel, with poll and quiz switched on in EditorConfig. start() puts that model and the
 * interaction definitions into a global Koin context, then builds a themed host. open() selects a
 * type on the model and adds the editor fragment, either for a new interaction or for a placed one
 * by its uuid. Each result is read back as the single interaction effect on the model or as the
 * latest toast. Delays are crossed by advancing the main looper clock or by polling with settle().
 */
package com.fenriro.sdk.veui.ui.interaction

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.InterestLoader
import com.fenriro.sdk.veui.di.InteractionOnVideoAppearanceParamsProviderFactory
import com.fenriro.sdk.veui.di.InteractionOnVideoViewModelDefinition
import com.fenriro.sdk.veui.di.InterestLoaderFactory
import com.fenriro.sdk.veui.domain.InteractionOnVideoType
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.InterestData
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.ui.editor.EditorTestKit
import com.fenriro.sdk.veui.ui.editor.EditorViewModel
import com.fenriro.sdk.veui.ui.widget.QuizView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Only sets the theme, and does so before super.onCreate so fragments added later inflate with it.
 */
class InteractionHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_CoreUi)
        super.onCreate(savedInstanceState)
    }
}

/** The interactions picker and editor over the program's EditorViewModel, as the flow opens them. */
@RunWith(RobolectricTestRunner::class)
class InteractionOnVideoFragmentTest : EditorTestKit() {

    /**
     * Set by start(); every test except the direct lookup test calls start() first.
     */
    private lateinit var vm: EditorViewModel
    private lateinit var host: InteractionHostActivity

    override fun editorConfig() = EditorConfig(supportsInteractionPoll = true, supportsInteractionQuiz = true)

    /**
     * The global Koin context is stopped after each test so the next startKoin can run.
     */
    @After
    fun stop() = stopKoin()

    private fun start() {
        vm = viewModel(DraftConfig.DISABLED)
        startKoin {
            modules(module {
                viewModel { vm }
                // The same 300 ms delay the lookup test passes to InteractionOnVideoViewModel
                // directly; idle(300) after typing waits it out.
                single(named("taskDelayMs")) { 300L }
                single { InterestLoaderFactory(this, it) }
                single { InteractionOnVideoAppearanceParamsProviderFactory(this, it) }
                viewModel { InteractionOnVideoViewModelDefinition(this, it) }
            })
        }
        host = Robolectric.buildActivity(InteractionHostActivity::class.java).setup().get()
    }

    /**
     * idleFor advances the main looper's clock by ms and runs whatever falls due; the default of 0
     * runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the list adapters' background diffs land. */
    private fun settle(until: () -> Boolean) {
        // Tries up to 2000 times, 10 ms apart, about 20 s. When the tries run out it returns
        // without failing, leaving that to the caller's assertions.
        repeat(2000) { if (until()) return; Thread.sleep(10); idle() }
    }

    private fun open(type: InteractionOnVideoType, effect: ObjectEffect.InteractionEffect? = null) {
        // The type is selected on the shared model before the fragment is added; a null uuid opens
        // the editor for a new interaction.
        vm.onInteractionSelected(type)
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, InteractionOnVideoFragment.newInstance(effect?.uuid), InteractionOnVideoFragment.TAG)
            .addToBackStack(InteractionOnVideoFragment.TAG)
            .commit()
        idle()
    }

    private fun type(id: Int, text: String) = host.findViewById<EditText>(id).setText(text)

    private fun answers() = host.findViewById<RecyclerView>(R.id.answersRecyclerView)

    /**
     * Looks up the laid-out holder at that position; the !! throws if that row is not bound yet.
     */
    private fun answer(i: Int) = answers().findViewHolderForAdapterPosition(i)!!.itemView.findViewById<EditText>(R.id.answerEditView)

    private fun done() {
        host.findViewById<View>(R.id.editorInteractionDoneBtn).performClick()
        // Advances 500 ms of looper time so the work started by Done has run before the test reads
        // the result.
        idle(500)
    }

    private fun placed(): ObjectEffect.InteractionEffect? =
        vm.objectsEffectsData.value.orEmpty().filterIsInstance<ObjectEffect.InteractionEffect>().singleOrNull()

    private fun editorOpen() = host.supportFragmentManager.findFragmentByTag(InteractionOnVideoFragment.TAG) != null

    @Suppress("UNCHECKED_CAST")
    private fun clickItem(list: RecyclerView, position: Int) {
        // Binds a fresh holder from the adapter instead of a laid-out row, so an item can be
        // clicked even if the list has not laid it out; the click goes through that holder's item
        // view.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        holder.itemView.performClick()
    }

    @Test
    fun pickerOffersWhatEditorConfigAllowsAndPickingOneAsksForItsEditor() {
        start()
        EditorInteractionsDialog.newInstance().show(host.supportFragmentManager, EditorInteractionsDialog.TAG)
        idle()
        val dialog = host.supportFragmentManager.findFragmentByTag(EditorInteractionsDialog.TAG) as EditorInteractionsDialog
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.editorInteractionsRecyclerView)

        // Poll and quiz are the two kinds this config enables, and position 1 is the quiz.
        assertEquals(2, list.adapter!!.itemCount)
        clickItem(list, 1)
        idle()
        assertEquals(InteractionOnVideoType.QUIZ, vm.interactionOnVideoJustAdded.value?.peekContent())
        assertNull(host.supportFragmentManager.findFragmentByTag(EditorInteractionsDialog.TAG))
    }

    @Test
    fun pollDonePutsTheInteractionOnTheVideoWithTheDefaultAnswerFilledIn() {
        start()
        open(InteractionOnVideoType.POLL)
        type(R.id.pollQuestionView, "Coffee or tea?")
        type(R.id.pollPositiveEditView, "Tea")
        done()

        val effect = placed()!!
        // Only the question and the positive answer were typed, so the negative answer keeps its
        // default, No.
        assertEquals(InteractionParams.Poll("Coffee or tea?", "Tea", "No"), effect.params)
        assertTrue(effect.bitmap.width > 0)
        assertEquals(false, editorOpen())

        // Opened again on the placed effect (as the editor does on a tap), Done replaces it.
        open(InteractionOnVideoType.QUIZ, effect)
        // Although QUIZ is selected, the form shows the poll's question, so what opens follows the
        // placed effect's params.
        assertEquals("Coffee or tea?", host.findViewById<EditText>(R.id.pollQuestionView).text.toString())
        type(R.id.pollQuestionView, "Tea or coffee?")
        done()
        assertEquals(InteractionParams.Poll("Tea or coffee?", "Tea", "No"), placed()!!.params)
    }

    @Test
    fun questionWithoutTextShowsItsMessageAndStaysOpenUntilTyped() {
        start()
        open(InteractionOnVideoType.QUESTION)
        done()
        assertEquals(host.getString(R.string.interaction_err_no_question), ShadowToast.getTextOfLatestToast())
        assertNull(placed())
        assertTrue(editorOpen())

        type(R.id.questionEditView, "Where next?")
        done()
        assertEquals("Where next?", (placed()!!.params as InteractionParams.Question).question)
    }

    @Test
    fun interestPickedFromTheLookupGoesOnTheVideo() {
        start()
        open(InteractionOnVideoType.INTEREST)
        done()
        assertEquals(host.getString(R.string.interaction_interest_err), ShadowToast.getTextOfLatestToast())

        type(R.id.interestEditView, "sk")
        // Waits out the 300 ms lookup delay; settle() then waits for the two results to reach the
        // list.
        idle(300)
        val list = host.findViewById<RecyclerView>(R.id.interactionInterestRecyclerView)
        settle { list.adapter!!.itemCount == 2 }
        clickItem(list, 0)
        done()
        // Item 0 of the sk lookup is Skateboarding.
        assertEquals(InteractionParams.Interest(InterestData("Skateboarding")), placed()!!.params)
    }

    @Test
    fun quizNeedsTwoAnswersAndTheSecondTypedIsMarkedRight() {
        start()
        open(InteractionOnVideoType.QUIZ)
        type(R.id.quizQuestionEditView, "Best pet?")
        answer(0).setText("Cat")
        done()
        // A single filled answer is refused.
        assertEquals(host.getString(R.string.interaction_quiz_err_few_answers), ShadowToast.getTextOfLatestToast())

        answer(1).setText("Dog")
        // Filling the second answer adds an empty third row. The second answer typed is stored as
        // the right one, index 1.
        settle { answers().adapter!!.itemCount == 3 }
        assertEquals(3, answers().adapter!!.itemCount)
        done()
        assertEquals(InteractionParams.Quiz("Best pet?", listOf("Cat", "Dog"), 1), placed()!!.params)
    }

    @Test
    fun quizWhoseRightAnswerIsClearedAndAnotherTypedIsRefused() {
        start()
        open(InteractionOnVideoType.QUIZ)
        type(R.id.quizQuestionEditView, "Best pet?")
        answer(0).setText("Cat")
        answer(1).setText("Dog")
        settle { answers().adapter!!.itemCount == 3 }
        // Clearing the answer marked right leaves none marked, and typing into the third row does
        // not mark it, so Done is refused.
        answer(1).setText("")
        answer(2).setText("Fish")
        done()

        assertEquals(host.getString(R.string.interaction_quiz_err_no_right_answer), ShadowToast.getTextOfLatestToast())
        assertNull(placed())
    }

    @Test
    fun quizWithoutQuestionOrWithoutARightAnswerIsRefused() {
        start()
        open(InteractionOnVideoType.QUIZ)
        // The answers list sits directly inside QuizView, so its parent is the view under test.
        val quiz = host.findViewById<RecyclerView>(R.id.answersRecyclerView).parent as QuizView
        val outcomes = mutableListOf<String>()
        // The first validate runs on the empty form and reports the missing question. The second,
        // after params with right index -1, reports the missing right answer. Neither call reaches
        // the success lambda.
        quiz.validate({ outcomes += "ok" }, { outcomes += it })
        quiz.params = InteractionParams.Quiz("Best pet?", listOf("Cat", "Dog"), -1)
        settle { (quiz.params as InteractionParams.Quiz).answers.size == 2 }
        quiz.validate({ outcomes += "ok" }, { outcomes += it })
        assertEquals(
            listOf(host.getString(R.string.interaction_err_no_question), host.getString(R.string.interaction_quiz_err_no_right_answer)),
            outcomes
        )
    }

    @Test
    fun interestLookupAnswersOnlyTheLastQueryPrefixMatchesFirst() {
        // Built directly with a real InterestLoader and a 300 ms delay, without Koin or a
        // fragment.
        val model = InteractionOnVideoViewModel(InterestLoader(), 300L)
        model.loadInterests("sk")
        model.loadInterests("food")
        // Nothing is answered before 300 ms. At 300 ms only the later food query is answered, the
        // sk query being dropped, and prefix matches come first: Food before Street food.
        idle(299)
        assertNull(model.interestsData.value)
        idle(1)
        assertEquals(
            InterestResult.Success(listOf(InterestData("Food"), InterestData("Street food"))),
            model.interestsData.value
        )
        model.loadInterests(" ")
        // A blank query is answered at once with an empty success, without waiting for the delay.
        assertEquals(InterestResult.Success(emptyList()), model.interestsData.value)
    }
}
