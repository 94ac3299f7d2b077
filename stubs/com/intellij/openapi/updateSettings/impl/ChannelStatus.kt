// Stand-in for the host IDE's update channel (com.intellij.openapi.updateSettings.impl.ChannelStatus).
package com.intellij.openapi.updateSettings.impl

enum class ChannelStatus { EAP, MILESTONE, BETA, RELEASE }
