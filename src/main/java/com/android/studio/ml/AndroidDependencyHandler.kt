package com.android.studio.ml

import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.Token
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module

/**
 * Adds chat-proposed dependencies to a module, for the project systems it applies to
 * ([Token.isApplicable]).
 */
interface AndroidDependencyHandler<P : AndroidProjectSystem> : Token {
  fun addDependencies(projectSystem: P, module: Module, dependencies: List<DependencyInfo>)

  /** The [dependencies] the module does not have yet. */
  fun getCompatibleDependencies(projectSystem: P, module: Module, dependencies: List<DependencyInfo>): List<DependencyInfo>

  companion object {
    val EP_NAME =
      ExtensionPointName.create<AndroidDependencyHandler<AndroidProjectSystem>>("com.android.sml.androidDependencyHandler")
  }
}
