package org.mockserver.netty.http3;

import java.util.Locale;
import java.util.Map;

import shaded_package.io.netty.buffer.Unpooled;
import shaded_package.io.netty.channel.ChannelHandler;
import shaded_package.io.netty.channel.ChannelHandlerContext;
import shaded_package.io.netty.channel.ChannelOutboundHandlerAdapter;
import shaded_package.io.netty.channel.ChannelPromise;
import shaded_package.io.netty.handler.codec.UnsupportedMessageTypeException;
import shaded_package.io.netty.handler.codec.http.HttpContent;
import shaded_package.io.netty.handler.codec.http.HttpObject;
import shaded_package.io.netty.handler.codec.http.HttpResponse;
import shaded_package.io.netty.handler.codec.http.LastHttpContent;
import shaded_package.io.netty.handler.codec.http3.DefaultHttp3DataFrame;
import shaded_package.io.netty.handler.codec.http3.DefaultHttp3HeadersFrame;
import shaded_package.io.netty.handler.codec.quic.QuicStreamChannel;
import shaded_package.io.netty.util.ReferenceCountUtil;

/**
 * Outbound bridge from {@link HttpResponse}/{@link HttpContent} messages to HTTP/3 request-stream
 * frames. The response head becomes a {@link DefaultHttp3HeadersFrame}, each body chunk a
 * {@link DefaultHttp3DataFrame}, and the last content shuts the write side of the QUIC stream.
 */
@ChannelHandler.Sharable
final class Http3HttpObjectEncoder extends ChannelOutboundHandlerAdapter {

    /**
     * The handler keeps no per-stream state and is marked sharable, so this one instance can be
     * added to every stream pipeline.
     */
    static final Http3HttpObjectEncoder INSTANCE = new Http3HttpObjectEncoder();
    static final String NAME = "Http3HttpObjectEncoder";

    private Http3HttpObjectEncoder() {
    }

    @Override
    public void write(ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) {
        // Any message that is not an HttpObject passes through unchanged with its own promise.
        if (!(msg instanceof HttpObject)) {
            ctx.write(msg, promise);
            return;
        }
        if (msg instanceof HttpResponse) {
            // a message that also carries body content reports on the message promise through the
            // body write, so the head gets its own promise; a head-only message reports straight on
            // the message promise
            ChannelPromise headersPromise = msg instanceof HttpContent ? ctx.newPromise() : promise;
            ctx.write(toHeadersFrame((HttpResponse) msg), headersPromise);
        }
        if (msg instanceof LastHttpContent) {
            writeLast(ctx, (LastHttpContent) msg, promise);
        } else if (msg instanceof HttpContent) {
            // The data frame wraps the same content buffer, so the buffer's ownership goes with
            // the write and it is not released here.
            ctx.write(new DefaultHttp3DataFrame(((HttpContent) msg).content()), promise);
        } else if (!(msg instanceof HttpResponse)) {
            // An HttpObject that is neither a response nor content is released and its promise
            // failed, and nothing is written for it.
            ReferenceCountUtil.release(msg);
            promise.tryFailure(new UnsupportedMessageTypeException(msg, HttpResponse.class, HttpContent.class));
        }
    }

    // the message's promise resolves only once the last frame is written and, on a QUIC stream,
    // the write-side shutdown has completed
    private static void writeLast(ChannelHandlerContext ctx, LastHttpContent last, ChannelPromise promise) {
        DefaultHttp3HeadersFrame trailers = null;
        // Names are lowercased because HTTP/3 requires lowercase field names.
        if (!last.trailingHeaders().isEmpty()) {
            trailers = new DefaultHttp3HeadersFrame();
            for (Map.Entry<String, String> trailer : last.trailingHeaders()) {
                trailers.headers().add(trailer.getKey().toLowerCase(Locale.ROOT), trailer.getValue());
            }
        }
        // the last frame is the trailers if present, otherwise the final body chunk; with neither
        // body nor trailers an empty data frame is written
        Object lastFrame;
        if (last.content().isReadable()) {
            lastFrame = new DefaultHttp3DataFrame(last.content());
            if (trailers != null) {
                // The body chunk is written first so the trailers follow it. Its outcome is not
                // watched; only the final frame's promise drives the message promise.
                ctx.write(lastFrame, ctx.newPromise());
                lastFrame = trailers;
            }
        } else {
            // The empty content is not written, so the message is released here. Its trailers were
            // already copied into the frame.
            ReferenceCountUtil.release(last);
            lastFrame = trailers != null ? trailers : new DefaultHttp3DataFrame(Unpooled.EMPTY_BUFFER);
        }
        ChannelPromise written = ctx.newPromise();
        ctx.write(lastFrame, written);
        // The message promise fails as soon as the last frame fails. It succeeds only after the
        // write side is shut down, or right away on a non-QUIC channel.
        written.addListener(future -> {
            if (!future.isSuccess()) {
                promise.tryFailure(future.cause());
            } else if (ctx.channel() instanceof QuicStreamChannel) {
                ((QuicStreamChannel) ctx.channel()).shutdownOutput().addListener(shutdown -> {
                    if (shutdown.isSuccess()) {
                        promise.trySuccess();
                    } else {
                        promise.tryFailure(shutdown.cause());
                    }
                });
            } else {
                promise.trySuccess();
            }
        });
    }

    static DefaultHttp3HeadersFrame toHeadersFrame(HttpResponse response) {
        DefaultHttp3HeadersFrame headersFrame = new DefaultHttp3HeadersFrame();
        // The status pseudo-header is set before any regular field, as HTTP/3 requires
        // pseudo-headers to come first.
        headersFrame.headers().status(response.status().codeAsText());
        headersFrame.headers().add("server", "mockserver-http3");
        for (Map.Entry<String, String> header : response.headers()) {
            String name = header.getKey().toLowerCase(Locale.ROOT);
            // headers not valid on HTTP/3 are skipped, see
            // Http3RequestBridge.isForbiddenHttp3ResponseHeader; content-length is dropped as
            // the stream's framing supplies the length
            if (!Http3RequestBridge.isForbiddenHttp3ResponseHeader(name, header.getValue()) && !"content-length".equals(name)) {
                headersFrame.headers().add(name, header.getValue());
            }
        }
        return headersFrame;
    }
}
