// Stand-in for the language server protocol's com.exafunction.codeium.cortex.CascadeConfig message:
// a conversation's configuration (the planner's requested model), with nested builders that edit
// the builder they belong to, as protobuf's do, and its JSON form.
package com.exafunction.codeium.cortex

import antigravity.localharness.HarnessMessage
import com.exafunction.codeium.Model
import kotlinx.serialization.Serializable

@Serializable
data class CascadeConfig(val plannerConfig: PlannerConfig = PlannerConfig()) : HarnessMessage<CascadeConfig>() {
  override val serializer get() = serializer()

  @Serializable
  data class PlannerConfig(val requestedModel: RequestedModel = RequestedModel()) {
    class Builder {
      val requestedModelBuilder = RequestedModel.Builder()

      fun build() = PlannerConfig(requestedModelBuilder.build())
    }
  }

  @Serializable
  data class RequestedModel(val model: Model = Model.MODEL_UNSPECIFIED) {
    class Builder {
      private var model = Model.MODEL_UNSPECIFIED

      fun setModel(value: Model) = apply { model = value }

      fun build() = RequestedModel(model)
    }
  }

  class Builder {
    val plannerConfigBuilder = PlannerConfig.Builder()

    fun mergeFrom(other: CascadeConfig) = apply { plannerConfigBuilder.requestedModelBuilder.setModel(other.plannerConfig.requestedModel.model) }

    fun build() = CascadeConfig(plannerConfigBuilder.build())
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
