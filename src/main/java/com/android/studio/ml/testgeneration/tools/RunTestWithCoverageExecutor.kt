/*
 * Runs one test file under the IDE's coverage executor and reports line coverage of one production
 * source file as a JSON string. The suspending entry point resolves both files, picks a run
 * configuration for the test file, and launches it on the EDT. It then waits on two deferreds that
 * are filled from listener callbacks: the test process's exit code and the coverage result.
 * Failures at any stage go through one helper that fails the result and releases the exit-code
 * wait. All listeners hang off one disposable, which is disposed on every exit path once the
 * launch has started.
 */
package com.android.studio.ml.testgeneration.tools

import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageSuiteListener
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutorRegistry
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.rt.coverage.data.ClassData
import com.intellij.rt.coverage.data.LineData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds

/**
 * Each instance serves one run: its deferreds can be completed only once, so a second call to
 * execute would return the first outcome immediately.
 */
@Suppress("UnstableApiUsage")
class RunTestWithCoverageExecutor(
    private val project: Project,
    private val testTarget: String,
    private val targetSourceFile: String,
) {
    private val log = Logger.getInstance(RunTestWithCoverageExecutor::class.java)

    /**
     * Completed either with the serialized result or exceptionally with an error message. Only the
     * first completion counts, so later errors or results are ignored.
     */
    internal val coverageResultDeferred = CompletableDeferred<String>()
    /**
     * Holds the real exit code, or -1 when an error ended the run early.
     */
    private val testProcessExitCodeDeferred = CompletableDeferred<Int>()

    /**
     * Returns the result JSON or throws. Missing files or a missing configuration throw before
     * anything is launched. A 120 s limit covers the test run, and a further 10 s covers coverage
     * data after the process exits.
     */
    suspend fun execute(): String {
        val testVirtualFile = findVirtualFile(testTarget)
            ?: run {
                val projectDirPath = ProjectUtil.guessProjectDir(project)?.path ?: "unknown"
                throw IllegalArgumentException(
                    "Test file not found: '$testTarget'.\n" +
                            "Searched as absolute path and relative to project directory: '$projectDirPath'.",
                )
            }

        // Resolved before launching, so a bad source path fails fast rather than after a full test
        // run.
        val sourceVirtualFile = findVirtualFile(targetSourceFile)
            ?: run {
                val projectDirPath = ProjectUtil.guessProjectDir(project)?.path ?: "unknown"
                throw IllegalArgumentException(
                    "Production source file not found: '$targetSourceFile'.\n" +
                            "Searched as absolute path and relative to project directory: '$projectDirPath'.",
                )
            }

        val configuration = getRunnerConfiguration(testVirtualFile)
            ?: throw IllegalArgumentException("No runnable tests found in '$testTarget'. Ensure the file contains tests.")

        // StringBuffer is synchronized, which matters because process output arrives on threads
        // other than the caller's.
        val outputBuilder = StringBuffer()
        val processHandlerRef = AtomicReference<ProcessHandler?>()

        // A child of the project, so it is also disposed if the project closes mid-run.
        val parentDisposable = Disposer.newDisposable(project, "CoverageToolDisposable")
        val handlerScope =
            CoroutineScope(SupervisorJob() + Dispatchers.Default)

        // The launch runs on the EDT. It catches its own exceptions and turns them into
        // completeWithError, so nothing thrown here skips the waits below.
        withContext(Dispatchers.EDT) {
            executeTestWithCoverage(
                configuration = configuration,
                sourceVirtualFile = sourceVirtualFile,
                outputBuilder = outputBuilder,
                processHandlerRef = processHandlerRef,
                parentDisposable = parentDisposable,
                handlerScope = handlerScope,
            )
        }

        try {
            // If completeWithError has already run, this returns -1 at once instead of waiting.
            val exitCode = withTimeoutOrNull(120.seconds) {
                testProcessExitCodeDeferred.await()
            }
                ?: throw IllegalStateException("Tool execution timed out waiting for test completion.")

            val coverageResult = withTimeoutOrNull(10.seconds) {
                // Rethrows the stored IllegalStateException when the deferred failed.
                // withTimeoutOrNull only swallows its own timeout, so error messages reach the
                // caller unchanged.
                coverageResultDeferred.await()
            }

            if (coverageResult == null) {
                // Example: an exit code of 1 with no coverage produces "Process finished (test
                // process exited with code 1) but coverage data was not received."
                val exitCodeMsg = if (exitCode != 0) " (test process exited with code $exitCode)" else ""
                throw IllegalStateException(
                    "Process finished$exitCodeMsg but coverage data was not received." +
                            " Ensure the tests executed successfully and coverage agent is configured.",
                )
            }

            return coverageResult

        } finally {
            // Cleanup runs on success, error and timeout alike. It stops pending coverage work,
            // unsubscribes every listener, and kills a process that is still running, for example
            // after the 120 s timeout.
            handlerScope.cancel()
            Disposer.dispose(parentDisposable)

            processHandlerRef.get()?.let { handler ->
                if (!handler.isProcessTerminated) handler.destroyProcess()
            }
        }
    }

    /**
     * Tries the path as absolute first, then relative to the guessed project directory. Returns
     * null if neither exists or no project directory can be guessed.
     */
    private fun findVirtualFile(path: String): VirtualFile? {
        val systemIndependentPath = FileUtil.toSystemIndependentName(path)
        return LocalFileSystem.getInstance().findFileByPath(systemIndependentPath)
            ?: ProjectUtil.guessProjectDir(project)?.findFileByRelativePath(systemIndependentPath)
    }

    private fun getRunnerConfiguration(virtualFile: VirtualFile): RunnerAndConfigurationSettings? {
        // PSI access requires a read action.
        return ApplicationManager.getApplication().runReadAction(Computable {
            // Files whose PSI is not a PsiClassOwner yield null, which execute reports as "No
            // runnable tests".
            val psiFile = PsiManager.getInstance(project).findFile(virtualFile) as? PsiClassOwner
                ?: return@Computable null
            // Uses the first declared class as the context, or the whole file when it declares
            // none.
            val elementToCheck: PsiElement = psiFile.classes.firstOrNull() ?: psiFile
            val context = ConfigurationContext(elementToCheck)
            // Takes only the first configuration the context offers. The two flags keep the run
            // from opening or focusing the tool window.
            context.configurationsFromContext?.firstOrNull()?.configurationSettings?.also {
                it.isActivateToolWindowBeforeRun = false
                it.isFocusToolWindowBeforeRun = false
            }
        })
    }

    /**
     * Wires up every listener before calling executeConfiguration, so no event from the launched
     * run can be missed.
     */
    private fun executeTestWithCoverage(
        configuration: RunnerAndConfigurationSettings,
        sourceVirtualFile: VirtualFile,
        outputBuilder: StringBuffer,
        processHandlerRef: AtomicReference<ProcessHandler?>,
        parentDisposable: Disposable,
        handlerScope: CoroutineScope,
    ) {
        try {
            val coverageExecutor =
                ExecutorRegistry.getInstance().getExecutorById("Coverage")
                    ?: throw IllegalStateException("Coverage executor not found in IDE registry")

            val env = ExecutionEnvironmentBuilder.create(coverageExecutor, configuration).build()
            // The id is assigned here, before the listener captures it, so the launch keeps it.
            env.assignNewExecutionId()
            // Shared by the status listener, the process listener and the coverage listener.
            val testSummaryRef = AtomicReference<TestSummary?>(null)
            val runConfiguration = configuration.configuration

            // The connection is bound to parentDisposable and is dropped by execute's finally
            // block.
            project.messageBus.connect(parentDisposable).apply {
                subscribe(
                    ExecutionManager.EXECUTION_TOPIC,
                    TestExecutionListener(env.executionId),
                )
                subscribe(
                    SMTRunnerEventsListener.TEST_STATUS,
                    TestStatusListener(processHandlerRef, testSummaryRef),
                )
            }

            // Registered with parentDisposable, so the suite listener is removed along with the
            // bus connection.
            CoverageDataManager.getInstance(project).addSuiteListener(
                createCoverageListener(
                    sourceVirtualFile = sourceVirtualFile,
                    testSummaryRef = testSummaryRef,
                    expectedRunConfiguration = runConfiguration,
                    handlerScope = handlerScope,
                ),
                parentDisposable,
            )

            setupExecutionEnvironmentCallback(
                env,
                processHandlerRef,
                outputBuilder,
                testSummaryRef,
            )

            ProgramRunnerUtil.executeConfiguration(env, false, false)

        } catch (e: Exception) {
            // Covers any launch failure, including the lookup of the "Coverage" executor.
            completeWithError("Error launching test for '$testTarget': ${e.message ?: "Unknown error"}")
        }
    }

    private fun setupExecutionEnvironmentCallback(
        env: ExecutionEnvironment,
        processHandlerRef: AtomicReference<ProcessHandler?>,
        outputBuilder: StringBuffer,
        testSummaryRef: AtomicReference<TestSummary?>,
    ) {
        // The callback receives the run descriptor once the run starts. A descriptor without a
        // process handler is treated as an error, because without one no exit code would ever
        // arrive.
        env.setCallback { descriptor ->
            val processHandler = descriptor.processHandler
            if (processHandler != null) {
                // Stored so that execute's finally block can destroy the process.
                processHandlerRef.set(processHandler)
                processHandler.addProcessListener(
                    TestProcessListener(
                        outputBuilder,
                        testSummaryRef,
                    ),
                )
            } else {
                completeWithError("Process started but no handler found for '$testTarget'.")
            }
        }
    }

    private inner class TestExecutionListener(val executionId: Long) : ExecutionListener {
        override fun processNotStarted(executorId: String, e: ExecutionEnvironment) {
            // Other runs that fail to start share this topic and are ignored.
            if (e.executionId == executionId) {
                completeWithError("Test process failed to start for '$testTarget'.")
            }
        }
    }

    private inner class TestProcessListener(
        val outputBuilder: StringBuffer,
        val testSummaryRef: AtomicReference<TestSummary?>,
    ) : ProcessListener {
        override fun startNotified(event: ProcessEvent) = Unit

        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            // Text from every output type is appended, and the combined text is included in the
            // error for an abnormal exit.
            outputBuilder.append(event.text)
        }

        override fun processTerminated(event: ProcessEvent) {
            // When no summary was recorded, a default one is stored, so later readers of
            // testSummaryRef always find a value.
            val summary = testSummaryRef.get() ?: TestSummary("No test results found.", 0, 0).also {
                testSummaryRef.set(it)
            }

            // A non-zero exit is an error only if no test passed or failed. Exit code 1 with three
            // failed tests still goes on to coverage.
            if (event.exitCode != 0 && summary.successCount == 0 && summary.failureCount == 0) {
                completeWithError("Test process exited abnormally with code ${event.exitCode}. Output:\n$outputBuilder")
            }
            // Ignored if completeWithError already set -1.
            testProcessExitCodeDeferred.complete(event.exitCode)
        }

        override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) = Unit
    }

    /**
     * The listener receives this executor along with the expected configuration, the summary
     * reference and the scope.
     */
    private fun createCoverageListener(
        sourceVirtualFile: VirtualFile,
        testSummaryRef: AtomicReference<TestSummary?>,
        expectedRunConfiguration: RunConfiguration,
        handlerScope: CoroutineScope,
    ): CoverageSuiteListener {
        return CoverageListener(
            expectedRunConfiguration = expectedRunConfiguration,
            handlerScope = handlerScope,
            testSummaryRef = testSummaryRef,
            executor = this,
            sourceVirtualFile = sourceVirtualFile,
        )
    }

    /**
     * Builds the result from one coverage bundle. Every failure completes the result exceptionally
     * instead of throwing.
     */
    internal fun processCoverageBundle(
        bundle: CoverageSuitesBundle,
        sourceVirtualFile: VirtualFile,
        summary: TestSummary,
    ) {
        val allLines = mutableSetOf<Int>()
        val coveredLines = mutableSetOf<Int>()

        try {
            val projectData = bundle.coverageData
                ?: return completeWithError("Coverage calculation failed: getCoverageData returned null.")
            val classesMap = projectData.classes
                ?: return completeWithError("Coverage calculation failed: getClasses returned null.")

            val psiFileInternal = ApplicationManager.getApplication().runReadAction(Computable {
                val psiFile = PsiManager.getInstance(project).findFile(sourceVirtualFile)
                psiFile as? PsiClassOwner
            }) ?: return completeWithError("Could not parse PSI for source file '$targetSourceFile'.")

            val targetClassNames = ApplicationManager.getApplication().runReadAction(Computable {
                // mapNotNull drops classes that have no qualified name, such as local or anonymous
                // classes.
                psiFileInternal.classes.mapNotNull { it.qualifiedName }
            }).ifEmpty {
                return completeWithError("No classes or top-level functions found in '$targetSourceFile'.")
            }

            // Match the target classes and their nested/inner classes ("Outer$Inner").
            classesMap
                .filterKeys { className ->
                    val normalizedClassName = className.replace('/', '.')
                    // Keys use slashes, for example "com/x/Foo$Bar", which normalizes to
                    // "com.x.Foo$Bar". This matches target "com.x.Foo" through the "$" prefix,
                    // whereas "com.x.FooBar" does not match.
                    targetClassNames.any { classFqn ->
                        normalizedClassName == classFqn || normalizedClassName.startsWith("$classFqn$")
                    }
                }
                .values
                .forEach { classData ->
                    collectCoverageMetricsForClass(classData, allLines, coveredLines)
                }

        } catch (e: Exception) {
            log.warn("Error reading coverage data on '$targetSourceFile'", e)
            return completeWithError("Error reading coverage data on '$targetSourceFile': ${e.message ?: "Unknown error"}")
        }

        // Empty when the coverage data contains no matching class or only classes without line
        // data.
        if (allLines.isEmpty()) {
            return completeWithError(
                "Coverage calculation failed: no data found for '$targetSourceFile'.\n" +
                        "Ensure code was compiled and tests executed.",
            )
        }

        val total = allLines.size
        val covered = coveredLines.size
        // The difference is sorted so that missing lines are listed in ascending order.
        val missedLines = (allLines - coveredLines).sorted()
        // Integer division rounds down: 7 covered of 9 gives 700 / 9 = 77.
        val percentage = (covered * 100 / total).toInt()

        val resultObj = RunTestWithCoverageResult(
            testPath = testTarget,
            testOutput = summary.output,
            testSuccessCount = summary.successCount,
            testFailureCount = summary.failureCount,
            productionSourcePath = targetSourceFile,
            coveragePercentage = percentage,
            totalLines = total,
            coveredLines = covered,
            missingLines = missedLines,
        )

        coverageResultDeferred.complete(
            Json.encodeToString(RunTestWithCoverageResult.serializer(), resultObj),
        )
    }

    /**
     * Line numbers from every matched class go into shared sets. All classes come from the same
     * source file, so a line seen twice is counted once.
     */
    private fun collectCoverageMetricsForClass(
        classData: ClassData,
        allLines: MutableSet<Int>,
        coveredLines: MutableSet<Int>,
    ) {
        val lines = classData.lines ?: return

        // The array is indexed by source line number, so index 0 is skipped. Example: entries at 2
        // (hits 3) and 4 (hits 0) give all lines {2, 4} and covered lines {2}.
        for (lineNum in 1 until lines.size) {
            // Empty slots are lines with no executable code.
            val data = lines[lineNum] as? LineData ?: continue
            allLines.add(lineNum)
            if (data.hits > 0) coveredLines.add(lineNum)
        }
    }

    /**
     * Failing the result first means that when execute wakes on the -1 exit code, awaiting the
     * result rethrows this message instead of timing out.
     */
    private fun completeWithError(message: String) {
        coverageResultDeferred.completeExceptionally(IllegalStateException(message))
        testProcessExitCodeDeferred.complete(-1)
    }
}
