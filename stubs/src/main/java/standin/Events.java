package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the server's plugin manager: hands each event to the EventHandler methods that take it. */
final class Events implements PluginManager {

    private record Handler(Class<?> type, Method method, Listener listener) {
    }

    private final StandInServer server;
    private final List<Handler> handlers = new ArrayList<>();

    Events(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, and a handler of the wrong shape is skipped
        // silently; Bukkit also scans the class's non-public methods and logs bad signatures.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(method.getParameterTypes()[0], method, listener));
            }
        }
    }

    void call(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.type.isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                server.print("[server] Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.listener.getClass().getSimpleName() + ": " + cause);
            }
        }
    }
}
