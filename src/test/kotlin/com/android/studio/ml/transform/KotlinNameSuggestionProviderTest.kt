/*
 * Checks the name suggestions that the registered providers offer for a rename in a Kotlin file.
 * Under a read action, the test parses src/Main.kt and asks NameSuggestionProvider.suggestNames
 * for the local declaration maxUserRetries. It then asks again for an element that is not a
 * declaration. The suggestions are collected into an ordered set, so the assertions check both the
 * names and their order.
 */
package com.android.studio.ml.transform

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.guessProjectDir
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PlainPsiFile
import com.intellij.refactoring.rename.NameSuggestionProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import testsupport.TestIde

class KotlinNameSuggestionProviderTest {
  private val code =
    """
    fun send(retryCount: Int) {}

    fun main() {
        val maxUserRetries = 3
        send(maxUserRetries)
    }
    """.trimIndent()

  @Test
  fun `a rename of a Kotlin declaration offers the words of its name`() {
    TestIde.withProject(mapOf("src/Main.kt" to code)) { project ->
      runReadAction {
        val file = project.guessProjectDir()!!.findFileByRelativePath("src/Main.kt")!!
        // The cast fails unless the Kotlin file parses to a PlainPsiFile, whose declarations list
        // is used next.
        val psi = PsiManager.getInstance(project).findFile(file) as PlainPsiFile
        val local = psi.declarations.single { it.name == "maxUserRetries" }
        val names = linkedSetOf<String>()
        // suggestNames adds names to the set it is given and returns info whose names must match
        // that set.
        val info = NameSuggestionProvider.suggestNames(local, null, names)

        // (The stand-in's plain parse makes no call PSI, so the parameter a local is passed to adds no name here.)
        assertEquals(listOf("maxUserRetries", "userRetries", "retries"), names.toList())
        assertEquals(names.toList(), info!!.names.toList())

        // Not a declaration: nothing offered.
        val call = psi.findElementAt(code.indexOf("send(maxUserRetries)"))!!
        val none = linkedSetOf<String>()
        // For a non-declaration no info is returned and the set stays empty.
        assertNull(NameSuggestionProvider.suggestNames(call, null, none))
        assertEquals(emptySet<String>(), none)
      }
    }
  }
}
