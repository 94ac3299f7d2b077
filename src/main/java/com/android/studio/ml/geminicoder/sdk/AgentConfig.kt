package com.android.studio.ml.geminicoder.sdk

import com.exafunction.codeium.Model

/** How an agent's conversations run: the model they ask for. */
data class AgentConfig(val model: Model)
