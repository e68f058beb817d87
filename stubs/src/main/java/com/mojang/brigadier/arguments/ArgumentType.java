package com.mojang.brigadier.arguments;

/** Stand-in for Brigadier's ArgumentType: parses an argument off the front of what is left of the input. */
public interface ArgumentType<T> {

    /** The part of {@code remaining} this argument takes. */
    String take(String remaining);
}
