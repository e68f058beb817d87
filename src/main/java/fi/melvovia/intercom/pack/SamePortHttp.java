/*
 * Hooks the server's listening Netty channels through reflection so that each connection they
 * accept gets a Sniffer at the front of its pipeline. The Sniffer peeks at the first four bytes:
 * non-HTTP connections drop the Sniffer and carry on unchanged. HTTP requests whose path holds the
 * marker have the rest of the pipeline stripped and are answered with a zip looked up through
 * files, streamed in fixed-size chunks. install must run before connections can be sniffed;
 * uninstall removes the acceptor from the recorded listeners, and served counts transfers that
 * were started.
 */
package fi.melvovia.intercom.pack;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.bukkit.Server;

/**
 * Serves the resource pack zips over HTTP on the server's own port.
 *
 * <p>A handler placed first in the pipeline of every accepted connection looks at the first bytes. A connection
 * whose first bytes are {@code GET } or {@code HEAD} and whose request path contains the marker is
 * <em>answered</em> and never reaches the Minecraft packet handlers; every other connection is passed on
 * byte-identical.</p>
 */
public final class SamePortHttp {

    /**
     * Handlers are found by these names, so repeated install calls or repeated accepts never stack
     * a second handler.
     */
    private static final String PARENT = "intercom_http_accept";
    private static final String CHILD = "intercom_http";
    /**
     * Each read and write step moves at most 262144 bytes.
     */
    private static final int CHUNK = 256 * 1024;

    private final Server server;
    private final String pathMarker;
    /**
     * Gets the full request path ending in .zip; a null result or a path that is not a regular
     * file gives a 404.
     */
    private final Function<String, File> files;

    /**
     * Listening channels hooked by install, kept so uninstall can unhook them; a repeated install
     * adds the same channel again.
     */
    private final List<Channel> parents = new ArrayList<>();
    /**
     * Incremented when a body file is opened for streaming, not when the transfer finishes.
     */
    private final AtomicLong served = new AtomicLong();

    public SamePortHttp(Server server, String pathMarker, Function<String, File> files) {
        this.server = server;
        this.pathMarker = pathMarker;
        this.files = files;
    }

    /** Hooks every bound TCP listener. Any open listener works: HTTP is detected in the byte stream. */
    public String install() {
        // Returns null on success, otherwise a reason text; every Throwable becomes such a text
        // instead of propagating.
        try {
            Object mc = server.getClass().getMethod("getServer").invoke(server);
            Object conn = mc.getClass().getMethod("getConnection").invoke(mc);
            if (conn == null) {
                return "the server has no network listener yet";
            }
            // Walks from the runtime class up through its superclasses and takes the first List
            // field whose generic type mentions ChannelFuture.
            Field channelsField = null;
            for (Class<?> c = conn.getClass(); c != null && channelsField == null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(field.getType())
                            && field.getGenericType().getTypeName().contains("ChannelFuture")) {
                        channelsField = field;
                        break;
                    }
                }
            }
            if (channelsField == null) {
                return "ServerConnectionListener has no channel list (server version not supported)";
            }
            channelsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<ChannelFuture> channels = (List<ChannelFuture>) channelsField.get(conn);
            int hooked = 0;
            // Holds the list's monitor while iterating over it.
            synchronized (channels) {
                for (ChannelFuture cf : channels) {
                    Channel ch = cf.channel();
                    if (ch == null || !ch.isOpen()) {
                        continue;
                    }
                    if (ch.pipeline().get(PARENT) == null) {
                        ch.pipeline().addFirst(PARENT, new Acceptor());
                    }
                    parents.add(ch);
                    hooked++;
                }
            }
            // Counts every open listener, including ones that already had the acceptor from an
            // earlier call.
            return hooked == 0 ? "no open listening channel found" : null;
        } catch (Throwable t) {
            return t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    /**
     * Only the acceptors are removed; Sniffers already in accepted connections' pipelines stay.
     */
    public void uninstall() {
        for (Channel ch : parents) {
            try {
                // Checking first avoids the exception remove throws for a missing name; any other
                // failure is ignored so the remaining channels are still processed.
                if (ch.pipeline().get(PARENT) != null) {
                    ch.pipeline().remove(PARENT);
                }
            } catch (Throwable ignored) {
            }
        }
        parents.clear();
    }

    public long served() {
        return served.get();
    }

    /** Sees every accepted connection, but does nothing to it — it only arms the child pipeline. */
    @ChannelHandler.Sharable
    private final class Acceptor extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Forwarding first lets the rest of the listener pipeline set up the child; addFirst
            // then places the Sniffer ahead of whatever the child pipeline holds.
            ctx.fireChannelRead(msg);
            if (msg instanceof Channel child) {
                try {
                    if (child.pipeline().get(CHILD) == null) {
                        child.pipeline().addFirst(CHILD, new Sniffer());
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Sits first in the child pipeline of every connection. Buffers only while it cannot yet tell what the
     * connection is; a Minecraft connection is recognised after 4 bytes and removed from that moment on.
     */
    private final class Sniffer extends ChannelInboundHandlerAdapter {
        /**
         * Owned by this handler: it holds the first bytes while fewer than four have arrived, then
         * the whole HTTP request head.
         */
        private ByteBuf head;
        private boolean http;
        private boolean answered;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof ByteBuf buf)) {
                ctx.fireChannelRead(msg);
                return;
            }
            if (!http) {
                // Fast path: a first read of at least four bytes is judged in place, and a
                // non-HTTP connection gets the very same buffer forwarded.
                if (head == null && buf.readableBytes() >= 4) {
                    if (looksLikeHttp(buf)) {
                        http = true;
                    } else {
                        // Removing before firing means every later read bypasses the Sniffer.
                        ctx.pipeline().remove(this);
                        ctx.fireChannelRead(buf);
                        return;
                    }
                } else {
                    // Fewer than 4 bytes so far: copy them aside, with any bytes held from an
                    // earlier read, and wait for more.
                    if (head == null) {
                        head = Unpooled.buffer();
                    }
                    head.writeBytes(buf);
                    if (head.readableBytes() < 4) {
                        // Bytes were copied into head, so the read buffer is released here; for
                        // example, reads of 2 and then 3 bytes wait once, then decide on 5.
                        buf.release();
                        return;
                    }
                    if (looksLikeHttp(head)) {
                        http = true;
                    } else {
                        // head is cleared before removal so handlerRemoved does not release the
                        // buffer being forwarded, which holds every byte so far in order.
                        buf.release();
                        ByteBuf h = head;
                        head = null;
                        ctx.pipeline().remove(this);
                        ctx.fireChannelRead(h);
                        return;
                    }
                }
            }
            if (head == null) {
                head = Unpooled.buffer();
            }
            // After the slow path's copy, buf is already fully read, so nothing is appended twice.
            if (buf.isReadable()) {
                head.writeBytes(buf);
            }
            buf.release();
            // Once answered, further client input is dropped.
            if (answered) {
                return;
            }
            String text = head.toString(StandardCharsets.US_ASCII);
            int end = text.indexOf("\r\n\r\n");
            if (end < 0) {
                // A head that grows past 16384 bytes without a blank line ends the connection.
                if (head.readableBytes() > 16 * 1024) {
                    ctx.close();
                }
                return;
            }
            // Splits on single spaces: with marker packs, "GET /packs/a.zip HTTP/1.1" gives method
            // GET and path /packs/a.zip, which holds "/packs/".
            String line = text.substring(0, text.indexOf("\r\n"));
            String[] parts = line.split(" ");
            String method = parts.length > 0 ? parts[0] : "";
            String path = parts.length > 1 ? parts[1] : "";
            // HTTP without the marker is handed on with all buffered bytes, so later handlers see
            // the stream unchanged.
            if (!path.contains("/" + pathMarker + "/")) {
                ByteBuf h = head;
                head = null;
                ctx.pipeline().remove(this);
                ctx.fireChannelRead(h);
                return;
            }
            // Set before stripping the pipeline, so reads arriving during the reply are discarded
            // at the check above.
            answered = true;
            head.release();
            head = null;
            ChannelPipeline p = ctx.pipeline();
            // Iterates a copy of the names because removal changes the pipeline; the null check
            // skips names already gone.
            for (String name : new ArrayList<>(p.names())) {
                if (!name.equals(CHILD) && p.get(name) != null) {
                    try {
                        p.remove(name);
                    } catch (Throwable ignored) {
                    }
                }
            }
            // A path with anything after .zip, such as "/packs/a.zip?x", is never looked up and
            // gets a 404.
            File zip = path.endsWith(".zip") ? files.apply(path) : null;
            if (!path.endsWith(".zip") || zip == null || !zip.isFile()) {
                reply(ctx, "404 Not Found", 0, null, method.equals("HEAD"));
                return;
            }
            reply(ctx, "200 OK", zip.length(), zip, method.equals("HEAD"));
        }

        private boolean looksLikeHttp(ByteBuf b) {
            // Reads relative to readerIndex with getByte, consuming nothing; callers make sure
            // four bytes are readable. HEAD is matched without a trailing space.
            int i = b.readerIndex();
            return (b.getByte(i) == 'G' && b.getByte(i + 1) == 'E' && b.getByte(i + 2) == 'T' && b.getByte(i + 3) == ' ')
                    || (b.getByte(i) == 'H' && b.getByte(i + 1) == 'E' && b.getByte(i + 2) == 'A' && b.getByte(i + 3) == 'D');
        }

        private void reply(ChannelHandlerContext ctx, String status, long length, File body, boolean headOnly) {
            String headers = "HTTP/1.1 " + status + "\r\n"
                    + "Content-Type: application/zip\r\n"
                    + "Content-Length: " + length + "\r\n"
                    + "Cache-Control: no-cache\r\n"
                    + "Connection: close\r\n\r\n";
            ChannelFuture hf = ctx.writeAndFlush(Unpooled.copiedBuffer(headers, StandardCharsets.US_ASCII));
            // With no body to send, the connection closes once the headers are written, matching
            // the Connection: close header.
            if (body == null || headOnly || length == 0) {
                hf.addListener(future -> ctx.close());
                return;
            }
            try {
                RandomAccessFile raf = new RandomAccessFile(body, "r");
                FileChannel fc = raf.getChannel();
                served.incrementAndGet();
                // The body starts only after the header write completes; from here the chunk chain
                // owns the file and closes it on every exit.
                hf.addListener(future -> writeChunk(ctx, raf, fc));
            } catch (Exception e) {
                ctx.close();
            }
        }

        /** Streams the pack to the socket chunk by chunk without ever holding it in memory. */
        private void writeChunk(ChannelHandlerContext ctx, RandomAccessFile raf, FileChannel fc) {
            try {
                // Stops and closes the file if the client has gone.
                if (!ctx.channel().isActive()) {
                    raf.close();
                    return;
                }
                // A fresh buffer per chunk, since the previous one is wrapped and still held by
                // Netty; a 600 KiB file goes out as 256, 256 and 88 KiB, then read returns -1 and
                // the connection closes.
                ByteBuffer bb = ByteBuffer.allocate(CHUNK);
                int n = fc.read(bb);
                if (n <= 0) {
                    raf.close();
                    ctx.close();
                    return;
                }
                bb.flip();
                // The next chunk is read only after this one flushes, so at most one chunk is in
                // flight.
                ctx.writeAndFlush(Unpooled.wrappedBuffer(bb)).addListener(future -> {
                    if (future.isSuccess()) {
                        writeChunk(ctx, raf, fc);
                    } else {
                        raf.close();
                        ctx.close();
                    }
                });
            } catch (Exception e) {
                try {
                    raf.close();
                } catch (Exception ignored) {
                }
                ctx.close();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Errors on a connection we took as HTTP are our own business; anything else keeps the
            // normal pipeline's error handling.
            if (http) {
                ctx.close();
            } else {
                ctx.fireExceptionCaught(cause);
            }
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) {
            // Frees bytes still held if the handler leaves without forwarding them; the forwarding
            // paths cleared head beforehand.
            if (head != null) {
                head.release();
                head = null;
            }
        }
    }
}
