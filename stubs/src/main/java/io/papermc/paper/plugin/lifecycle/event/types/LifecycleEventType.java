package io.papermc.paper.plugin.lifecycle.event.types;

/** Stand-in for Paper's LifecycleEventType: names a lifecycle event whose handlers receive an E. */
public final class LifecycleEventType<E> {
}
