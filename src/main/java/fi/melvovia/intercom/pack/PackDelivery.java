package fi.melvovia.intercom.pack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fi.melvovia.intercom.IntercomPlugin;
import fi.melvovia.intercom.config.Messages;
import fi.melvovia.intercom.config.Settings;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Gets the built pack to players as resourcepack.delivery says, and keeps track of whose client
 * loaded it.
 */
public final class PackDelivery implements Listener {

    /** The path segment of a pack download, on the game port and on the pack's own port alike. */
    private static final String MARKER = "intercom-pack";
    /** One id for Intercom's pack, so a new build replaces the old one on the client and no other pack. */
    private static final UUID PACK_ID = UUID.nameUUIDFromBytes("intercom".getBytes(StandardCharsets.UTF_8));

    private final IntercomPlugin plugin;
    private final Set<UUID> loaded = new HashSet<>();
    private Settings.Delivery configured;
    private Settings.Delivery delivery = Settings.Delivery.NONE;
    private SamePortHttp samePort;
    private HttpServer http;
    private String sentSha1 = "";

    public PackDelivery(IntercomPlugin plugin) {
        this.plugin = plugin;
    }

    /** The delivery in use: auto turns into same-port or http. */
    public Settings.Delivery delivery() {
        return delivery;
    }

    /** Whether the player's client loaded the current pack. */
    public boolean packLoaded(Player player) {
        return loaded.contains(player.getUniqueId());
    }

    /** Whether the player's client loaded the current pack, and it carries the banner shader. */
    public boolean bannerReady(Player player) {
        return packLoaded(player) && plugin.bannerShaderShipped();
    }

    /** Called after every build: switches the delivery if the mode changed, and sends a changed pack to everyone. */
    public void apply() {
        Settings.Pack pack = plugin.settings().pack();
        if (pack.delivery() != configured) {
            stop();
            configured = pack.delivery();
            delivery = start(pack);
        }
        if (!sha1().equals(sentSha1)) {
            sentSha1 = sha1();
            Bukkit.getOnlinePlayers().forEach(this::send);
        }
    }

    private Settings.Delivery start(Settings.Pack pack) {
        Settings.Delivery mode = pack.delivery();
        if (mode == Settings.Delivery.AUTO || mode == Settings.Delivery.SAME_PORT) {
            samePort = new SamePortHttp(plugin.getServer(), MARKER, this::file);
            String failure = samePort.install();
            if (failure == null) return Settings.Delivery.SAME_PORT;
            plugin.getLogger().warning("The pack cannot be served on the game port (" + failure + ")"
                    + (mode == Settings.Delivery.AUTO ? " - serving it on its own port" : ""));
            if (mode == Settings.Delivery.SAME_PORT) return mode;
            samePort.uninstall();
            samePort = null;
            mode = Settings.Delivery.HTTP;
        }
        if (mode == Settings.Delivery.HTTP) {
            try {
                http = HttpServer.create(new InetSocketAddress(pack.httpBind(), pack.httpPort()), 0);
                http.createContext("/" + MARKER + "/", this::serve);
                http.start();
            } catch (IOException e) {
                plugin.getLogger().severe("The pack's HTTP server could not start on " + pack.httpBind() + ":"
                        + pack.httpPort() + " (" + e.getMessage() + ")");
                http = null;
            }
        }
        return mode;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            File zip = file(exchange.getRequestURI().getPath());
            if (zip == null || !zip.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length());
            Files.copy(zip.toPath(), exchange.getResponseBody());
        }
    }

    /** The zip for a download path, when it names the current build's SHA-1. */
    private File file(String path) {
        String sha1 = plugin.packSha1();
        return !sha1.isEmpty() && path.endsWith("/" + sha1 + ".zip")
                ? PackBuilder.zip(plugin.getDataFolder().toPath()).toFile() : null;
    }

    /** The SHA-1 that players are sent: the owner's with url, none with none, else the build's. */
    private String sha1() {
        return switch (delivery) {
            case URL -> plugin.settings().pack().sha1();
            case NONE -> "";
            default -> plugin.packSha1();
        };
    }

    private void send(Player player) {
        Settings.Pack pack = plugin.settings().pack();
        String sha1 = sha1();
        if (delivery == Settings.Delivery.NONE || delivery != Settings.Delivery.URL && sha1.isEmpty()) return;
        String host = pack.publicHost().isEmpty() ? plugin.getServer().getIp() : pack.publicHost();
        int port = delivery == Settings.Delivery.SAME_PORT ? plugin.getServer().getPort() : pack.httpPort();
        String url = delivery == Settings.Delivery.URL ? pack.url()
                : "http://" + host + ":" + port + "/" + MARKER + "/" + sha1 + ".zip";
        player.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                .packs(ResourcePackInfo.resourcePackInfo(PACK_ID, URI.create(url), sha1))
                .required(pack.required())
                .prompt(pack.prompt().isBlank() ? null : Messages.parse(pack.prompt()))
                .build());
    }

    /** Takes the hook off the game port or stops the pack's HTTP server. */
    public void stop() {
        if (samePort != null) samePort.uninstall();
        if (http != null) http.stop(0);
        samePort = null;
        http = null;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player player = Bukkit.getPlayer(id);
            if (player != null) send(player);
        }, plugin.settings().pack().sendDelayTicks());
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        switch (event.getStatus()) {
            case SUCCESSFULLY_LOADED -> loaded.add(id);
            case ACCEPTED, DOWNLOADED -> { }
            default -> loaded.remove(id);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        loaded.remove(event.getPlayer().getUniqueId());
    }
}
