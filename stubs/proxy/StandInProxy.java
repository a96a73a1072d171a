/*
 * Stand-in for the BungeeCord proxy, which no registry serves: it loads the plug-ins of a folder through the API's
 * PluginManager, holds the servers named on its command line with their players and fires ServerSwitchEvent after
 * each switch. Joins and scheduled tasks run on one thread. Members that nothing calls are unsupported.
 */
package proxy;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Phaser;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class StandInProxy {

    final ScheduledThreadPoolExecutor thread = new ScheduledThreadPoolExecutor(1);
    final Phaser pending = new Phaser(1);
    final Map<String, ServerInfo> servers = new HashMap<>();
    final Map<String, ProxiedPlayer> players = new HashMap<>();
    public final ProxyServer proxy;
    PluginManager plugins;

    public StandInProxy(File pluginsFolder, String... serverNames) {
        for (String name : serverNames) {
            List<ProxiedPlayer> on = new ArrayList<>();
            servers.put(name, make(ServerInfo.class, (o, m, a) -> {
                if (is(m, "getName")) return name;
                if (is(m, "getPlayers")) return on;
                return unsupported(m);
            }));
        }
        TaskScheduler scheduler = make(TaskScheduler.class, (o, m, a) -> {
            if (!is(m, "schedule", Plugin.class, Runnable.class, long.class, TimeUnit.class)) return unsupported(m);
            // BungeeCord's schedule returns a ScheduledTask that can cancel the task, and it runs
            // tasks on its own threads. This stub returns null, ignores the plug-in argument, and
            // runs every task on its single thread.
            later((Runnable) a[1], (Long) a[2], (TimeUnit) a[3]);
            return null;
        });
        Logger logger = Logger.getLogger("StandInProxy");
        proxy = make(ProxyServer.class, (o, m, a) -> {
            if (is(m, "getServerInfo", String.class)) return servers.get(a[0]);
            if (is(m, "getScheduler")) return scheduler;
            if (is(m, "getPluginManager")) return plugins;
            if (is(m, "getLogger")) return logger;
            if (is(m, "getPluginsFolder")) return pluginsFolder;
            return unsupported(m);
        });
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(proxy);
        }
        plugins = new PluginManager(proxy);
        plugins.detectPlugins(pluginsFolder);
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    /** The player, known by name, connects to the server, on the stand-in's thread. */
    public ScheduledFuture<?> join(String player, String server) {
        // The real connect is asynchronous and goes over the network. Here the player moves at
        // once on the stub's thread, and ServerSwitchEvent fires inside the same call.
        return later(() -> players.computeIfAbsent(player, this::player).connect(servers.get(server)), 0, TimeUnit.SECONDS);
    }

    /** Waits until every join and scheduled task has run, then stops the stand-in's thread. */
    public void finish() {
        pending.arriveAndAwaitAdvance();
        thread.shutdown();
    }

    ScheduledFuture<?> later(Runnable task, long delay, TimeUnit unit) {
        pending.register();
        return thread.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                pending.arriveAndDeregister();
            }
        }, delay, unit);
    }

    ProxiedPlayer player(String name) {
        ServerInfo[] at = new ServerInfo[1];
        Server connection = make(Server.class, (o, m, a) -> is(m, "getInfo") ? at[0] : unsupported(m));
        return make(ProxiedPlayer.class, (o, m, a) -> {
            if (is(m, "getServer")) return at[0] == null ? null : connection;
            if (is(m, "sendMessage", BaseComponent.class)) {
                // Messages are printed to standard output as the player's name in brackets
                // followed by the plain text, instead of reaching a client.
                System.out.println("[" + name + "] " + ((BaseComponent) a[0]).toPlainText());
                return null;
            }
            if (!is(m, "connect", ServerInfo.class)) return unsupported(m);
            ServerInfo from = at[0], target = (ServerInfo) a[0];
            if (from == target) {
                // Connecting to the current server only prints a line here and fires no event.
                System.out.println(name + " is already on " + target.getName());
                return null;
            }
            if (from != null) {
                from.getPlayers().remove(o);
            }
            at[0] = target;
            target.getPlayers().add((ProxiedPlayer) o);
            System.out.println(name + " -> " + target.getName());
            plugins.callEvent(new ServerSwitchEvent((ProxiedPlayer) o, from));
            return null;
        });
    }

    static boolean is(Method method, String name, Class<?>... parameters) {
        return method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), parameters);
    }

    static Object unsupported(Method method) {
        throw new UnsupportedOperationException(method.toString());
    }

    static <T> T make(Class<T> type, InvocationHandler handler) {
        try {
            return new ByteBuddy().subclass(type).method(ElementMatchers.isAbstract())
                    .intercept(InvocationHandlerAdapter.of(handler))
                    .make().load(type.getClassLoader()).getLoaded().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] serverNames) {
        StandInProxy standIn = new StandInProxy(new File("plugins"), serverNames);
        for (Scanner in = new Scanner(System.in); in.hasNext(); ) {
            standIn.join(in.next(), in.next());
        }
        standIn.finish();
    }
}
