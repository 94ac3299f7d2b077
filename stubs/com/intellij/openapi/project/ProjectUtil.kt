// Stand-in for the IntelliJ Platform's project utilities (com.intellij.openapi.project.ProjectUtil, guessProjectDir).
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project?): VirtualFile? = project?.guessProjectDir()

  /** A folder for the project's own data under the system folder. */
  @JvmStatic fun getProjectDataPath(project: Project, dataDirName: String): Path =
    standin.ide.StandInIde.configDir.resolve("projects").resolve(project.locationHash).resolve(dataDirName)
}

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
