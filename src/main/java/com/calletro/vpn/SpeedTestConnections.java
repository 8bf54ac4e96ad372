/*
 * Opens several parallel TCP connections to one host with Netty and totals the bytes received
 * across them for a speed-test session. connectAll creates one Connection per index, each with its
 * own event loop, and all of them share one TrafficCounter whose listener is the session. Each
 * connection's ClientHandler is given the shared counter along with its index. closeAll closes
 * every channel, waits for it, shuts down each loop and empties the list.
 */
package com.calletro.vpn;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestConnections {

    List<Connection> connections = new ArrayList<>();

    static class Connection {
        /**
         * Each connection gets its own event loop with a single thread.
         */
        NioEventLoopGroup group = new NioEventLoopGroup(1);

        ChannelFuture future;

        public Connection(String host, int port, String id, int index, TrafficCounter counter) {
            try {
                Bootstrap b = new Bootstrap();
                b.group(group);
                b.channel(NioSocketChannel.class);

                b.handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ch.pipeline().addLast(
                                new ClientHandler(index, counter, Connection.this));
                    }
                });
                // connect returns at once with a future, so the constructor finishes before the
                // socket is connected. If setup throws, future stays null.
                future = b.connect(host, port);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Waits for the channel to finish closing, and shuts the loop down in finally even if the
         * wait is interrupted.
         */
        public void close() {
            try {
                future.channel().close();
                future.channel().closeFuture().sync();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                group.shutdownGracefully();
            }
        }
    }

    public void closeAll() {

        for (Connection connection : connections) {
            connection.close();
        }
        connections.clear();
    }

    public void connectAll(String host, int port, String id, int number, SpeedTestService.SpeedSession session) {
        // All connections share this one counter, so received and total describe the whole test
        // rather than one socket.
        TrafficCounter trafficCounter = new TrafficCounter();
        trafficCounter.listener = session;

        for (int i = 0; i < number; ++i) {
            Connection connection = new Connection(host, port, id, i, trafficCounter);
            connections.add(connection);
        }
    }

    public static class TrafficCounter {

        /**
         * -1 means the total is not yet known. setTotal keeps only the first value it gets: if one
         * connection reports 1000 and another later reports 1200, total stays 1000.
         */
        public Long total = -1L;

        public long received = 0;

        public SpeedTestService.SpeedSession listener;

        public long startTime = System.currentTimeMillis();

        long lastReceivedTime = System.currentTimeMillis();

        public boolean finished = false;

        public void setTotal(Long total) {
            if (this.total < 0) {
                this.total = total;
            }
        }


        public void addReceived(int r) {
            long received;
            // connections report from their own event-loop threads
            synchronized (this) {
                received = this.received += r;
            }
            lastReceivedTime = System.currentTimeMillis();

            // The progress callback runs on whichever connection thread reported the bytes.
            listener.onProgress(received, total);

            if (received >= total) {
                finished = true;
                listener.onSuccess();
            }
        }
    }
}
