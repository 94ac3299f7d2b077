package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.querybox.CodeSnippetReference
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.project.Project

/**
 * Utility function to navigate to the source of a [QueryReference] in the IntelliJ editor. Specific
 * handling of different [QueryReference.Category] types is performed here.
 */
public fun QueryReference.navigate(project: Project) {
    // Dispatch is on category, not on concrete type, so each branch checks the type before using
    // its fields.
    when (category) {
        QueryReference.Category.FILES,
        QueryReference.Category.FOLDERS -> {
            // For Files and Folders, we navigate using the full resource path stored in
            // FileReference.
            if (this is FileReference) {
                navigateToPath(project, path.toString())
            } else {
                // A FILES or FOLDERS reference that is not a FileReference has no path, so
                // detailedName is used instead.
                navigateToPath(project, detailedName)
            }
        }
        QueryReference.Category.CODE,
        QueryReference.Category.PREVIEW,
        QueryReference.Category.SUGGESTIONS -> {
            // For Code/Symbol based references, we navigate using the `symbol://` URL scheme.
            navigateToPath(project, "file://symbol://$shortName")
        }
        QueryReference.Category.CODE_SNIPPET -> {
            if (this is CodeSnippetReference) {
                // For code snippets, we use the agent-sdk utility to navigate to the snippet's
                // first line.
                navigateToPath(project, path, startLine + 1)
            } else {
                // Falls back to detailedName with no line when the reference is not a
                // CodeSnippetReference.
                navigateToPath(project, detailedName)
            }
        }
        else -> {
            // Other categories like TOOLS or PROMPT_LIBRARY do not have a clear source to navigate to.
        }
    }
}
