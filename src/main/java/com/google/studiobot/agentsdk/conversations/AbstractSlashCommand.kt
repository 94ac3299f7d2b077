package com.google.studiobot.agentsdk.conversations

/**
 * A command the user types as `/name args`. A model command (one shown in the input box, unless
 * said otherwise) goes on to the model after [validate]; the others are [perform]ed locally.
 */
abstract class AbstractSlashCommand(
  val name: String,
  val description: String,
  val takeArgument: Boolean = false,
  val argumentHint: String = "",
  val aliases: List<String> = emptyList(),
  val visibleInInputBox: Boolean = false,
  val modelCommand: Boolean = visibleInInputBox,
) {
  /** A command given with its argument text; [prompt] when it answers in the conversation. */
  constructor(
    name: String,
    description: String,
    arguments: String = "",
    prompt: Boolean = false,
    hidden: Boolean = false,
  ) : this(name, description, takeArgument = arguments.isNotEmpty(), argumentHint = arguments) {
    this.prompt = prompt
    isHidden = hidden
  }

  var prompt: Boolean = false
    private set

  /** Hidden commands are left out of the help unless asked for by name. */
  var isHidden: Boolean = false

  val hidden: Boolean
    get() = isHidden

  open val isExperimental: Boolean = false

  /** Whether [perform] runs on the UI thread. */
  open val requiresEdt: Boolean = false

  val parameters: String
    get() = argumentHint

  /** Checks the arguments; a failing command tells the user why and returns false. */
  open suspend fun validate(environment: Environment, query: String, arguments: List<String>): Boolean = true

  abstract suspend fun perform(environment: Environment, query: String, arguments: List<String>)
}
