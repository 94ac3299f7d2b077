package com.google.studiobot.controller

/** The footer held back for a turn: its row key and the model that answered. */
data class FooterData(val key: String, val modelName: String)
