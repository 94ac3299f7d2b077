package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.toPromptFunctionParamType
import kotlin.reflect.KClass
import kotlin.reflect.full.allSupertypes
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor

/**
 * A tool that is itself an agent: calling it runs a sub-agent with the arguments [Args], and its
 * result is what the sub-agent said.
 */
interface AgentTool<Args> {
  val name: String
  val description: String

  fun createHandler(context: ToolContext, args: Args): AgentToolHandler
}

/** The argument class [Args] of this agent tool; its primary constructor gives the parameters. */
val AgentTool<*>.argKlass: KClass<*>
  get() =
    this::class.allSupertypes.first { it.classifier == AgentTool::class }.arguments.first().type?.classifier
      as? KClass<*> ?: error("Agent tool $name has no argument class")

/** The function declaration the model sees for this agent tool. */
fun AgentTool<*>.toPromptFunction(): Prompt.Function {
  val parameters =
    argKlass.primaryConstructor?.parameters.orEmpty().map { param ->
      Prompt.FunctionParameter(
        name = param.name ?: "",
        description =
          param.findAnnotation<com.google.aiplugin.agents.tools.ToolArgument>()?.description ?: "",
        type = param.type.toPromptFunctionParamType(),
        required = !param.isOptional && !param.type.isMarkedNullable,
      )
    }
  return Prompt.Function(name, description, Prompt.InputSchema.Parameters(parameters))
}
