// Stand-in for the Bukkit API (not the real one): registers listeners, calls them with events, enables and disables plugins.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler info) {
	}

	private final Server server;
	private final List<Handler> handlers = new ArrayList<Handler>();

	public PluginManager(Server server) {
		this.server = server;
	}

	public synchronized void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getDeclaredMethods()) {
			EventHandler info = method.getAnnotation(EventHandler.class);
			// An @EventHandler method without exactly one parameter is skipped silently in this
			// stub, where Bukkit logs it as an invalid handler signature.
			if (info != null && method.getParameterCount() == 1) {
				method.setAccessible(true);
				handlers.add(new Handler(plugin, listener, method, info));
			}
		}
		handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
	}

	// Calls the handlers of the event's own class in priority order, leaving out cancelled events where they ignore them
	public <T extends Event> T callEvent(T event) {
		List<Handler> called;
		synchronized (this) {
			called = new ArrayList<Handler>(handlers);
		}
		for (Handler handler : called) {
			if (handler.method().getParameterTypes()[0] != event.getClass() || handler.info().ignoreCancelled() && event.isCancelled())
				continue;
			try {
				handler.method().invoke(handler.listener(), event);
			} catch (InvocationTargetException | IllegalAccessException e) {
				server.print("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + (e.getCause() != null ? e.getCause() : e));
			}
		}
		return event;
	}

	public void enablePlugin(JavaPlugin plugin) {
		server.print("Enabling " + plugin.getName());
		plugin.onEnable();
	}

	public void disablePlugin(JavaPlugin plugin) {
		server.print("Disabling " + plugin.getName());
		plugin.onDisable();
		synchronized (this) {
			handlers.removeIf(handler -> handler.plugin() == plugin);
		}
	}
}
