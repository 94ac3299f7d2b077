package com.google.studiobot.controller

import com.google.studiobot.controller.querybox.QueryBoxController
import com.google.studiobot.ui.querybox.CodeSnippetReference

/** Puts a reference to the requested lines into the query box, at the caret. */
fun QueryBoxController.handleAddCodeReference(request: TrajectoryRequestEvent.AddCodeReference) {
  addReference(CodeSnippetReference(request.path, request.startLine - 1, request.endLine - 1))
}
