package testsupport

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import standin.ide.StandInIde
import java.nio.file.Files
import java.nio.file.Path

/**
 * Boots the stand-in IDE for tests: unit-test mode, a config folder of its own, and temp projects.
 */
object TestIde {
  init {
    System.setProperty("idea.is.unit.test", "true")
    // Servers the plug-in would reach are on this machine; a test that needs one starts the stand-in server.
    if (System.getProperty("studio.ml.aicode.url") == null) System.setProperty("studio.ml.aicode.url", "http://127.0.0.1:1")
    if (System.getProperty("aiplugin.serviceusage.url") == null) System.setProperty("aiplugin.serviceusage.url", "http://127.0.0.1:1")
    if (System.getProperty("standin.config.dir") == null) {
      System.setProperty("standin.config.dir", Files.createTempDirectory("standin-test-config").toString())
    }
  }

  fun application(): Application = StandInIde.application()

  /** A new temp folder with the given files (relative path to text). */
  fun projectDir(files: Map<String, String> = emptyMap()): Path {
    val dir = Files.createTempDirectory("standin-test-project")
    for ((path, text) in files) {
      val file = dir.resolve(path)
      Files.createDirectories(file.parent)
      Files.writeString(file, text)
    }
    return dir
  }

  /** Opens a temp project with the given files, runs [block] on it, and closes it. */
  fun <T> withProject(files: Map<String, String> = emptyMap(), block: (Project) -> T): T {
    application()
    val project = StandInIde.openProject(projectDir(files))
    try {
      return block(project)
    } finally {
      StandInIde.closeProject(project)
    }
  }

  /** Closes everything, writing state; the next call boots a new application on the same config folder. */
  fun restart(): Application {
    StandInIde.shutdown()
    return application()
  }
}
