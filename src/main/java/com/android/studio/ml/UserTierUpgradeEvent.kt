package com.android.studio.ml

/** A usage event: the user's tier as shown before and after a refresh, and where the refresh came from. */
data class UserTierUpgradeEvent(
  val previousDisplayTierType: String,
  val currentDisplayTierType: String,
  val upgradeFlow: UpgradeFlow,
) {
  /** Where the user asked to see or upgrade their tier. */
  enum class UpgradeFlow {
    SETTINGS,
    TIER_CHIP,
  }
}
