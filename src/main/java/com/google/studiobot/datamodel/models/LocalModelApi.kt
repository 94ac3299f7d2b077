package com.google.studiobot.datamodel.models

/** A model that runs on this machine and can be stopped or starting. */
interface LocalModelApi : ModelApi {
  val state: ModelRunningState
}
