// Stand-in for a Spigot server, which is not served: it loads the plugin jars of ./plugins by their
// plugin.yml, enables them and plays players and commands typed on standard input, one a line:
//   login <name> <uuid> [permission ...]   pre-login event off the main thread, then join when allowed
//   quit <name>                            the player leaves
//   <name>|console <command> [args ...]    a plugin command run by that sender
//   stop                                   disables the plugins and exits
// It prints what the players see.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class SpigotServer implements Server, PluginManager, BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * At most four tasks run at once here, while Bukkit's async scheduler adds threads as tasks
     * need them.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        SpigotServer server = new SpigotServer();
        Bukkit.setServer(server);
        server.loadPlugins(new File("plugins"));
        // Plugins are enabled in jar listing order, with no ordering by depend, softdepend or
        // loadbefore as Bukkit does.
        for (JavaPlugin plugin : server.plugins) {
            plugin.onEnable();
        }
        System.out.println("Done, type stop to exit");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.handle(line.trim().split("\\s+"));
            } catch (RuntimeException | InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        for (JavaPlugin plugin : server.plugins) {
            plugin.onDisable();
        }
        System.exit(0);
    }

    // Each jar with a plugin.yml gets a class loader of its own below the server's
    private void loadPlugins(File folder) throws Exception {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            Map<String, Object> description;
            try (JarFile jarFile = new JarFile(jar)) {
                if (jarFile.getEntry("plugin.yml") == null) {
                    continue;
                }
                description = new Yaml().load(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
            }
            String name = String.valueOf(description.get("name"));
            ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, SpigotServer.class.getClassLoader());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
            plugin.init(new PluginDescriptionFile(name, String.valueOf(description.get("version"))), new File(folder, name));
            Object declared = description.get("commands");
            if (declared instanceof Map) {
                for (Object command : ((Map<?, ?>) declared).keySet()) {
                    // Only declared names are registered; Bukkit also registers each command's
                    // aliases and a form prefixed with the plugin name.
                    commands.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
                }
            }
            plugins.add(plugin);
        }
    }

    private void handle(String[] words) throws InterruptedException {
        if (words[0].equals("login") && words.length >= 3) {
            login(words[1], UUID.fromString(words[2]), new HashSet<>(Arrays.asList(words).subList(3, words.length)));
        } else if (words[0].equals("quit") && words.length == 2) {
            // No PlayerQuitEvent is fired here, unlike Spigot.
            if (players.remove(words[1].toLowerCase()) != null) {
                System.out.println(words[1] + " left");
            }
        } else if (words.length >= 2) {
            // The console is a Player here, so an instanceof Player test passes for it, unlike
            // Bukkit's console sender.
            CommandSender sender = words[0].equals("console") ? new StandInPlayer("console", null) : getPlayerExact(words[0]);
            PluginCommand command = getPluginCommand(words[1]);
            if (sender == null || command == null || command.getExecutor() == null) {
                System.out.println("Unknown sender or command");
                return;
            }
            // The returned boolean is ignored and the command's plugin.yml permission is not
            // checked; Bukkit sends the usage text on false and refuses senders lacking that
            // permission.
            command.getExecutor().onCommand(sender, command, words[1], Arrays.copyOfRange(words, 2, words.length));
        } else {
            System.out.println("Unknown line");
        }
    }

    private void login(String name, UUID uuid, Set<String> permissions) throws InterruptedException {
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, uuid);
        Thread thread = new Thread(() -> callEvent(preLogin));
        thread.start();
        thread.join();
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println(name + " was kicked: " + preLogin.getKickMessage());
            return;
        }
        StandInPlayer player = new StandInPlayer(name, permissions);
        players.put(name.toLowerCase(), player);
        System.out.println(name + " joined");
        callEvent(new PlayerJoinEvent(player));
    }

    private void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return runTaskLaterAsynchronously(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        ScheduledFuture<?> future = executor.schedule(logged(task), delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less makes this throw IllegalArgumentException, whereas Bukkit runs
        // a zero period every tick and a negative one once.
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(logged(task), delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    // A task's exception is printed, as a server prints it, and does not end a timer
    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        };
    }

    // An online player, or the console when permissions is null
    private static final class StandInPlayer implements Player {

        private final String name;
        private final Set<String> permissions;

        private StandInPlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[" + name + "] " + message);
        }
    }
}
