// Backend stand-in (stubs/server): a small working replacement for the app's backend server, which can't be
// had here. It serves the app's REST endpoints (Api) and its chat socket (Chat, socket.io on netty-socketio) on
// one loopback port, with all state in memory (Store). Start: see README, "Backend stand-in".
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.handler.ClientHead;
import com.corundumstudio.socketio.messages.PacketsMessage;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.scheduler.CancelableScheduler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class BackendServer {

    /** Loopback only; the port comes from the setting backend.port (system property or BACKEND_PORT). */
    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8089;

    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").disableHtmlEscaping().create();

    public final Store store = new Store();
    public final int port;
    private final Chat chat;
    private final Api api;
    private final SocketIOServer socketServer;
    private final ChannelGroup connections = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public BackendServer(int port) {
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(port);
        config.setContext("/chat/socket.io");
        config.setAllowCustomRequests(true);
        config.setHttpCompression(false);
        config.setMaxHttpContentLength(64 * 1024 * 1024);
        config.setMaxFramePayloadLength(1024 * 1024);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        socketServer = new SocketIOServer(config);
        chat = new Chat(store, socketServer);
        api = new Api(store, chat);
        // REST requests pass the socket.io handlers (allowCustomRequests) and end in Http before the wrong-URL blocker;
        // the initializer this replaces is never started, so its timer is released here
        try {
            Field replaced = SocketIOServer.class.getDeclaredField("pipelineFactory");
            Field timer = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
            replaced.setAccessible(true);
            timer.setAccessible(true);
            ((CancelableScheduler) timer.get(replaced.get(socketServer))).shutdown();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        socketServer.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addFirst("connections", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        connections.add(ctx.channel());
                        super.channelActive(ctx);
                    }
                });
                pipeline.addBefore("wrongUrlBlocker", "restApi", new Http());
                pipeline.addBefore("packetHandler", "upgradeNoops", new UpgradeNoops());
            }
        });
    }

    public BackendServer start() {
        socketServer.start();
        System.out.println("Backend stand-in listening on http://" + HOST + ":" + port + "/");
        return this;
    }

    public void stop() {
        socketServer.stop();
    }

    /** The network drops: every open connection to the server is cut (clients connect again as they do). */
    public void dropConnections() {
        connections.close().awaitUninterruptibly();
    }

    /** Codes and mails the server sends (OTP, password reset); printed, since no SMS or mail leaves this machine. */
    public String lastMessageTo(String recipient) {
        synchronized (store) {
            for (int i = store.outbox.size() - 1; i >= 0; i--) {
                if (store.outbox.get(i)[0].equals(recipient)) return store.outbox.get(i)[1];
            }
            return null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        String setting = System.getProperty("backend.port", System.getenv().getOrDefault("BACKEND_PORT", "" + DEFAULT_PORT));
        new BackendServer(Integer.parseInt(setting)).start();
        Thread.currentThread().join();
    }

    /** An error answer: the body is {"error":{"code":..,"message":..,"status":..}}, which the app parses. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        JsonObject body() {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", getMessage());
            error.addProperty("status", status);
            JsonObject body = new JsonObject();
            body.add("error", error);
            return body;
        }
    }

    static ApiError badRequest(String message) { return new ApiError(400, 40001, message); }

    static ApiError notFound(String what) { return new ApiError(404, 40401, what + " not found"); }

    static ApiError forbidden(String message) { return new ApiError(403, 40301, message); }

    /** A body that is not JSON, e.g. a PDF. */
    static final class Raw {
        final byte[] bytes;
        final String type;

        Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** One request as the routes see it. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, List<String>> query;
        final Map<String, String> params = new HashMap<>();
        final FullHttpRequest http;
        final byte[] body;

        Req(FullHttpRequest http) {
            this.http = http;
            QueryStringDecoder decoder = new QueryStringDecoder(http.uri());
            method = http.method().name();
            path = decoder.path();
            query = decoder.parameters();
            body = ByteBufUtil.getBytes(http.content());
        }

        String p(String name) { return params.get(name); }

        String header(String name) { return http.headers().get(name); }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String requireQ(String name) {
            String value = q(name);
            if (value == null || value.isEmpty()) throw badRequest("query parameter " + name + " is required");
            return value;
        }

        JsonObject json() {
            try {
                JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (element.isJsonObject()) return element.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // answered below
            }
            throw badRequest("a JSON object body is required");
        }

        /** Multipart form: text fields into fields, files into files (name, bytes). */
        void multipart(Map<String, String> fields, List<Object[]> files) throws Exception {
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), http);
            try {
                for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                    if (data instanceof FileUpload) {
                        FileUpload file = (FileUpload) data;
                        files.add(new Object[] {file.getFilename(), file.get(), file.getContentType()});
                    } else if (data instanceof Attribute) {
                        fields.put(data.getName(), ((Attribute) data).getValue());
                    }
                }
            } finally {
                decoder.destroy();
            }
        }
    }

    /**
     * While a socket moves from polling to its websocket, its polls are answered with NOOP every 100 ms until it sends
     * the upgrade packet, as engine.io servers do. netty-socketio answers the probe with one NOOP only: a client that
     * reads it before the probe's pong polls again and waits for that poll to end, until the upgrade times out.
     */
    private static final class UpgradeNoops extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof PacketsMessage && ((PacketsMessage) msg).getTransport() == Transport.WEBSOCKET
                    && "2probe".equals(((PacketsMessage) msg).getContent().toString(StandardCharsets.UTF_8))) {
                ClientHead client = ((PacketsMessage) msg).getClient();
                ctx.executor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (client.getCurrentTransport() != Transport.POLLING || !ctx.channel().isActive()) return;
                        if (client.getPacketsQueue(Transport.POLLING).isEmpty()) client.send(new Packet(PacketType.NOOP), Transport.POLLING);
                        ctx.executor().schedule(this, 100, TimeUnit.MILLISECONDS);
                    }
                }, 100, TimeUnit.MILLISECONDS);
            }
            super.channelRead(ctx, msg);
        }
    }

    /** Netty end of the REST API: turns a request into Api.handle's answer. */
    private final class Http extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            int status = 200;
            byte[] bytes;
            String type = "application/json; charset=utf-8";
            try {
                Object answer;
                Req req = new Req(request);
                synchronized (store) {
                    answer = api.handle(req);
                }
                if (answer == null) {
                    status = 204;
                    bytes = new byte[0];
                } else if (answer instanceof Raw) {
                    bytes = ((Raw) answer).bytes;
                    type = ((Raw) answer).type;
                } else {
                    bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
                }
            } catch (ApiError e) {
                status = e.status;
                bytes = GSON.toJson(e.body()).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                bytes = GSON.toJson(new ApiError(500, 50001, String.valueOf(e)).body()).getBytes(StandardCharsets.UTF_8);
            }
            boolean head = "HEAD".equals(request.method().name());
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(status), head ? Unpooled.EMPTY_BUFFER : Unpooled.wrappedBuffer(bytes));
            if (status != 204) response.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
            HttpUtil.setContentLength(response, head || status == 204 ? 0 : bytes.length);
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            HttpUtil.setKeepAlive(response, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(response);
            } else {
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    static List<String> split(String commaList) {
        List<String> values = new ArrayList<>();
        if (commaList != null) {
            for (String value : commaList.split(",")) if (!value.trim().isEmpty()) values.add(value.trim());
        }
        return values;
    }
}
