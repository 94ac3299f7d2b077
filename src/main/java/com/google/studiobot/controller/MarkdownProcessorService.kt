package com.google.studiobot.controller

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

/** Parses the timeline's markdown (a project service, so every controller of a project shares it). */
@Service(Service.Level.PROJECT)
class MarkdownProcessorService(@Suppress("unused") private val project: Project) {
  private val processor = MarkdownProcessor()

  fun process(rawMarkdown: String): List<MarkdownBlock> = processor.processMarkdownDocument(rawMarkdown)

  companion object {
    fun getInstance(project: Project): MarkdownProcessorService = project.getService(MarkdownProcessorService::class.java)
  }
}
