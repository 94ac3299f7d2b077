// Stands in for the host IDE's test runner process: runs the public no-argument methods of a test class named test* or
// annotated @Test, each on a new instance, and prints one line per test.
package standin.coverage

import java.lang.reflect.InvocationTargetException
import kotlin.system.exitProcess

object TestRunnerMain {
  const val PASSED = "##test passed "
  const val FAILED = "##test failed "

  @JvmStatic
  fun main(args: Array<String>) {
    val testClass = Class.forName(args[0])
    var failures = 0
    for (method in testClass.methods.sortedBy { it.name }) {
      if (method.parameterCount != 0 || !(method.name.startsWith("test") || method.annotations.any { it.annotationClass.java.simpleName == "Test" })) continue
      try {
        method.invoke(testClass.getDeclaredConstructor().newInstance())
        println(PASSED + method.name)
      } catch (e: InvocationTargetException) {
        failures++
        println(FAILED + method.name + ": " + e.targetException)
      }
    }
    System.out.flush()
    exitProcess(if (failures == 0) 0 else 1)
  }
}
