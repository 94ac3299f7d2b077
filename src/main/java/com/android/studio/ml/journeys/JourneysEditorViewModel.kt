package com.android.studio.ml.journeys

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import com.android.annotations.concurrency.AnyThread
import com.android.annotations.concurrency.UiThread
import com.android.annotations.concurrency.WorkerThread
import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.xml.DomManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@UiThread
class JourneysEditorViewModel(
  private val project: Project,
  private val file: VirtualFile,
  private val token: JourneysRunToken<AndroidProjectSystem>?,
  parentDisposable: Disposable,
  private val applicationWidePropertiesComponent: PropertiesComponent = PropertiesComponent.getInstance(),
) {
  private val viewModelEdtScope: CoroutineScope = parentDisposable.createCoroutineScope(Dispatchers.Main)
  /**
   * Each new refresh started through this job cancels a refresh that is still in progress.
   */
  private val refreshEdtJob = CancellableEdtJob(viewModelEdtScope)

  /** Coroutine scope targeting the Edt. */
  @AnyThread
  fun getViewModelEdtScope(): CoroutineScope = viewModelEdtScope

  /** The module this Journeys editor was opened for. */
  val module = mutableStateOf<Module?>(null)

  /** True until the first successful data retrieval is completed. False if an error occurred. */
  val isLoading = mutableStateOf(true)

  /** The error message from the last attempt to parse the backing file. null after success. */
  val syncErrorMessage = mutableStateOf<String?>(null)

  /** Holds the current and editable name for the journey. */
  val name = TextFieldState()

  /** Holds the current and editable description for the journey. */
  val description = TextFieldState()

  /** The name of the backing file. */
  val fileName = file.name

  /** Holds the current and editable action prompts. */
  val actionValueList = mutableStateListOf<JourneyActionPrompt>()

  /** Time of the last data refresh, used to signal that the data has been refreshed. */
  val lastDataRefresh = mutableLongStateOf(0)

  /** Maps the result data of the last run or agent run. */
  val testResults = mutableStateOf<Map<Int, TestResult>>(emptyMap())

  /**
   * True while a run is in progress. This is set to true after [onRunStarted] is called and set to
   * false when the run finishes or the test results are reset.
   */
  val isRunning = mutableStateOf(false)

  /**
   * True while an agent run is in progress. This is set to true after [onAgentRunStarted] is called
   * and set to false when the agent run finishes or the test results are reset.
   */
  val isAgentRunning = mutableStateOf(false)

  /** Whether a run or agent run is currently in progress. */
  val isAnyRunInProgress = derivedStateOf { isRunning.value || isAgentRunning.value }

  /**
   * The index of the prompt in the list whose details are currently displayed in the results panel.
   * Null if no prompt is selected.
   */
  val selectedPromptIndex = mutableStateOf<Int?>(null)

  /**
   * The index of the prompt in the list that is currently focussed, if any.
   *
   * This is distinct from [selectedPromptIndex], as focusing a prompt doesn't automatically mean
   * the user wants to change the displayed details in the results panel.
   */
  val focussedPromptIndex = mutableStateOf<Int?>(null)

  /** True while the project is indexing. */
  private val isProjectIndexing = mutableStateOf(false)

  /**
   * Description of the project configuration issues that prevent running the journey, or null if
   * there are none.
   */
  val projectConfigurationIssues = mutableStateOf<String?>(null)

  /** True if at least one action prompt is not blank. */
  private val hasNonEmptyAction = derivedStateOf {
    actionValueList.any { !it.textState.text.isBlank() }
  }

  /** True if the run button should be enabled */
  val isRunButtonEnabled = derivedStateOf {
    (token != null &&
      module.value != null &&
      !isProjectIndexing.value &&
      hasNonEmptyAction.value &&
      projectConfigurationIssues.value == null)
  }

  /** Explanation why the run button is enabled or disabled. */
  val runButtonTooltipText = derivedStateOf {
    val issues = projectConfigurationIssues.value
    if (token == null) {
      JourneysBundle.message("journeys.editor.toolbar.run.button.tooltip.disabled.build")
    } else if (module.value == null) {
      JourneysBundle.message("journeys.editor.toolbar.run.button.tooltip.disabled.module")
    } else if (isProjectIndexing.value) {
      JourneysBundle.message("journeys.editor.toolbar.run.button.tooltip.disabled.indexing")
    } else if (!hasNonEmptyAction.value) {
      JourneysBundle.message("journeys.editor.toolbar.run.button.tooltip.disabled.empty")
    } else {
      // The checks follow the same order as isRunButtonEnabled. When a configuration issue exists,
      // its text becomes the tooltip.
      issues ?: JourneysBundle.message("journeys.editor.toolbar.run.button.tooltip.enabled")
    }
  }

  /** If true, ignore any test result data and progression updates for the current run. */
  private var shouldIgnoreTestData = false

  /** True if at least one test result has a status or artifacts to show in the UI. */
  val hasTestResults = derivedStateOf {
    // A result with NONE status and no artifacts counts as nothing to show.
    testResults.value.values.any { it.artifacts.isNotEmpty() || it.testStatus != TestStatus.NONE }
  }

  /** True if the help banner should be displayed. */
  val showHelpBanner =
    mutableStateOf(applicationWidePropertiesComponent.getBoolean(SHOW_HELP_BANNER_KEY, true))

  /**
   * Loads the journey model from the backing file, parsed as a DOM element.
   *
   * In order to avoid excessive UI recompositions, the state variables are compared with the new
   * model element. If there are no changes to the current state, no state variable is updated.
   */
  suspend fun refreshData() {
    // Suspends until the refresh started here finishes.
    refreshDataAsync().await()
  }

  /** Starts a new refresh on the Edt, cancelling a refresh that is still in progress. */
  fun refreshDataAsync(): Deferred<Unit> = refreshEdtJob.startNew { refreshDataImpl() }

  private suspend fun refreshDataImpl() {
    // Clear a potential error message from a previous refresh operation.
    if (syncErrorMessage.value != null) {
      syncErrorMessage.value = null
      // Evaluates to false, since the message was just cleared.
      isLoading.value = syncErrorMessage.value != null
    }
    val psiFile =
      withContext(Dispatchers.IO) {
        // PSI lookup needs a read lock, and it runs on the IO dispatcher to keep it off the Edt.
        readAction {
          PsiManager.getInstance(project).findFile(file) as? XmlFile
        }
      }
    if (psiFile == null) {
      // The file should only be null if the file was removed since the editor opened.
      syncErrorMessage.value = JourneysBundle.message("journeys.editor.error.loading.file")
      isLoading.value = false
      return
    }

    val journey =
      withContext(Dispatchers.IO) { readAction { parseJourneyFromXml(psiFile) } } ?: run {
        syncErrorMessage.value = JourneysBundle.message("journeys.editor.error.parsing.file")
        isLoading.value = false
        return
      }

    // Update the state variables with the new data.
    resetJourneyState(journey)

    isLoading.value = false
  }

  data class JourneyModel(
    val name: String?,
    val description: String?,
    val actions: List<JourneyActionPrompt>,
  )

  @WorkerThread
  @RequiresReadLock
  private fun parseJourneyFromXml(psiFile: XmlFile): JourneyModel? {
    val journeyFile =
      DomManager.getDomManager(project).getFileElement(psiFile, JourneyDomElement::class.java)
        ?: // The file is not a journey XML file.
        return null
    val journey = journeyFile.rootElement ?: return null

    /**
     * Missing name or description values become empty strings, so the model built here never holds
     * null for them.
     */
    val name = journey.name.value.orEmpty()
    val description = journey.description.value.orEmpty()
    /**
     * Each DOM item becomes a new prompt initialised with the item's value.
     */
    val actions = journey.actions.items.map { JourneyActionPrompt(it.value) }

    return JourneyModel(name, description, actions)
  }

  private fun resetJourneyState(journey: JourneyModel) {
    val prevJourneyName = journey.name.orEmpty()
    setTextIfChanged(this.name, prevJourneyName)
    val prevJourneyDescription = journey.description.orEmpty()
    setTextIfChanged(this.description, prevJourneyDescription)
    if (!promptsAreEqual(actionValueList, journey.actions)) {
      // Update the list in place to avoid changing the list instance seen by any
      // recompositions. A recomposition will only happen if any value in the list has changed.
      actionValueList.clear()
      // The replaced prompts bring their own text states from the parse, so any editing state in
      // the old entries is discarded.
      actionValueList.addAll(journey.actions)
      // Reset the test results whenever the prompt is changed.
      resetTestResults()
    }
    // This is updated on every successful refresh, even when no field changed, so observers see
    // each refresh.
    lastDataRefresh.longValue = System.currentTimeMillis()
  }

  private fun promptsAreEqual(
    previousList: List<JourneyActionPrompt>,
    newList: List<JourneyActionPrompt>,
  ): Boolean {
    if (previousList.size != newList.size) return false
    for (i in 0..<previousList.size) {
      // Prompts are compared by text content only. The parsed prompts are always new instances, so
      // comparing them by identity would always differ.
      if (!previousList[i].textState.text.contentEquals(newList[i].textState.text)) return false
    }
    return true
  }

  fun onModuleLoaded(module: Module?) {
    this.module.value = module

    updateProjectConfigurationIssues()
  }

  private fun updateProjectConfigurationIssues() {
    // Null when there is no module or no run token, which also counts as "no issues".
    projectConfigurationIssues.value = module.value?.let { token?.detectConfigurationIssues(it, file) }
  }

  /** Inserts a new empty action prompt at the given [index]. */
  fun insertEmptyAction(index: Int) {
    actionValueList.add(index, JourneyActionPrompt(""))
    resetTestResults()
  }

  /** Append a new action to the end of the action prompt list. */
  fun appendNewAction(actionPromptText: String) {
    val newTextState =
      TextFieldState(actionPromptText, initialSelection = TextRange(actionPromptText.length))
    // Unlike insertEmptyAction, this does not reset the results, so the new index has no entry in
    // testResults. Status updates for it are ignored until the next reset.
    actionValueList += JourneyActionPrompt(actionPromptText, newTextState)
  }

  /**
   * If the action prompt list ends with empty action prompts, updates the first of them with
   * [actionPromptText]. Otherwise appends a new action prompt with the text.
   */
  fun updateEmptyOrAppendNewAction(actionPromptText: String) {
    val actionValuesReversed = actionValueList.reversed()
    val firstNonEmptyFromEnd = actionValuesReversed.indexOfFirst { !it.textSnapshot.isBlank() }
    // The list is scanned from the end. For ["a", "b", "", ""] the reversed list is ["", "", "b",
    // "a"], firstNonEmptyFromEnd is 2, and the target index is 4 - 2 = 2, the first trailing empty
    // prompt. If every prompt is blank the value is -1 and index 0 is used. A value of 0 means the
    // last prompt has text, and an empty list also appends.
    if (firstNonEmptyFromEnd != 0 && actionValuesReversed.isNotEmpty()) {
      updateAction(
        if (firstNonEmptyFromEnd < 0) 0 else actionValuesReversed.size - firstNonEmptyFromEnd,
        actionPromptText,
      )
    } else {
      appendNewAction(actionPromptText)
    }
  }

  /**
   * Sets the text of the action at [index] to [actionPromptText]. A row that already holds that
   * text (the user typed it) is left as it is, cursor and all.
   */
  fun updateAction(index: Int, actionPromptText: String) {
    val action = actionValueList[index]
    actionValueList[index] = action.copyWithEditText {
      if (actionPromptText != originalText.toString()) replace(0, length, actionPromptText)
    }
  }

  /** Moves the action at [prevIndex] to [newIndex]. */
  fun moveAction(prevIndex: Int, newIndex: Int) {
    // newIndex refers to the list after the removal. For example, moving 0 to 2 in [a, b, c] gives
    // [b, c] and then [b, c, a].
    actionValueList.add(newIndex, actionValueList.removeAt(prevIndex))
    // Reset the test results whenever the prompt is changed.
    resetTestResults()
  }

  /**
   * Merges the action at [index] with the next action prompt in the list.
   *
   * [index] and [currentActionPromptText] form a sanity check that [index] point to the action the
   * user thinks it does.
   */
  fun mergeActionWithNext(index: Int, currentActionPromptText: String) {
    val nextIndex = index + 1
    val currentAction = actionValueList[index]
    val nextAction = actionValueList[nextIndex]
    // The cursor goes to the join point. Merging "ab" with "cd" leaves the cursor at 2.
    val selectionIndex = currentAction.textState.text.length
    actionValueList[index] = currentAction.copyWithEditText {
      assert(originalText.toString() == currentActionPromptText)
      append(nextAction.textState.text)
      selection = TextRange(selectionIndex)
    }
    // The next prompt is removed only after the merge, so it can be read while building the merged
    // text.
    actionValueList.removeAt(nextIndex)
    // Reset the test results whenever the prompt is changed.
    resetTestResults()
  }

  /** Merges the action at [index] with the previous action prompt text. */
  fun mergeActionDataWithPrevious(index: Int, currentActionPromptText: String) {
    val prevIndex = index - 1
    val previousAction = actionValueList[prevIndex]
    // The cursor lands where the appended text begins in the previous prompt.
    val selectionIndex = previousAction.textState.text.length
    actionValueList[prevIndex] =
      previousAction.copyWithEditText {
        append(currentActionPromptText)
        selection = TextRange(selectionIndex)
      }
    assert(actionValueList[index].textState.text.toString() == currentActionPromptText)
    // Removal comes after the previous prompt is replaced, so [index] still points at the merged
    // prompt until now.
    actionValueList.removeAt(index)
    // Reset the test results whenever the prompt is changed.
    resetTestResults()
  }

  fun splitAction(
    itemIndex: Int,
    textBefore: String,
    textAfter: String,
  ) {
    val currentActionPrompt = actionValueList[itemIndex]
    actionValueList[itemIndex] =
      currentActionPrompt.copyWithEditText {
        // Assert that the text up to the split point is unmodified.
        assert(originalText.toString().startsWith(textBefore))
        // Delete the remaining text.
        delete(textBefore.length, length)
      }
    val nextIndex = itemIndex + 1
    actionValueList.add(nextIndex, JourneyActionPrompt(textAfter))

    // Reset the test results whenever the prompt is changed.
    resetTestResults()
  }

  /** Removes the prompt at the given [index]. */
  fun removeAction(index: Int) {
    actionValueList.removeAt(index)
    // Reset the test results whenever the prompt is changed.
    resetTestResults()
  }

  /**
   * Order matters. refreshData can itself reset the results when the prompts changed, and each
   * reset sets shouldIgnoreTestData to true. Clearing the flag last lets this run's callbacks
   * through.
   */
  private suspend fun handleRunStartedCommon() {
    // Reload the journey from the file to reflect the persisted state on screen.
    refreshData()
    // Clear any results from the previous (agent) run.
    resetTestResults()
    // Start listening to run progression callbacks.
    shouldIgnoreTestData = false
  }

  private fun handleRunFinishedCommon() {
    // Only LOADING and SCHEDULED become CANCELLED. Results that were already final keep their
    // status.
    markUnfinishedTestsAsCancelled()
  }

  /**
   * Sets the [isRunning] flag to true and resets the UI by [refreshing the data][refreshData].
   *
   * Note: call this method only for instrumentation tests, use [onAgentRunStarted] for agentic
   * tests.
   */
  suspend fun onRunStarted() {
    // The flag must be set after the common step, because the resetTestResults call inside it sets
    // isRunning back to false.
    handleRunStartedCommon()
    isRunning.value = true
  }

  /**
   * Resets the [isRunning] flag and marks any pending tests as canceled.
   *
   * Note: call this method only for instrumentation tests, use [onAgentRunFinished] for agentic
   * tests.
   */
  fun onRunFinished() {
    // The flag is cleared before pending tests are cancelled. Any later callbacks for this run are
    // then dropped by the isAnyRunInProgress check.
    isRunning.value = false
    handleRunFinishedCommon()
  }

  /**
   * Sets the [isAgentRunning] flag to true and resets the UI by [refreshing the data][refreshData].
   *
   * Note: call this method only for agentic tests, use [onRunStarted] for instrumentation tests.
   */
  suspend fun onAgentRunStarted() {
    handleRunStartedCommon()
    isAgentRunning.value = true
  }

  /**
   * Resets the [isAgentRunning] flag and marks any pending tests as canceled.
   *
   * Note: call this method only for agentic tests, use [onRunFinished] for instrumentation tests.
   */
  fun onAgentRunFinished() {
    isAgentRunning.value = false
    handleRunFinishedCommon()
  }

  /** Marks the test at [promptIndex] as scheduled if not currently ignoring test input. */
  fun onTestScheduled(promptIndex: Int) {
    // Callbacks that arrive after a reset, or while no run is in progress, are dropped.
    if (shouldIgnoreTestData || !isAnyRunInProgress.value) return
    setTestStatus(promptIndex, TestStatus.SCHEDULED)
  }

  /** Marks the test with the given prompt text as started if not currently ignoring test input. */
  fun onTestStarted(prompt: String) {
    val promptIndex =
      findIndexOfFirstAction(prompt, setOf(TestStatus.NONE, TestStatus.SCHEDULED)) ?: return
    onTestStarted(promptIndex)
  }

  /** Marks the test at [promptIndex] as started if not currently ignoring test input. */
  fun onTestStarted(promptIndex: Int) {
    if (shouldIgnoreTestData || !isAnyRunInProgress.value) return
    // Mark all prompts of the new run as SCHEDULED.
    if (promptIndex == 0) markAllTestsAsScheduled()
    setTestStatus(promptIndex, TestStatus.LOADING)
  }

  /**
   * Marks test execution as finished for the first matching prompt, if it is not currently ignoring
   * test input.
   *
   * Note: The test result is ignored if the corresponding prompt has already a result in which case
   * the current test result is associated with a later prompt.
   */
  fun onTestFinished(
    prompt: String,
    testStatus: TestStatus,
    artifacts: List<JourneyActionArtifacts>,
  ) {
    // LOADING is included so that prompts with the same text are matched in order. With two "tap"
    // prompts, once the first one has a final status, the next "tap" result goes to the second
    // prompt.
    val promptIndex =
      findIndexOfFirstAction(prompt, setOf(TestStatus.LOADING, TestStatus.NONE, TestStatus.SCHEDULED))
        ?: return
    onTestFinished(promptIndex, testStatus, artifacts)
  }

  /**
   * Marks test execution as finished for the prompt at [promptIndex], if it is not currently
   * ignoring test input.
   */
  fun onTestFinished(
    promptIndex: Int,
    testStatus: TestStatus,
    artifacts: List<JourneyActionArtifacts>,
  ) {
    if (shouldIgnoreTestData || !isAnyRunInProgress.value) return
    setTestStatus(promptIndex, testStatus)
    setArtifacts(promptIndex, artifacts)
  }

  private fun setArtifacts(promptIndex: Int, artifacts: List<JourneyActionArtifacts>) {
    // Artifacts are stored only for indices that already have a result entry.
    val result = testResults.value[promptIndex] ?: return
    testResults.value =
      testResults.value.toMutableMap().apply { put(promptIndex, result.copy(artifacts = artifacts)) }
  }

  fun onPromptSelected(promptIndex: Int?) {
    selectedPromptIndex.value = promptIndex
  }

  /** Call this method when a prompt [TextField] gains or loses focus to keep [focussedPromptIndex] updated. */
  fun onPromptFocusChanged(index: Int?, hasFocus: Boolean) {
    // Use null to represent a time when the user is not focused on any prompt.
    focussedPromptIndex.value = if (hasFocus && index != null) index else null
  }

  /** Reset all previous test results and stop accepting test data updates for the current run. */
  fun resetTestResults() {
    // Ignore test data updates until the next run starts.
    shouldIgnoreTestData = true
    isRunning.value = false
    isAgentRunning.value = false
    // Creates one NONE entry per current list position, so the result keys match the prompt
    // indices at the time of the reset.
    testResults.value = (actionValueList.indices.associateWith { TestResult(TestStatus.NONE, emptyList()) })
  }

  /**
   * Returns the first index of a prompt that matches [rawActionPrompt] and whose result status is
   * included in [anyOfStatus].
   */
  fun findIndexOfFirstAction(rawActionPrompt: String, anyOfStatus: Set<TestStatus>): Int? {
    actionValueList.forEachIndexed { promptIndex, promptData ->
      if (promptData.textSnapshot != rawActionPrompt) {
        return@forEachIndexed
      }
      // Prompts without a result entry are skipped, the same as a status outside anyOfStatus.
      val testStatus = testResults.value[promptIndex]?.testStatus ?: return@forEachIndexed
      if (!anyOfStatus.contains(testStatus)) return@forEachIndexed
      return promptIndex
    }
    return null
  }

  fun setIsProjectIndexing(isProjectIndexing: Boolean) {
    this.isProjectIndexing.value = isProjectIndexing
  }

  private fun setTestStatus(promptIndex: Int, testStatus: TestStatus) {
    // An index with no result entry is left untouched rather than given a new entry.
    val result = testResults.value[promptIndex] ?: return
    testResults.value =
      testResults.value.toMutableMap().apply { put(promptIndex, result.copy(testStatus = testStatus)) }
  }

  private fun markAllTestsAsScheduled() {
    // Only set data updates for tests that are currently in the ViewModel.
    testResults.value =
      testResults.value.mapValues { entry -> entry.value.copy(testStatus = TestStatus.SCHEDULED) }
  }

  private fun markUnfinishedTestsAsCancelled() {
    // Finish any tests that are still pending.
    testResults.value =
      testResults.value.mapValues { entry ->
        if (setOf(TestStatus.LOADING, TestStatus.SCHEDULED).contains(entry.value.testStatus)) {
          entry.value.copy(testStatus = TestStatus.CANCELLED)
        } else entry.value
      }
  }

  /** Returns the index of the prompt backed by [actionPrompt], or -1 if there is none. */
  fun findPromptIndex(actionPrompt: TextFieldState): Int =
    actionValueList.indexOfFirst { it.textState === actionPrompt }

  /** Hides the help banner. */
  fun dismissHelpBanner() {
    showHelpBanner.value = false
    // Stored in the application-wide properties, so the banner stays hidden for other editors as
    // well.
    applicationWidePropertiesComponent.setValue(SHOW_HELP_BANNER_KEY, "false")
  }

  /** Sets the text of [textState] to [newText] and places the cursor at the end, if they differ. */
  private fun setTextIfChanged(textState: TextFieldState, newText: String) {
    // Skipping equal text keeps the user's cursor and avoids a state write.
    if (newText != textState.text) {
      textState.setTextAndPlaceCursorAtEnd(newText)
    }
  }

  companion object {
    private const val SHOW_HELP_BANNER_KEY = "JourneysEditor.showHelpBanner"
  }
}
