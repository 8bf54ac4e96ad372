/*
 * Counts the bytes a speed-test channel receives into a shared TrafficCounter and closes the
 * connection once that counter reports finished. The first ByteBuf on a channel starts with an
 * 8-byte expected total, which is read and passed to setTotal. That buffer's remaining bytes and
 * every later buffer are added as received.
 */
package com.calletro.vpn;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

/**
 * Handles a client-side channel.
 */
public class ClientHandler extends ChannelInboundHandlerAdapter {
    SpeedTestConnections.TrafficCounter tracker;
    SpeedTestConnections.Connection connection;
    /**
     * Null until the first buffer arrives; its first 8 bytes are consumed by readLong, so they are
     * never counted as received.
     */
    Long total = null;
    boolean finished = false;

    public ClientHandler(int index, SpeedTestConnections.TrafficCounter tracker, SpeedTestConnections.Connection connection) {
        this.tracker = tracker;
        this.connection = connection;
    }

    /**
     * The flag makes repeated calls close the connection only once, whether they come from the
     * early check or the late check in channelRead.
     */
    public void finish(){
        if(finished){
            return;
        }

        connection.close();
        finished = true;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Messages that arrive after the counter has finished are released without being counted.
        if(tracker.finished){
            ReferenceCountUtil.release(msg);
            finish();
            return;
        }

        if(!(msg instanceof ByteBuf)){
            return;
        }

        ByteBuf byteBuffer = (ByteBuf) msg;
        if(total == null){
            total = byteBuffer.readLong();
            tracker.setTotal(total);
        }

        // Example: a 1032-byte first buffer sets the total from 8 bytes and adds 1024 received
        // bytes.
        tracker.addReceived(byteBuffer.readableBytes());
        byteBuffer.release();
        if(tracker.finished){
            finish();
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Log.d("ClientHandler", "err: " + cause.getMessage());
        cause.printStackTrace();
        ctx.close();
    }
}
