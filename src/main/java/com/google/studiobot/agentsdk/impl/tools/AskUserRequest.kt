package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.UserRequest

/** A question a tool puts to the user, answered with one or several of [options]. */
class AskUserRequest(
  val question: String,
  val questionType: QuestionType,
  val options: List<String>,
) : UserRequest<List<String>> {
  override var sendUserRequestResult: (List<String>) -> Unit = {}

  enum class QuestionType { SINGLE_CHOICE, MULTIPLE_CHOICE }
}
