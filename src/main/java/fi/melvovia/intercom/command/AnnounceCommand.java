/*
 * Registers /announce, with the aliases pa and intercom, as a Brigadier tree during the commands
 * lifecycle event. The bare command opens the announcement dialog for the player who ran it. The
 * reload, clear, status, test and open subcommands require the admin permission. Each one hands
 * off to the plugin's reload, announcement manager, dialog or banner state, and then reports back
 * to the sender. Handlers return SINGLE_SUCCESS on success and 0 when they refuse, after telling
 * the sender why.
 */
package fi.melvovia.intercom.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import fi.melvovia.intercom.IntercomPlugin;
import fi.melvovia.intercom.announce.AnnouncementManager;
import fi.melvovia.intercom.announce.Feedback;
import fi.melvovia.intercom.config.Messages;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /announce}, {@code /pa} and {@code /intercom}, registered through Paper's lifecycle API.
 */
public final class AnnounceCommand {

    private final IntercomPlugin plugin;

    public AnnounceCommand(IntercomPlugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            // tree() builds a new node tree each time this handler runs.
            event.registrar().register(tree().build(), "Make an announcement to every player",
                List.of("pa", "intercom"));
        });
    }

    /**
     * Used as a requires predicate, so senders without the permission cannot see or run the
     * subcommand.
     */
    private static boolean admin(CommandSourceStack source) {
        return source.getSender().hasPermission(AnnouncementManager.PERMISSION_ADMIN);
    }

    private LiteralArgumentBuilder<CommandSourceStack> tree() {
        // The bare literal has no requires check, so anyone who can use the command reaches open.
        var root = Commands.literal("announce").executes(this::open);
        root.then(Commands.literal("reload").requires(AnnounceCommand::admin).executes(this::reload));
        root.then(Commands.literal("clear").requires(AnnounceCommand::admin).executes(this::clear));
        root.then(Commands.literal("status").requires(AnnounceCommand::admin).executes(this::status));
        // greedyString takes the rest of the input, spaces included, as the announcement text.
        root.then(Commands.literal("test").requires(AnnounceCommand::admin)
            .then(Commands.argument("text", StringArgumentType.greedyString())
                .executes(this::test)));
        // word() takes a single unquoted token, and suggestions come from the names of online
        // players.
        root.then(Commands.literal("open").requires(AnnounceCommand::admin)
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(this::suggestPlayers)
                .executes(this::openFor)));
        return root;
    }

    /** Online names that start with what has been typed. */
    private CompletableFuture<Suggestions> suggestPlayers(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // The prefix match ignores case. Typing "st" suggests "Steve", and an empty argument
        // suggests every online player.
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(player.getName());
            }
        }
        return builder.buildFuture();
    }

    // ---------------------------------------------------------------- handlers

    private int open(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        if (sender instanceof Player player) {
            // Only a player can be shown the dialog. The console and other senders get
            // players-only and a result of 0.
            plugin.dialog().open(player, "");
            return Command.SINGLE_SUCCESS;
        }
        plugin.messages().send(sender, "players-only");
        return 0;
    }

    private int openFor(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String name = StringArgumentType.getString(context, "player");
        // Only a name matched by getPlayerExact is accepted; if no online player matches, the
        // sender gets player-not-found.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            plugin.messages().send(sender, "player-not-found", Messages.text("name", name));
            return 0;
        }
        // The dialog opens for the target, not the sender, and the sender gets no confirmation.
        plugin.dialog().open(target, "");
        return Command.SINGLE_SUCCESS;
    }

    private int test(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String text = StringArgumentType.getString(context, "text");
        AnnouncementManager.Result result = plugin.announcements().submit(sender, text, true);
        // Feedback tells the sender the outcome, and the return value follows result.accepted().
        Feedback.send(sender, result, plugin.messages(), plugin.settings());
        return result.accepted() ? Command.SINGLE_SUCCESS : 0;
    }

    private int reload(CommandContext<CommandSourceStack> context) {
        plugin.reload();
        // The sha1 placeholder shows the first 8 characters of the pack hash, or "not built" when
        // the hash is empty.
        plugin.messages().send(context.getSource().getSender(), "reloaded",
            Messages.text("sha1", plugin.packSha1().isEmpty() ? "not built"
                : plugin.packSha1().substring(0, 8)),
            Messages.text("shader", plugin.shaderDescription()));
        return Command.SINGLE_SUCCESS;
    }

    private int clear(CommandContext<CommandSourceStack> context) {
        // clear returns how many announcements it dropped, and that count is reported as count.
        int dropped = plugin.announcements().clear();
        plugin.messages().send(context.getSource().getSender(), "cleared",
            Messages.text("count", dropped));
        return Command.SINGLE_SUCCESS;
    }

    private int status(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        int online = Bukkit.getOnlinePlayers().size();
        // Counts the online players who would see the boss bar; the rest are counted as fallback.
        int ready = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.delivery().bannerReady(player)) ready++;
        }
        line(sender, "Intercom " + plugin.getPluginMeta().getVersion());
        line(sender, "Pack: " + (plugin.packSha1().isEmpty() ? "NOT BUILT" : "sha1 " + plugin.packSha1())
            + ", delivery " + plugin.delivery().delivery().name().toLowerCase(Locale.ROOT).replace('_', '-'));
        line(sender, "Text shader: " + plugin.shaderDescription());
        line(sender, "Players who see the banner: " + ready + " of " + online
            + " (the rest get the fallback)");
        line(sender, "Animation driver: "
            + plugin.settings().timing().driver().name().toLowerCase(Locale.ROOT).replace('_', '-')
            + ", queued: " + plugin.announcements().queued()
            + (plugin.banners().busy() ? ", one on screen" : ""));
        return Command.SINGLE_SUCCESS;
    }

    private static void line(CommandSender to, String text) {
        to.sendMessage(Component.text(text, NamedTextColor.GRAY));
    }
}
