package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Stand-in for Paper's LifecycleEventManager: runs a plugin's handler for a server lifecycle event. */
public interface LifecycleEventManager<O> {

    <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler);
}
