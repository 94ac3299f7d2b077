package com.google.studiobot.datamodel.models

/** Whether a local model is running; Unspecified for models that are not local. */
enum class ModelRunningState { Unspecified, Stopped, Starting, Running, Error }
