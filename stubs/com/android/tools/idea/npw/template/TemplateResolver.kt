// Stands in for the Android plug-in's TemplateResolver: the new-project templates installed. The
// stand-in IDE has no template providers, so only the built-in "No Activity" template is known.
package com.android.tools.idea.npw.template

import com.android.tools.idea.wizard.template.Template

object TemplateResolver {
  @JvmStatic
  val allTemplates: List<Template>
    get() = listOf(Template.NoActivity)
}
