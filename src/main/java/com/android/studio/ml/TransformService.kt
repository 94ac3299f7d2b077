package com.android.studio.ml

/** What a model provider can do to code beyond chatting: integrate answers' code blocks into files. */
interface TransformService {
  /** Whether [request]'s code block can be integrated now, or rolled back. Nothing can by default. */
  fun canIntegrateCodeBlock(request: TransformRequest.IntegrateCodeBlock): IntegrateCodeBlockState =
    IntegrateCodeBlockState.DISABLED

  suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock) {}

  enum class IntegrateCodeBlockState {
    DISABLED,
    CAN_ACCEPT,
    CAN_ROLLBACK,
  }
}
