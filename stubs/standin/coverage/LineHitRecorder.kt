// Stands in for the coverage agent of the host IDE: attaches to a JVM waiting on its debugger port, puts a breakpoint on
// every line of the given classes as they load and records which lines ran (each breakpoint is dropped on its first hit).
package standin.coverage

import com.intellij.rt.coverage.data.ClassData
import com.intellij.rt.coverage.data.LineData
import com.intellij.rt.coverage.data.ProjectData
import com.sun.jdi.Bootstrap
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import com.sun.jdi.event.VMDisconnectEvent
import com.sun.jdi.request.EventRequest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class LineHitRecorder(private val port: Int, private val classes: Set<String>) {
  private val lines = mutableMapOf<String, MutableMap<Int, LineData>>()
  private val result = CompletableFuture<ProjectData>()

  fun start() {
    thread(isDaemon = true, name = "line hit recorder") {
      try {
        record()
      } finally {
        result.complete(ProjectData(lines.mapValues { (name, byLine) -> ClassData(name, arrayOfNulls<Any>((byLine.keys.maxOrNull() ?: 0) + 1).also { a -> byLine.forEach { (n, d) -> a[n] = d } }) }))
      }
    }
  }

  fun awaitData(): ProjectData? = runCatching { result.get(30, TimeUnit.SECONDS) }.getOrNull()

  private fun record() {
    val connector = Bootstrap.virtualMachineManager().attachingConnectors().first { it.transport().name() == "dt_socket" }
    val arguments = connector.defaultArguments().also { it["hostname"]!!.setValue("127.0.0.1"); it["port"]!!.setValue(port.toString()) }
    val vm = connector.attach(arguments)
    val requests = vm.eventRequestManager()
    requests.createClassPrepareRequest().apply { setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD); enable() }
    vm.resume()
    while (true) {
      val events = vm.eventQueue().remove()
      for (event in events) {
        when (event) {
          is ClassPrepareEvent -> {
            val type = event.referenceType()
            if (type.name() in classes) {
              val byLine = lines.getOrPut(type.name()) { mutableMapOf() }
              for (location in runCatching { type.allLineLocations() }.getOrDefault(emptyList())) {
                byLine.getOrPut(location.lineNumber()) { LineData(location.lineNumber()) }
                requests.createBreakpointRequest(location).apply { setSuspendPolicy(EventRequest.SUSPEND_NONE); enable() }
              }
            }
          }
          is BreakpointEvent -> {
            val location = event.location()
            lines[location.declaringType().name()]?.get(location.lineNumber())?.let { it.hits++ }
            // Disabling the request after its first hit caps every line's hits at 1, so this
            // reports only whether a line ran, unlike the IDE's coverage agent, whose line data
            // counts each run.
            event.request().disable()
          }
          is VMDisconnectEvent -> return
        }
      }
      events.resume()
    }
  }
}
