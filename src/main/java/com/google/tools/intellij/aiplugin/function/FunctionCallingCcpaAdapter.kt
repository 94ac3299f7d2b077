package com.google.tools.intellij.aiplugin.function

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.Prompt.FunctionParameterType
import com.android.tools.idea.studiobot.prompts.Prompt.InputSchema
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.api.services.cloudcode_pa.v1internal.model.GoogleCloudAiplatformMasterFunctionDeclaration
import com.google.api.services.cloudcode_pa.v1internal.model.GoogleCloudAiplatformMasterSchema
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.channels.SendChannel

/**
 * Enables the use of `FunctionCalling` with the generative CCPA APIs.
 */
@StabilityInferred(parameters = 0)
object FunctionCallingCcpaAdapter {

  private val logger = Logger.getInstance(FunctionCallingCcpaAdapter::class.java)

  /**
   * Returns the function declarations for all `prompt.functions` in the format required for the
   * CCPA APIs.
   *
   * The method allows converting the functions represented by the usual `Prompt.Function` nomenclature
   * in our plugin to be translated to the corresponding `FunctionDeclaration` objects required by
   * the APIs.
   *
   * For each `Prompt.InputSchema.Json` type in prompt functions, the JSON input schema is parsed
   * and passed on as the `parametersJsonSchema`.
   */
  fun convertFunctionDeclarations(
    prompt: Prompt
  ): List<GoogleCloudAiplatformMasterFunctionDeclaration> =
    prompt.functions.map { promptFunction ->
      GoogleCloudAiplatformMasterFunctionDeclaration().apply {
        name = promptFunction.name
        description = promptFunction.description

        when (val inputSchema = promptFunction.inputSchema) {
          is InputSchema.Parameters -> {
            val parametersSchema = GoogleCloudAiplatformMasterSchema()
            parametersSchema.type = "object"
            parametersSchema.properties =
              LinkedHashMap<String, GoogleCloudAiplatformMasterSchema>()
            parametersSchema.required = ArrayList<String>()
            inputSchema.parameters.forEach { functionParameter ->
              val parameterPropertySchema = GoogleCloudAiplatformMasterSchema()
              val type = functionParameter.type
              parameterPropertySchema.type =
                if (type is FunctionParameterType.Enum) {
                  parameterPropertySchema.format = "enum"
                  parameterPropertySchema.enum = type.values
                  "string"
                } else functionParameter.type.name
              parameterPropertySchema.description = functionParameter.description
              // The LinkedHashMap keeps parameters in declaration order, and a repeated name
              // replaces the earlier property.
              parametersSchema.properties[functionParameter.name] = parameterPropertySchema
              if (functionParameter.required) {
                parametersSchema.required.add(functionParameter.name)
              }
            }

            // Parameters are only sent when at least one property is declared.
            if (parametersSchema.properties.isNotEmpty()) {
              this.parameters = parametersSchema
            }
          }
          is InputSchema.Json -> {
            // The anonymous TypeToken subclass keeps the generic Map type at runtime, so Gson
            // yields nested maps and lists with numbers as Double.
            val schemaType = object : TypeToken<Map<String, Any>>() {}.type
            // Malformed JSON throws from Gson, which aborts conversion of the whole function list.
            this.parametersJsonSchema = Gson().fromJson(inputSchema.jsonInputSchema, schemaType)
          }
        }
      }
    }

  /**
   * Extracts [Content.FunctionCall] [Content] from a given [GenerateChatResponse] `response` and
   * pushes it on a given [SendChannel] `channel` with any [SmlMetadata] values for the corresponding
   * function call.
   *
   * `allowedFunctions` is a [Set] of functions that the API request is expecting to receive as
   * response.  All other function calls if any in the `response` will be ignored/skipped.
   */
  suspend fun extractFunctionContentFromResponse(
    response: GenerateChatResponse,
    channel: SendChannel<Content>,
    metadata: Map<String, SmlMetadata> = emptyMap(),
    allowedFunctions: Set<String>? = null,
  ) {
    for (functionCall in response.functionCalls) {
      // A null allowedFunctions accepts every call, because only an explicit false from contains()
      // skips one.
      if (allowedFunctions?.contains(functionCall.name) == false) {
        logger.warn("Ignoring unexpected function call: ${functionCall.name}")
        continue
      }
      // send suspends while the channel is full, so calls are delivered in response order, each
      // carrying the same metadata map.
      channel.send(
        Content.FunctionCall(
          name = functionCall.name,
          args = functionCall.args,
          metadata = metadata,
        )
      )
    }
  }
}
