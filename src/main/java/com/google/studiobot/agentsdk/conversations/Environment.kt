/*
 * Defines what a slash command can see of a conversation and implements it over a trajectory, an
 * invocation context and a tool-call processor. Questions and answers are added to the trajectory
 * as user log steps tagged with a question or an answer log type. When they must not be saved,
 * private steps that are never sent to the model are used instead. Project, model and event
 * dispatcher are read from the context on each access. Tool calls are passed to the processor
 * together with this environment's trajectory and context.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepType
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project

/** What a slash command works on: the conversation's trajectory, tools and model. */
interface Environment {
  val project: Project
  val context: InvocationContext
  val runtimeEnvironment: AgentEnvironment

  val tools: List<Tool<*>>

  /**
   * The live, mutable trajectory; every emit and add call below writes to it directly.
   */
  val trajectory: TrajectoryImpl

  /**
   * Null when the context has no model.
   */
  fun getModel(): ModelApi?

  fun stepIdProvider(): () -> String

  /** Shows the command the user typed. */
  fun emitQuestion(query: String)

  /** Shows the command's answer. */
  fun emitAnswer(message: String, severity: Severity)

  /** Shows the command and its answer; [persisted] false leaves both out of the saved conversation. */
  fun emitQuestionAndAnswer(query: String, answer: String, severity: Severity, persisted: Boolean = true)

  fun addTrajectoryStep(step: Step)

  fun clearTrajectory()
}

class EnvironmentImpl(
  override val trajectory: TrajectoryImpl,
  override val context: InvocationContext,
  private val toolCallProcessor: ToolCallProcessorImpl,
  override val runtimeEnvironment: AgentEnvironment,
) : Environment {
  /**
   * Read from the context on each access rather than stored.
   */
  val eventDispatcher: (ConversationEvent) -> Unit
    get() = context.eventDispatcher

  override val project: Project
    get() = context.project

  /**
   * A copy of the processor's list taken at call time; later changes to the processor do not show
   * in it.
   */
  override val tools: List<Tool<*>>
    get() = toolCallProcessor.toolList.toList()

  override fun getModel(): ModelApi? = context.model

  /**
   * A function reference bound to this trajectory, so each call takes a fresh id from it.
   */
  override fun stepIdProvider(): () -> String = trajectory::newStepId

  override fun emitQuestion(query: String) {
    // The question is always INFO and tagged QUESTION_LOG_TYPE, so it can be told apart from the
    // answer.
    trajectory.addStep(UserLogStepImpl(trajectory.newStepId(), Severity.INFO, query, QUESTION_LOG_TYPE))
  }

  override fun emitAnswer(message: String, severity: Severity) {
    trajectory.addStep(UserLogStepImpl(trajectory.newStepId(), severity, message, ANSWER_LOG_TYPE))
  }

  override fun emitQuestionAndAnswer(query: String, answer: String, severity: Severity, persisted: Boolean) {
    // Both branches add the question first and then the answer; only the step class differs.
    if (persisted) {
      emitQuestion(query)
      emitAnswer(answer, severity)
    } else {
      // The question stays INFO even when the answer carries a higher severity.
      trajectory.addStep(TransientLogStep(trajectory.newStepId(), Severity.INFO, query, QUESTION_LOG_TYPE))
      trajectory.addStep(TransientLogStep(trajectory.newStepId(), severity, answer, ANSWER_LOG_TYPE))
    }
  }

  /** A log line shown but not saved with the conversation. */
  private class TransientLogStep(
    override val id: String,
    override val severity: Severity,
    override val text: String,
    override val logType: String?,
  ) : UserLogStep {
    /**
     * Reports USER_LOG, so it is shown like the persisted log steps.
     */
    override val type: StepType
      get() = StepType.USER_LOG

    /**
     * Never part of a model request.
     */
    override val isSentToModel: Boolean
      get() = false
  }

  override fun addTrajectoryStep(step: Step) {
    trajectory.addStep(step)
  }

  override fun clearTrajectory() {
    trajectory.clear()
  }

  /**
   * Runs the call against this environment's trajectory and context.
   */
  suspend fun handleToolCall(step: MutableToolCallStep) {
    toolCallProcessor.handleToolCall(trajectory, step, context)
  }

  companion object {
    /**
     * Log types that tag slash-command steps apart from other user log steps.
     */
    const val QUESTION_LOG_TYPE = "slash_command_question"
    const val ANSWER_LOG_TYPE = "slash_command_answer"
  }
}
