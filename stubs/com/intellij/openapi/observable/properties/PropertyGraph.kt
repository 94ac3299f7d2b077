// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.PropertyGraph: properties
// whose values are recomputed when the properties they depend on change.
package com.intellij.openapi.observable.properties

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = GraphProperty(initial)

  /** Sets [child] to [update]'s value each time [parent] changes. */
  fun <T> dependsOn(child: ObservableMutableProperty<T>, parent: ObservableProperty<*>, update: () -> T) {
    parent.afterChange(null) { child.set(update()) }
  }
}

/** A property of a [PropertyGraph]. */
class GraphProperty<T>(initial: T) : AtomicProperty<T>(initial)
