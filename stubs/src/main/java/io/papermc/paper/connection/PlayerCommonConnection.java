package io.papermc.paper.connection;

/** Stand-in for Paper's PlayerCommonConnection: a client's connection in any phase. */
public interface PlayerCommonConnection {
}
