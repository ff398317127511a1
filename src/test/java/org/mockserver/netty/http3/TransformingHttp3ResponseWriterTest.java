package org.mockserver.netty.http3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.mockserver.configuration.Configuration;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.scheduler.Scheduler;

import shaded_package.io.netty.channel.ChannelInboundHandlerAdapter;
import shaded_package.io.netty.channel.embedded.EmbeddedChannel;
import shaded_package.io.netty.handler.codec.http3.Http3DataFrame;
import shaded_package.io.netty.handler.codec.http3.Http3HeadersFrame;

class TransformingHttp3ResponseWriterTest {

    private final EmbeddedChannel channel = new EmbeddedChannel(Http3HttpObjectEncoder.INSTANCE, new ChannelInboundHandlerAdapter());
    private final Scheduler scheduler = new Scheduler();
    private final TransformingHttp3ResponseWriter writer = new TransformingHttp3ResponseWriter(new Configuration(),
        new MockServerLogger(), channel.pipeline().lastContext(), scheduler,
        (request, response, generated) -> response.withHeader("x-hook", "generated " + generated));

    @Test
    void writesADataPlaneResponseOnceThroughTheHooks() throws InterruptedException {
        HttpRequest request = new HttpRequest().withPath("/");
        writer.markDataPlane(request);
        writer.markGenerated();

        writer.writeResponse(request, HttpResponse.notFoundResponse(), false);
        writer.writeResponse(request, new HttpResponse().withStatusCode(200), false);
        scheduler.shutdown();

        Http3HeadersFrame headers = channel.readOutbound();
        assertEquals("404", headers.headers().status().toString());
        assertEquals("generated true", headers.headers().get("x-hook").toString());
        assertEquals(0, ((Http3DataFrame) channel.readOutbound()).content().readableBytes());
        assertNull(channel.readOutbound());
    }

    @Test
    void failUnansweredWritesTheFailureResponseOnlyWhenNothingWasWritten() {
        writer.failUnanswered(new IllegalStateException("boom"));
        writer.failUnanswered(new IllegalStateException("again"));

        Http3HeadersFrame headers = channel.readOutbound();
        assertEquals("500", headers.headers().status().toString());
        assertEquals("boom", ((Http3DataFrame) channel.readOutbound()).content().toString(StandardCharsets.UTF_8));
        assertNull(channel.readOutbound());
    }
}
