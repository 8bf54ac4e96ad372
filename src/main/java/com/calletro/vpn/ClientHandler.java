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
    SpeedTestConnections.Connection callback;
    Long sessionId = null;
    boolean finished = false;

    public ClientHandler(int sessionId, SpeedTestConnections.TrafficCounter tracker, SpeedTestConnections.Connection callback) {
        this.tracker = tracker;
        this.callback = callback;
    }

    public void finish(){
        if(finished){
            return;
        }

        callback.close2();
        finished = true;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if(tracker.finished){
            ReferenceCountUtil.release(msg);
            finish();
            return;
        }

        if(!(msg instanceof ByteBuf)){
            return;
        }

        ByteBuf byteBuffer = (ByteBuf) msg;
        if(sessionId == null){
            sessionId = byteBuffer.readLong();
            tracker.setTotal(sessionId);
        }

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
