package io.papermc.paper.plugin.lifecycle.event.handler;

/** Stand-in for Paper's LifecycleEventHandler. */
@FunctionalInterface
public interface LifecycleEventHandler<E> {

    void run(E event);
}
