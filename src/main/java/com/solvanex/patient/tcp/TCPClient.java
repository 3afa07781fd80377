/*
 * Keeps one Netty connection to the live-data server and relays its traffic to a single registered
 * listener. connect tears down any earlier connection and builds a one-thread event loop. Its
 * pipeline strips the varint length from incoming messages, adds it to outgoing ones and reports
 * the outcome through the listener. send writes through the current channel, and disConnect shuts
 * the loop down. The listener must be set before connect, since every callback calls it directly.
 */
package com.solvanex.patient.tcp;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

/**
 * The client of the live-data server: one connection at a time, each message sent and received
 * with its length as a varint before it. The listener is called on Netty's thread.
 */
public class TCPClient {

    /**
     * System property naming the host:port that the live-data address stands for (e.g.
     * 127.0.0.1:7410); unset, the address is used as written.
     */
    public static final String SERVER_PROPERTY = "patient.live";

    /**
     * Created lazily by the synchronized getInsance, so threads share one instance.
     */
    private static TCPClient instance;

    /**
     * Volatile because Netty's thread reads it in every callback while another thread may replace
     * it.
     */
    private volatile TcpClientListener listener;
    private EventLoopGroup group;
    /**
     * Set as soon as connect starts, before the connection is up, which is why send also checks
     * isActive.
     */
    private volatile Channel channel;

    public interface TcpClientListener {
        void connected(Channel channel);

        void disConnected(String msg);

        void send(byte[] data);

        void received(byte[] receiveData);
    }

    public static synchronized TCPClient getInsance() {
        if (instance == null) {
            instance = new TCPClient();
        }
        return instance;
    }

    public void setTcpClentListener(TcpClientListener listener) {
        this.listener = listener;
    }

    /** Drops the connection there is and connects to host:port; the listener hears how it went. */
    public synchronized void connect(String host, int port) {
        String live = System.getProperty(SERVER_PROPERTY);
        if (live != null && !live.isEmpty()) {
            host = live.substring(0, live.lastIndexOf(':'));
            port = Integer.parseInt(live.substring(live.lastIndexOf(':') + 1));
        }
        // Closing first keeps at most one group and channel alive. Because connect and disConnect
        // share the lock, they cannot interleave.
        disConnect();
        // The group has one thread, so all callbacks for this connection run in order on it.
        group = new NioEventLoopGroup(1);
        ChannelFuture future = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(), new ProtobufVarint32LengthFieldPrepender(),
                                new SimpleChannelInboundHandler<ByteBuf>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
                                        // The bytes are copied out because
                                        // SimpleChannelInboundHandler releases the buffer after
                                        // this method returns.
                                        listener.received(ByteBufUtil.getBytes(msg));
                                    }

                                    @Override
                                    public void channelInactive(ChannelHandlerContext ctx) {
                                        // This fires on any close of an active channel, including
                                        // one made by disConnect.
                                        listener.disConnected("连接已断开");
                                    }
                                });
                    }
                })
                .connect(host, port);
        channel = future.channel();
        // The listener is attached after the attempt starts, and Netty still calls it if the
        // attempt has already finished.
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                if (f.isSuccess()) {
                    listener.connected(f.channel());
                } else {
                    listener.disConnected(String.valueOf(f.cause()));
                }
            }
        });
    }

    /** Sends one message if connected. */
    public void send(byte[] data) {
        // The field is read once, so a concurrent disConnect that nulls it cannot slip in between
        // the check and the write.
        Channel ch = channel;
        if (ch != null && ch.isActive()) {
            // writeAndFlush is asynchronous, so the listener.send below means the message was
            // queued, not that it was delivered.
            ch.writeAndFlush(Unpooled.wrappedBuffer(data));
            listener.send(data);
        }
    }

    /** Closes the connection after what was sent before. */
    public synchronized void disConnect() {
        // group and channel are set and cleared together, so group alone shows whether anything is
        // open; a second call does nothing.
        if (group != null) {
            channel.close();
            group.shutdownGracefully();
            group = null;
            channel = null;
        }
    }
}
