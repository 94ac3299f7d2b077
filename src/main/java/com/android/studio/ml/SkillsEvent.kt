package com.android.studio.ml

/** A usage event of the agent's skills. (No caller reports one yet; the metrics reporter logs it.) */
class SkillsEvent
