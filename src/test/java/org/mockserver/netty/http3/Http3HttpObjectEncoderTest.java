package org.mockserver.netty.http3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import shaded_package.io.netty.buffer.Unpooled;
import shaded_package.io.netty.channel.ChannelFuture;
import shaded_package.io.netty.channel.embedded.EmbeddedChannel;
import shaded_package.io.netty.handler.codec.UnsupportedMessageTypeException;
import shaded_package.io.netty.handler.codec.http.DefaultFullHttpResponse;
import shaded_package.io.netty.handler.codec.http.DefaultHttpRequest;
import shaded_package.io.netty.handler.codec.http.FullHttpResponse;
import shaded_package.io.netty.handler.codec.http.HttpMethod;
import shaded_package.io.netty.handler.codec.http.HttpResponseStatus;
import shaded_package.io.netty.handler.codec.http.HttpVersion;
import shaded_package.io.netty.handler.codec.http.LastHttpContent;
import shaded_package.io.netty.handler.codec.http3.Http3DataFrame;
import shaded_package.io.netty.handler.codec.http3.Http3HeadersFrame;

class Http3HttpObjectEncoderTest {

    private final EmbeddedChannel channel = new EmbeddedChannel(Http3HttpObjectEncoder.INSTANCE);

    @Test
    void writesHeadersDataAndTrailersFrames() {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CREATED,
            Unpooled.copiedBuffer("hi", StandardCharsets.UTF_8));
        response.headers().add("X-Test", "a").add("Content-Length", "2").add("Connection", "close");
        response.trailingHeaders().add("X-Trailer", "t");

        ChannelFuture written = channel.writeAndFlush(response);

        Http3HeadersFrame headers = channel.readOutbound();
        assertEquals("201", headers.headers().status().toString());
        assertEquals("mockserver-http3", headers.headers().get("server").toString());
        assertEquals("a", headers.headers().get("x-test").toString());
        assertFalse(headers.headers().contains("content-length"));
        assertFalse(headers.headers().contains("connection"));
        Http3DataFrame data = channel.readOutbound();
        assertEquals("hi", data.content().toString(StandardCharsets.UTF_8));
        Http3HeadersFrame trailers = channel.readOutbound();
        assertEquals("t", trailers.headers().get("x-trailer").toString());
        assertTrue(written.isSuccess());
    }

    @Test
    void writesAnEmptyDataFrameForAnEmptyLastContent() {
        channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);

        Http3DataFrame data = channel.readOutbound();
        assertFalse(data.content().isReadable());
        assertNull(channel.readOutbound());
    }

    @Test
    void failsAnHttpObjectThatIsNeitherResponseNorContent() {
        ChannelFuture written = channel.writeAndFlush(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/"));

        assertInstanceOf(UnsupportedMessageTypeException.class, written.cause());
        assertNull(channel.readOutbound());
    }
}
