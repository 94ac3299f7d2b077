/*
 * Checks symbol lookup over Kotlin and Java sources. `LinkSymbolProvider` resolves a short class
 * name to its PSI declaration, and `navigateToPath` opens a symbol link's file with the caret at
 * the member. `JvmLanguageSymbolProvider` matches short names only against top-level declarations,
 * needs a class-qualified name for members, and finds a file written after the project was opened.
 */
package com.android.studio.ml.bot.psi

import com.google.studiobot.agentsdk.symbol.LinkSymbolProvider
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.guessProjectDir
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import javax.swing.SwingUtilities
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

class JvmLanguageSymbolProviderTest {
  /**
   * The first occurrence of "Greeter" in this text is the class name, which the offset check below
   * relies on.
   */
  private val kotlin = "package app\n\nclass Greeter {\n  fun greet() = \"hi\"\n}\n"
  private val java = "package app;\n\npublic class Util {\n  public static int twice(int x) {\n    return 2 * x;\n  }\n}\n"

  @Test
  fun `a symbol link in an answer resolves to its declaration and opens the file at it`() {
    TestIde.withProject(mapOf("src/app/Greeter.kt" to kotlin, "src/app/Util.java" to java)) { project ->
      val greeter = runReadAction { LinkSymbolProvider.getSymbols(project, "Greeter") }.single()
      assertTrue(greeter is KtClass)
      assertEquals(kotlin.indexOf("Greeter"), greeter.textOffset)

      // The link names the class `app.Util`, then the member `twice` after the `#`.
      assertTrue(navigateToPath(project, "file://symbol://app.Util#twice()"))
      // Navigation opens the editor asynchronously, so the test polls the selected editor on the
      // EDT every 50 ms for up to 30 seconds.
      val deadline = System.currentTimeMillis() + 30_000
      var opened: Pair<String, Int>? = null
      while (opened == null && System.currentTimeMillis() < deadline) {
        SwingUtilities.invokeAndWait {
          val editor = FileEditorManager.getInstance(project).selectedTextEditor
          if (editor != null) opened = editor.virtualFile!!.name to editor.caretModel.offset
        }
        if (opened == null) Thread.sleep(50)
      }
      // The editor must show Util.java with the caret at the first occurrence of "twice", which is
      // the method name.
      assertEquals("Util.java" to java.indexOf("twice"), opened)
    }
  }

  @Test
  fun `short names find top-level declarations only, members need their class, and a later declaration is found`() {
    TestIde.withProject(mapOf("src/app/Greeter.kt" to kotlin, "src/app/Util.java" to java)) { project ->
      val provider = JvmLanguageSymbolProvider()
      // `greet` is a member, so its short name alone finds nothing; qualified with its class it
      // resolves to the function.
      assertEquals(emptyList<Any>(), provider.getSymbols(project, "greet", false))
      assertEquals(listOf("greet"), provider.getSymbols(project, "Greeter.greet", false).map { (it as KtNamedFunction).name })
      // The keyword `class` occurs in the text but names no declaration, so it finds nothing.
      assertEquals(emptyList<Any>(), provider.getSymbols(project, "class", false))
      runBlocking {
        assertFalse(provider.symbolExists(project, "Helper", false))
        // The file is written straight to disk after the project is open; the lookup that follows
        // must still find `Helper`.
        Files.writeString(Path.of(project.guessProjectDir()!!.path, "src/app/Helper.kt"), "package app\n\nobject Helper\n")
        assertTrue(provider.symbolExists(project, "Helper", false))
      }
    }
  }
}
