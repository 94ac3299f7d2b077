// Stands in for the host IDE's JUnit run configuration with its coverage runner: compiles the project's Java files,
// runs the test class's tests (TestRunnerMain) in a new JVM, reports each test on the test-status topic and, under the
// Coverage executor, the lines each class ran (LineHitRecorder, over the debugger interface) to the CoverageDataManager.
package standin.coverage

import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.openapi.project.Project
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.tools.ToolProvider
import kotlin.concurrent.thread
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.pathString

class JavaTestRunConfiguration(private val project: Project, private val testClassName: String) : RunConfiguration {
  override val name: String = testClassName.substringAfterLast('.')

  /**
   * Each start compiles every .java file under the project base path with the JDK's javac into a
   * new temporary directory, instead of using the IDE's build, and throws IllegalStateException
   * when javac reports an error.
   */
  override fun start(environment: ExecutionEnvironment): ProcessHandler {
    val out = Files.createTempDirectory("standin-test-classes")
    val classPath = System.getProperty("java.class.path")
    val sources = Files.walk(Path.of(project.basePath!!)).use { s -> s.filter { it.isRegularFile() && it.extension == "java" }.map { it.pathString }.toList() }
    val errors = ByteArrayOutputStream()
    val compiled = ToolProvider.getSystemJavaCompiler().run(null, errors, errors, "-g", "-d", out.pathString, "-cp", classPath, *sources.toTypedArray())
    check(compiled == 0) { "Compilation of the project's Java files failed:\n$errors" }
    val classes = Files.walk(out).use { s -> s.filter { it.extension == "class" }.map { out.relativize(it).invariantSeparatorsPathString.removeSuffix(".class").replace('/', '.') }.toList() }.toSet()
    val java = Path.of(System.getProperty("java.home"), "bin", "java").pathString
    val covered = environment.executor.id == "Coverage"
    val command =
      listOfNotNull(java, if (covered) "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:0" else null, "-cp", out.pathString + File.pathSeparator + classPath, TestRunnerMain::class.java.name, testClassName)
    return TestProcessHandler(ProcessBuilder(command).start(), if (covered) classes else null)
  }

  private inner class TestProcessHandler(private val process: Process, private val coveredClasses: Set<String>?) : ProcessHandler() {
    private var recorder: LineHitRecorder? = null

    override fun startNotify() {
      notifyStarted()
      val err = pump(process.errorStream, ProcessOutputTypes.STDERR)
      val out =
        thread(isDaemon = true, name = "test output") {
          process.inputStream.bufferedReader().forEachLine { line ->
            val status = project.messageBus.syncPublisher(SMTRunnerEventsListener.TEST_STATUS)
            // Only finished and failed tests are published here; no started or suite events are
            // sent, unlike the IDE's test runner.
            when {
              line.startsWith(TestRunnerMain.PASSED) -> status.onTestFinished(SMTestProxy(line.removePrefix(TestRunnerMain.PASSED), true))
              line.startsWith(TestRunnerMain.FAILED) -> line.removePrefix(TestRunnerMain.FAILED).split(": ", limit = 2).let { status.onTestFailed(SMTestProxy(it[0], false, it.getOrNull(1))) }
              line.startsWith("Listening for transport dt_socket at address: ") && coveredClasses != null ->
                recorder = LineHitRecorder(line.substringAfterLast(' ').trim().toInt(), coveredClasses).also { it.start() }
              else -> notifyText(line + "\n", ProcessOutputTypes.STDOUT)
            }
          }
        }
      thread(isDaemon = true, name = "test process waiter") {
        val code = process.waitFor()
        out.join(5000)
        err.join(1000)
        val data = recorder?.awaitData()
        notifyTerminated(code)
        if (data != null) CoverageDataManager.getInstance(project).coverageDataCalculated(CoverageSuitesBundle(this@JavaTestRunConfiguration, data))
      }
    }

    override fun destroyProcess() {
      process.destroy()
    }
  }
}
