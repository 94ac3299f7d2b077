// Stands in for the Android plug-in's RenderErrorModel: the render problems shown to the user as
// issues (summary, HTML details, the throwable).
package com.android.tools.idea.rendering.errors.ui

class RenderErrorModel(val issues: List<Issue>) {
  class Issue(val summary: String, val htmlContent: String, val throwable: Throwable?)
}
