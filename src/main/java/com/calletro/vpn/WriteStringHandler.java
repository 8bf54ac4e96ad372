/*
 * A Netty handler that sends a fixed string, encoded as UTF-8, once the channel becomes active. It
 * discards everything it receives, and on any error it prints the cause and closes the channel.
 */
package com.calletro.vpn;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

public class WriteStringHandler extends ChannelInboundHandlerAdapter {
    String payload;
    public WriteStringHandler(String payload) {
        this.payload = payload;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Inbound messages are reference-counted in Netty; releasing them here frees their
        // buffers, since this handler consumes them and passes nothing on.
        ReferenceCountUtil.release(msg);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // A heap buffer that grows as needed; writeAndFlush hands ownership of it to Netty, which
        // releases it after writing.
        final ByteBuf buf = Unpooled.buffer();
        buf.writeBytes(payload.getBytes(org.apache.commons.io.Charsets.UTF_8));
        ctx.writeAndFlush(buf);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Flushes any writes queued while reading.
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // Closing the channel ends the exchange after any error.
        ctx.close();
    }

}
