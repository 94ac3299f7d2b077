/*
 * Exercises the one AndroidDependencyHandler extension that applies to a single-module Gradle test
 * project. getCompatibleDependencies filters a requested list down to the dependencies the module
 * lacks. addDependencies then writes those into app/build.gradle.kts, using the configuration each
 * DependencyInfo names.
 */
package com.android.studio.ml.gradle

import com.android.studio.ml.AndroidDependencyHandler
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.DependencyType
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.openapi.module.ModuleManager
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

class GradleAndroidDependencyHandlerTest {
  @Test
  fun `adds the missing dependencies to the module's build file`() {
    val files =
      mapOf(
        "settings.gradle.kts" to "include(\":app\")\n",
        "app/src/main/AndroidManifest.xml" to "<manifest package=\"com.example.app\"/>\n",
        "app/build.gradle.kts" to "plugins {}\n\ndependencies {\n    implementation(\"androidx.core:core-ktx:1.12.0\")\n}\n",
      )
    TestIde.withProject(files) { project ->
      val projectSystem = ProjectSystemUtil.getProjectSystem(project)
      // Exactly one registered handler must apply to this project system, or single throws.
      val handler = AndroidDependencyHandler.EP_NAME.extensionList.single { it.isApplicable(projectSystem) }
      val module = ModuleManager.getInstance(project).findModuleByName("app")!!
      val present = DependencyInfo("androidx.core:core-ktx:1.12.0")
      val okhttp = DependencyInfo("com.squareup.okhttp3:okhttp:4.12.0")
      // The only dependency typed DEBUG_IMPLEMENTATION; the two others are built with just their
      // coordinates.
      val mockk = DependencyInfo("io.mockk:mockk:1.13.8", DependencyType.DEBUG_IMPLEMENTATION)

      // As the chat's "add dependencies" does: the ones the module lacks, then those are added.
      val compatible = handler.getCompatibleDependencies(projectSystem, module, listOf(present, okhttp, mockk))
      // core-ktx is already declared, so it is dropped, and the rest keep their requested order.
      assertEquals(listOf(okhttp, mockk), compatible)

      handler.addDependencies(projectSystem, module, compatible)
      val text = File(project.basePath, "app/build.gradle.kts").readText()
      assertTrue(text.contains("implementation(\"com.squareup.okhttp3:okhttp:4.12.0\")"), text)
      // The DEBUG_IMPLEMENTATION type is written as debugImplementation; okhttp, with no type
      // given, becomes implementation.
      assertTrue(text.contains("debugImplementation(\"io.mockk:mockk:1.13.8\")"), text)
      // core-ktx is still declared only once after the write.
      assertEquals(1, Regex("core-ktx").findAll(text).count(), text)
    }
  }
}
