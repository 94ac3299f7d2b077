package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/** The cloud project each account (by email) was last onboarded with, while the IDE runs. */
@Service(Service.Level.APP)
class InMemoryProjectIdCache {
  private val projects = ConcurrentHashMap<String, String>()

  fun get(email: String): String? = projects[email]

  fun set(email: String, projectId: String) {
    projects[email] = projectId
  }

  companion object {
    @JvmStatic fun getInstance(): InMemoryProjectIdCache = service()
  }
}
