package com.android.studio.ml.bot.ui.compose.quickedit

import com.google.studiobot.datamodel.models.GenerationConfig

/** How Quick Edit's agent generates: as the agent does, thoughts included. */
internal val quickEditGenerationConfig: GenerationConfig = GenerationConfig.defaultForAgent()
