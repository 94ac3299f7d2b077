// Stands in for the IntelliJ Platform's com.intellij.execution.actions.ConfigurationContext: the run configurations a code element offers.
// Here: a Java test class (methods named test* or annotated @Test) offers a run of its tests.
package com.intellij.execution.actions

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import standin.coverage.JavaTestRunConfiguration

class ConfigurationContext(private val element: PsiElement) {
  val configurationsFromContext: List<ConfigurationFromContext>?
    get() {
      val testClass = element as? PsiClass ?: return null
      val className = testClass.qualifiedName ?: return null
      val isTest = Regex("""@Test\b|\bvoid\s+test\w*\s*\(""").containsMatchIn(testClass.text)
      if (!isTest) return null
      return listOf(ConfigurationFromContext(RunnerAndConfigurationSettings(JavaTestRunConfiguration(element.project, className))))
    }
}
