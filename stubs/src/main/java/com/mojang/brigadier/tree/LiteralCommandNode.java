package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.function.Predicate;

/** Stand-in for Brigadier's LiteralCommandNode. */
public final class LiteralCommandNode<S> extends CommandNode<S> {

    /**
     * Brigadier's constructor takes no children; they are added to the node afterwards.
     */
    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command, List<CommandNode<S>> children) {
        super(literal, null, null, requirement, command, children);
    }
}
