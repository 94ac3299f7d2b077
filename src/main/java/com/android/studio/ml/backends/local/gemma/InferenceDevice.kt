package com.android.studio.ml.backends.local.gemma

/** A device the local inference engine can run models on, with its memory in MiB. */
data class InferenceDevice(val name: String, val totalRamMb: Int, val freeRamMb: Int)

/** The devices of the local inference engine. */
typealias InferenceDevices = List<InferenceDevice>

/** The devices listed. */
val InferenceDevices.devices: List<InferenceDevice>
  get() = this
