package io.papermc.paper.plugin.lifecycle.event.registrar;

/** Stand-in for Paper's ReloadableRegistrarEvent: hands a registrar to the handler. */
public interface ReloadableRegistrarEvent<R> {

    R registrar();
}
