package com.android.studio.ml

/** A usage event of retrieval (RAG) over the workspace. (No caller reports one yet; the metrics reporter logs it.) */
class RagEvent
