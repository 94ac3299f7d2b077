package com.android.studio.ml.npa.import_

import java.io.File

/** The source project kinds the import knows, told apart by their files. */
object MigrationProfileRegistry {
  val IOS =
    MigrationProfile("iOS", "ios", listOf("Swift", "SwiftUI", "UIKit"), "ios-to-android") { root ->
      root.walkTopDown().maxDepth(3).firstOrNull { it.name.endsWith(".xcodeproj") }?.name?.removeSuffix(".xcodeproj")
    }

  val REACT_NATIVE =
    MigrationProfile("React Native", "react-native", listOf("React Native", "JavaScript", "TypeScript"), "react-native-to-android") { root ->
      File(root, "app.json").takeIf { it.isFile }?.readText()?.let { Regex("\"(?:displayName|name)\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
    }

  val GENERIC = MigrationProfile("Other", "unknown", emptyList(), "project-to-android") { null }

  /** The profile of the project at [path]: React Native when its package.json names react-native, iOS when it has Xcode or Swift files. */
  fun detectMigrationProfile(path: String): MigrationProfile {
    val root = File(path)
    val packageJson = File(root, "package.json")
    if (packageJson.isFile && packageJson.readText().contains("\"react-native\"")) return REACT_NATIVE
    val files = root.walkTopDown().onEnter { it.name != "node_modules" && it.name != ".git" }
    if (files.any { it.name.endsWith(".xcodeproj") || it.name.endsWith(".swift") || it.name == "Package.swift" }) return IOS
    return GENERIC
  }
}
