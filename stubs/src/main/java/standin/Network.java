package standin;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's network listener: a Netty server on the game port whose channels are kept
 * in a List&lt;ChannelFuture&gt; field, as on a real server. A plain handler stands for the game
 * protocol and reports the bytes that reach it.
 */
public final class Network {

    private final StandInServer server;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());

    Network(StandInServer server) {
        this.server = server;
    }

    void bind(String ip, int port) {
        channels.add(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast("game", new GameProtocol());
                    }
                }).bind(ip, port).syncUninterruptibly());
    }

    void stop() {
        channels.forEach(future -> future.channel().close().syncUninterruptibly());
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
    }

    private final class GameProtocol extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof ByteBuf bytes) {
                server.print("[server] game protocol: " + bytes.readableBytes() + " bytes from " + ctx.channel().remoteAddress());
            }
            ReferenceCountUtil.release(msg);
        }
    }
}
