package com.google.studiobot.agentsdk.config

import com.google.studiobot.datamodel.config.ConfigScope
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

/**
 * Where files of one kind are: in each of [searchSubDirs] of the roots of [scopes], either the file
 * [fileName] itself or, with [inChildFolders], [fileName] in each folder there.
 */
data class ConfigSearchRule(
  val fileName: String,
  val searchSubDirs: List<String>,
  val scopes: Set<ConfigScope>,
  val inChildFolders: Boolean = false,
)

/** A file found by a rule: the search subfolder it was found in and the scope of its root. */
data class LocatedConfigFile(val file: Path, val subDir: String, val scope: ConfigScope)

/** Finds the configuration files of type [T] that [rules] describe. */
class ConfigLocator<T>(private val rules: List<ConfigSearchRule>) {
  /** The files in the roots of [environment], only of scope [where] if given, in rule order. */
  fun locateFiles(environment: ConfigProjectEnvironment, where: ConfigScope?): List<LocatedConfigFile> =
    rules.flatMap { rule ->
      rule.scopes
        .filter { where == null || it == where }
        .flatMap { scope ->
          val root = environment.roots[scope] ?: return@flatMap emptyList()
          rule.searchSubDirs.flatMap { subDir ->
            val dir = root.resolve(subDir)
            when {
              !dir.isDirectory() -> emptyList()
              rule.inChildFolders ->
                dir.listDirectoryEntries().sorted().filter { it.isDirectory() }.map { it.resolve(rule.fileName) }.filter { it.isRegularFile() }
              else -> listOf(dir.resolve(rule.fileName)).filter { Files.isRegularFile(it) }
            }.map { LocatedConfigFile(it, subDir, scope) }
          }
        }
    }
}
