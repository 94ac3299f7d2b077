package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.trajectory.Step

/** Adds steps to a trajectory after each iteration of the agent loop. */
interface TrajectoryUpdater {
  suspend fun getPostIterationSteps(idGenerator: () -> String): List<Step>
}

/** The steps of all [updaters], in order. */
class CompositeTrajectoryUpdater(private val updaters: List<TrajectoryUpdater>) : TrajectoryUpdater {
  override suspend fun getPostIterationSteps(idGenerator: () -> String): List<Step> =
    updaters.flatMap { it.getPostIterationSteps(idGenerator) }
}
