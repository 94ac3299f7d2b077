package com.android.studio.ml.bot.parse

/** A Gradle dependency configuration, by the name it has in a build file. */
enum class DependencyType(val gradleName: String) {
  IMPLEMENTATION("implementation"),
  DEBUG_IMPLEMENTATION("debugImplementation"),
  ANNOTATION_PROCESSOR("annotationProcessor"),
}
