// Stand-in for the BungeeCord proxy program, which is not served: the real PluginManager of
// bungeecord-api loads the plugin jars of ./plugins by their bungee.yml and enables them, and this
// plays players typed on standard input, one a line:
//   login <name> <uuid> <host:port> [permission ...]   PreLoginEvent, then PostLoginEvent when not cancelled
//   quit <name>                                        PlayerDisconnectEvent
//   stop                                               disables the plugins and exits
// It prints what the players see. Members the plugins do not call are unsupported.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        BungeeProxy proxy = new BungeeProxy();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        System.out.println("Done, type stop to exit");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                proxy.handle(line.trim().split("\\s+"));
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        // Plugins are disabled by calling onDisable directly before exiting; BungeeCord's shutdown
        // also cancels each plugin's scheduled tasks, which is skipped here.
        for (Plugin plugin : proxy.pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        System.exit(0);
    }

    private void handle(String[] words) {
        if (words[0].equals("login") && words.length >= 4) {
            String[] host = words[3].split(":");
            login(words[1], UUID.fromString(words[2]), InetSocketAddress.createUnresolved(host[0], Integer.parseInt(host[1])),
                    new HashSet<>(Arrays.asList(words).subList(4, words.length)));
        } else if (words[0].equals("quit") && words.length == 2 && getPlayer(words[1]) != null) {
            pluginManager.callEvent(new PlayerDisconnectEvent(getPlayer(words[1])));
            players.remove(words[1].toLowerCase());
            System.out.println(words[1] + " left");
        } else {
            System.out.println("Unknown line");
        }
    }

    private void login(String name, UUID uuid, InetSocketAddress virtualHost, Set<String> permissions) {
        Connection connection = new Connection(name, uuid, virtualHost, permissions);
        // The completion callback is empty and the cancel state is read as soon as callEvent
        // returns, so a listener that registers an intent and completes it later is not waited
        // for, unlike BungeeCord, which holds the login until every intent completes.
        PreLoginEvent preLogin = pluginManager.callEvent(new PreLoginEvent(connection.pending, (event, error) -> { }));
        if (preLogin.isCancelled()) {
            System.out.println(name + " was kicked: " + BaseComponent.toLegacyText(preLogin.getCancelReasonComponents()));
            return;
        }
        players.put(name.toLowerCase(), connection.player);
        pluginManager.callEvent(new PostLoginEvent(connection.player, null, (event, error) -> { }));
        System.out.println(name + " joined");
    }

    // A player's connection, seen as its PendingConnection and, once logged in, as the ProxiedPlayer
    private static final class Connection implements InvocationHandler {

        private final String name;
        private final UUID uuid;
        private final InetSocketAddress virtualHost;
        private final Set<String> permissions;
        private final PendingConnection pending;
        private final ProxiedPlayer player;

        private Connection(String name, UUID uuid, InetSocketAddress virtualHost, Set<String> permissions) {
            this.name = name;
            this.uuid = uuid;
            this.virtualHost = virtualHost;
            this.permissions = permissions;
            ClassLoader loader = BungeeProxy.class.getClassLoader();
            pending = (PendingConnection) java.lang.reflect.Proxy.newProxyInstance(loader, new Class<?>[]{PendingConnection.class}, this);
            player = (ProxiedPlayer) java.lang.reflect.Proxy.newProxyInstance(loader, new Class<?>[]{ProxiedPlayer.class}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getVirtualHost":
                    return virtualHost;
                case "getPendingConnection":
                    return pending;
                case "hasPermission":
                    // Permissions come only from the words after host:port on the login line,
                    // unlike BungeeCord, which grants them from the groups in its configuration.
                    return permissions.contains((String) args[0]);
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "sendMessage":
                    // A message goes to standard output with the player's name in brackets, not to
                    // a client.
                    Object message = args[args.length - 1];
                    System.out.println("[" + name + "] " + (message instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) message)
                            : message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : message));
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }

    @Override
    public String getName() {
        return "BungeeProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (ProxiedPlayer player : players.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws, unlike BungeeCord, which returns its task scheduler.
     */
    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxyConfig getConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
