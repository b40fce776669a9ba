// Stand-in for the Bukkit API's PluginManager (Spigot 1.8.8): a concrete class with plugins by name and event handlers, only the members this project and the host stand-in call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private static final class Handler {
        final Listener listener;
        final Method method;
        final EventHandler annotation;

        Handler(Listener listener, Method method, EventHandler annotation) {
            this.listener = listener;
            this.method = method;
            this.annotation = annotation;
        }
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    // Registers the plugin by its name and enables it; a plugin whose onEnable throws is left disabled.
    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            plugin.setEnabled(false);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the plugin is ignored; Bukkit also takes the
        // listener class's own non-public handlers and refuses a disabled plugin.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, annotation));
        }
    }

    // Calls every handler whose parameter accepts the event, LOWEST to MONITOR, in registration order within a priority.
    public void callEvent(Event event) {
        // Unlike Bukkit, there is no check that an asynchronous event is kept off the main thread,
        // and synchronous events are not run under a lock.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers)
            if (handler.method.getParameterTypes()[0].isInstance(event))
                matching.add(handler);
        matching.sort(Comparator.comparing(handler -> handler.annotation.priority()));
        for (Handler handler : matching) {
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
