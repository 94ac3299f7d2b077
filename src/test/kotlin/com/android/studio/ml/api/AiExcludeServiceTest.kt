package com.android.studio.ml.api

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.AiExcludeService.ExclusionStatus
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The exclusion rules of the project's AI-exclude service, as plugin.xml registers it. */
class AiExcludeServiceTest {
  @Test
  fun `aiexclude patterns, negation, gitignore through the VCS, files outside the project, unsaved edits`() {
    val files =
      mapOf(
        ".aiexclude" to "secret/\n!secret/Public.kt\n",
        "secret/Keys.kt" to "val key = 1\n",
        "secret/Public.kt" to "val open = 1\n",
        "src/Main.kt" to "fun main() {}\n",
        ".gitignore" to "build/\n",
        "build/out.txt" to "out\n",
      )
    TestIde.withProject(files) { project ->
      val service = AiExcludeService.getInstance(project)
      assertTrue(service is AiExcludeServiceImpl)
      val base = Path.of(project.basePath!!)
      fun status(path: String) = service.getExclusionStatus(base.resolve(path))

      assertEquals(ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, status("secret/Keys.kt"))
      assertEquals(listOf(".aiexclude"), service.getBlockingFiles(base.resolve("secret/Keys.kt")).map { it.virtualFile.name })
      assertEquals(ExclusionStatus.ALLOWED, status("secret/Public.kt"))
      assertEquals(ExclusionStatus.ALLOWED, status("src/Main.kt"))
      // Not yet created files are judged by their folder's rules.
      assertEquals(ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, status("secret/New.kt"))
      assertEquals(ExclusionStatus.NOT_IN_PROJECT_OR_VCS, service.getExclusionStatus(Files.createTempFile("outside", ".kt")))

      // A .gitignore'd file is kept out only while the VCS ignores it.
      assertEquals(ExclusionStatus.ALLOWED, status("build/out.txt"))
      ProcessBuilder("git", "init", "-q").directory(base.toFile()).start().waitFor()
      LocalFileSystem.getInstance().refreshAndFindFileByPath(base.resolve("build/out.txt").toString())
      assertEquals(ExclusionStatus.EXCLUDED_BY_GITIGNORE, status("build/out.txt"))

      // An unsaved edit of the .aiexclude file counts at once.
      val rules = LocalFileSystem.getInstance().findFileByPath(base.resolve(".aiexclude").toString())!!
      val document = FileDocumentManager.getInstance().getDocument(rules)!!
      document.setText("src/\n")
      assertEquals(ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, status("src/Main.kt"))
      assertEquals(ExclusionStatus.ALLOWED, status("secret/Keys.kt"))
      // "**/" matches no folder too: secret/ right in the rules' folder is kept out.
      document.setText("**/secret/\n")
      assertEquals(ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, status("secret/Keys.kt"))
    }
  }
}
