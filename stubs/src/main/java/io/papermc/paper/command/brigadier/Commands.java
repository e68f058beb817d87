package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Paper's Commands registrar: the command trees by name and alias. */
public final class Commands {

    private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new HashMap<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    /**
     * Ignores the description and returns nothing, whereas Paper returns the registered labels.
     */
    public void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        roots.put(node.getName(), node);
        aliases.forEach(alias -> roots.put(alias, node));
    }

    /** The tree run by a command's first word, or null. */
    public LiteralCommandNode<CommandSourceStack> root(String name) {
        return roots.get(name);
    }
}
