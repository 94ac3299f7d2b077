package com.android.studio.ml.templates

/** Where a prompt is kept: for the whole IDE, or for one project. */
enum class PromptTemplateScheme {
  IDE,
  PROJECT,
}
