package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ResourceLeakDetector;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the TV pairing server (the host com.tortelor.stwidgets.tv.TVSetup names), which
 * can't be had here. On 127.0.0.1 it hands out pairing codes (GET /pair/code -> {"code": str})
 * and, through netty-socketio's socket.io server (the protocol of socket.io-client 1.x), opens the
 * namespace /<code> that the TV connects to. pair(code) is what the pairing page does when the user
 * enters the code the TV shows: it signs in to the hub stand-in and sends the TV the hub's token
 * as the event auth_token {"data": token}, at once or as soon as the TV is connected. Used by the
 * tests and by the README's start command.
 */
public final class PairingStandIn implements Closeable {
    private final HubStandIn hub;
    private final int port;
    private final SocketIOServer server;
    /** Codes handed out, each with the token once paired ("" before). */
    private final Map<String, String> codes = new HashMap<>();
    /** Codes whose TV is connected. */
    private final Set<String> connected = new HashSet<>();

    /** Starts on a free port of 127.0.0.1; paired TVs get tokens of the given hub. */
    public static PairingStandIn start(HubStandIn hub) throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        return new PairingStandIn(hub, port);
    }

    private PairingStandIn(HubStandIn hub, int port) {
        this.hub = hub;
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // Requests other than socket.io's go on to the code page below, uncompressed.
        config.setAllowCustomRequests(true);
        config.setHttpCompression(false);
        // The server's own channel initializer, which this one replaces, is never started or
        // released: netty's leak report of its timer would only be noise.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.DISABLED);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "codePage", new CodePage());
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        server.stop();
    }

    /** The user enters the code (spaces allowed) on the pairing page. False for an unknown code. */
    public synchronized boolean pair(String code) {
        String name = code.replace(" ", "");
        if (!codes.containsKey(name)) {
            return false;
        }
        codes.put(name, hub.issueToken());
        sendToken(name);
        return true;
    }

    private synchronized String newCode() {
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
        codes.put(code, "");
        // The server answers a connect after its connect listeners, and socket.io-client 1.x hands
        // events that come before that answer to listeners with the event name in front: the TV
        // counts as connected a moment later.
        server.addNamespace("/" + code).addConnectListener(client -> CompletableFuture
                .delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() -> connected(code)));
        return code;
    }

    private synchronized void connected(String code) {
        connected.add(code);
        sendToken(code);
    }

    private void sendToken(String code) {
        if (connected.contains(code) && !codes.get(code).isEmpty()) {
            server.getNamespace("/" + code).getBroadcastOperations()
                    .sendEvent("auth_token", Collections.singletonMap("data", codes.get(code)));
        }
    }

    /** GET /pair/code; anything else that is not socket.io's answers 404. */
    private final class CodePage extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            FullHttpRequest request = (FullHttpRequest) msg;
            boolean codeRequest = request.method().equals(HttpMethod.GET)
                    && new QueryStringDecoder(request.uri()).path().equals("/pair/code");
            request.release();
            String body = codeRequest ? "{\"code\":\"" + newCode() + "\"}" : "{\"error\":\"not found\"}";
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    codeRequest ? HttpResponseStatus.OK : HttpResponseStatus.NOT_FOUND,
                    Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
