// Stands in for the Android plug-in's render result types (com.android.tools.rendering
// RenderResult, RenderLogger, RenderProblem, RenderContext, Result, ImageHolder): what a render of
// a layout gave: the image, the view tree, the outcome and the problems logged.
package com.android.tools.rendering

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.configurations.Configuration
import java.awt.image.BufferedImage

class RenderProblem(val severity: ProblemSeverity, val html: String, val throwable: Throwable? = null)

class RenderLogger {
  val messages = mutableListOf<RenderProblem>()
  val missingClasses = mutableSetOf<String>()

  fun hasErrors(): Boolean = missingClasses.isNotEmpty() || messages.any { it.severity == ProblemSeverity.ERROR }

  fun error(message: String, throwable: Throwable?) {
    messages += RenderProblem(ProblemSeverity.ERROR, message, throwable)
  }
}

class RenderContext(val configuration: Configuration)

/** The outcome of a render. */
class Result(val status: Status, val errorMessage: String?, val exception: Throwable?) {
  enum class Status {
    SUCCESS,
    ERROR_RENDER,
    ERROR_NOT_INFLATED,
    ERROR_UNKNOWN,
  }

  val isSuccess: Boolean get() = status == Status.SUCCESS
}

/** The rendered image; `copy` is a copy of its pixels, or null when there is none. */
class ImageHolder(private val image: BufferedImage?) {
  val copy: BufferedImage?
    get() = image?.let { BufferedImage(it.colorModel, it.copyData(null), it.isAlphaPremultiplied, null) }
}

class RenderResult(
  val logger: RenderLogger,
  val renderContext: RenderContext?,
  val renderResult: Result,
  val renderedImage: ImageHolder,
  val rootViews: List<ViewInfo>,
)
