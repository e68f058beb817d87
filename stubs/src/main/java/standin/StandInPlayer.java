package standin;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;

/**
 * Stand-in for a player and their client: prints each thing that reaches them on one line, keeps the
 * dialog on screen until a button is pressed, and downloads each resource pack it is sent, checks its
 * SHA-1 and reports the status as the game's client does.
 */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    final Set<String> permissions = new HashSet<>();
    private final List<Key> effects = new ArrayList<>();
    private final Map<BossBar, BossBar.Listener> bars = new HashMap<>();
    private Dialog dialog;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        // This is the offline-mode UUID for the name; a server in online mode gives the account's
        // own UUID instead.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
    }

    void print(String what) {
        server.print("[" + name + "] " + what);
    }

    /**
     * Being op grants every permission here; on Bukkit a permission whose default is false is
     * still denied to an op who was not given it.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public World getWorld() {
        // Every player shares one world whose game time is the server's tick count, which starts
        // at 0 on each run rather than carrying over as a saved world's does.
        return server::gameTime;
    }

    @Override
    public PostEffects postEffects() {
        return new PostEffects() {
            @Override
            public Collection<Key> values() {
                return List.copyOf(effects);
            }

            @Override
            public void set(List<Key> list) {
                effects.clear();
                effects.addAll(list);
                print("post effects: " + effects.stream().map(Key::asString).toList());
            }
        };
    }

    @Override
    public void sendMessage(Component message) {
        print("chat: " + StandInServer.mini(message));
    }

    @Override
    public void sendActionBar(Component message) {
        print("action bar: " + StandInServer.mini(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component oldName, Component newName) {
                print("boss bar renamed: " + StandInServer.mini(newName));
            }
        };
        bar.addListener(listener);
        bars.put(bar, listener);
        print("boss bar shown: " + StandInServer.mini(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        print("boss bar hidden");
    }

    @Override
    public void playSound(Sound sound, Sound.Emitter emitter) {
        // Only the sound's key is shown; volume, pitch and the emitter are ignored.
        print("sound: " + sound.name().asString());
    }

    @Override
    public void showDialog(DialogLike shown) {
        dialog = (Dialog) shown;
        StringBuilder line = new StringBuilder("dialog: ").append(StandInServer.mini(dialog.base().title()));
        for (DialogBody body : dialog.base().body()) line.append(" | body: ").append(StandInServer.mini(body.contents()));
        for (DialogInput input : dialog.base().inputs()) {
            if (input instanceof TextDialogInput text) {
                line.append(" | input: ").append(text.labelVisible() ? StandInServer.mini(text.label()) + " " : "")
                        .append('"').append(text.initial()).append("\" (max ").append(text.maxLength()).append(')');
            }
        }
        line.append(" | buttons: ").append(StandInServer.mini(dialog.type().yes().label()))
                .append(" / ").append(StandInServer.mini(dialog.type().no().label()));
        print(line.toString());
    }

    /** Types the text into each text input of the open dialog and presses the button that sends a custom click. */
    void send(String text) {
        Dialog shown = dialog;
        ActionButton button = shown == null ? null
                : shown.type().yes().action() != null ? shown.type().yes() : shown.type().no();
        if (button == null || button.action() == null) {
            print("no dialog with a button that sends a custom click");
            return;
        }
        Map<String, String> typed = new HashMap<>();
        for (DialogInput input : shown.base().inputs()) {
            if (input instanceof TextDialogInput field) {
                typed.put(field.key(), text.length() > field.maxLength() ? text.substring(0, field.maxLength()) : text);
            }
        }
        dialog = null;
        server.events().call(new PlayerCustomClickEvent(button.action().id(), typed::get, (PlayerGameConnection) () -> this));
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        for (ResourcePackInfo pack : request.packs()) {
            print("resource pack: " + pack.uri() + " sha1 " + pack.hash() + (request.required() ? " required" : "")
                    + (request.prompt() == null ? "" : " prompt " + StandInServer.mini(request.prompt())));
            // This client accepts every pack without asking, so DECLINED can only arrive through
            // the pack console command.
            status(Status.ACCEPTED);
            Thread download = new Thread(() -> download(pack), "client of " + name);
            download.setDaemon(true);
            download.start();
        }
    }

    private void download(ResourcePackInfo pack) {
        Status result;
        try {
            URLConnection connection = pack.uri().toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                bytes = in.readAllBytes();
            }
            server.post(() -> status(Status.DOWNLOADED));
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
            result = pack.hash().isEmpty() || sha1.equalsIgnoreCase(pack.hash()) ? Status.SUCCESSFULLY_LOADED : Status.FAILED_DOWNLOAD;
        } catch (IllegalArgumentException e) {
            result = Status.INVALID_URL;
        } catch (IOException | NoSuchAlgorithmException e) {
            result = Status.FAILED_DOWNLOAD;
        }
        Status reported = result;
        server.post(() -> status(reported));
    }

    /** The client reports a pack status, while the player is still online. */
    void status(Status status) {
        if (server.getPlayer(id) != this) return;
        print("pack status: " + status);
        server.events().call(new PlayerResourcePackStatusEvent(this, status));
    }
}
