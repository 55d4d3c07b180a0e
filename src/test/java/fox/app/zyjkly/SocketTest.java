package fox.app.zyjkly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fox.core.comm.socket.ConnectionState;
import fox.core.comm.socket.ContentType;
import fox.core.comm.socket.IConnectionStateListener;
import fox.core.comm.socket.IMessageCallback;
import fox.core.comm.socket.IMessageService;
import fox.core.comm.socket.Message;
import fox.core.comm.socket.MessageDispatcher;
import fox.core.comm.socket.MessageHandler;
import fox.core.comm.socket.MessageParser;
import fox.core.comm.socket.MessageType;
import fox.core.comm.socket.ReportMonitor;
import fox.core.comm.socket.RequestMessage;
import fox.core.comm.socket.ResponseMessage;
import fox.core.comm.socket.SocketMsgChannel;
import fox.core.util.NetworkUtil;

import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fox.server.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The socket message channel (fox.core.comm.socket) against the stand-in message server. */
public class SocketTest extends AppTest {

    private MessageServer server;
    private MessageDispatcher dispatcher;
    private String uri;

    @Before
    public void connect() throws Exception {
        launch();
        // Port 0 lets the server pick a free port, which getPort reads back to build the uri.
        server = new MessageServer(0, "127.0.0.1").start();
        uri = "socket://127.0.0.1:" + server.getPort();
        dispatcher = MessageDispatcher.getInstance();
        // The dispatcher is a singleton shared by all tests, so it is initialised here and
        // destroyed in stop around every test.
        dispatcher.init();
    }

    @After
    public void stop() throws Exception {
        dispatcher.destroy();
        server.close();
    }

    private static void waitFor(List<?> list, int size) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds (about 5 s) and returns silently either way;
        // the caller's assertion then reports any shortfall.
        for (int i = 0; i < 500 && list.size() < size; i++) {
            Thread.sleep(10);
        }
    }

    /** A callback that notes what it hears in the list. */
    private static IMessageCallback noting(final List<String> heard) {
        // Each callback kind becomes one line such as "message 200 hello", so a test can compare
        // the list's toString with the exact sequence expected.
        return new IMessageCallback() {
            @Override
            public void onMessage(String destAddress, String statusCode, Object content) {
                heard.add("message " + statusCode + " " + content);
            }

            @Override
            public void onException(String destAddress, String statusCode, Object reason) {
                heard.add("exception " + statusCode + " " + reason);
            }

            @Override
            public void onReport(String destAddress, String statusCode, Object reportInformation) {
                heard.add("report " + statusCode + " " + reportInformation);
            }
        };
    }

    @Test
    public void connectBuildsTheSessionFromTheHandshakeAndDisconnectsAreHeard() throws Exception {
        // Both lists are synchronized because the listener is also called from the channel's read
        // thread.
        final List<ConnectionState> states = Collections.synchronizedList(new ArrayList<ConnectionState>());
        final List<Object> reasons = Collections.synchronizedList(new ArrayList<Object>());
        dispatcher.getMessageChannel().addConnectionStateListener(new IConnectionStateListener() {
            @Override
            public void onMessage(ConnectionState state, String msg, Object e) {
                reasons.add(e);
                states.add(state);
            }
        });
        assertTrue(dispatcher.connect(uri));
        // The logical address and the session id are what the server's handshake assigns to this
        // first connection.
        assertEquals("127.0.0.1|127.0.1.1", dispatcher.getLocalLogicalAddr());
        assertEquals("7F000017F00011", dispatcher.getSessionId());
        String local = dispatcher.getLocalAddress();
        assertNotEquals(dispatcher.getCurrentRemoteAddress(), local);
        // The local address is this device's IP with the client's own port, which must differ from
        // the server's port.
        assertTrue(local, local.startsWith(NetworkUtil.getLocalIP() + ":") && !local.endsWith(":" + server.getPort()));
        // A second connect while already connected still returns true but fires no second
        // CONNECTED event, as the single-element list shows.
        assertTrue(dispatcher.connect(uri));
        assertEquals(Collections.singletonList(ConnectionState.CONNECTED), states);

        dispatcher.disconnect();
        assertFalse(dispatcher.getMessageChannel().isConnected());
        // disconnect reports DISCONNECTED by the time it returns; waitFor then gives the read
        // thread time to report its own socket closing before the next connect.
        assertEquals(ConnectionState.DISCONNECTED, states.get(1));
        waitFor(states, 4); // the read thread hears its socket close too

        // the server closing the connection is heard as the end of the stream
        assertTrue(dispatcher.connect(uri));
        // The reconnect is given the next logical address, ending in .2 instead of .1.
        assertEquals("127.0.0.1|127.0.1.2", dispatcher.getLocalLogicalAddr());
        states.clear();
        reasons.clear();
        // Closing from the server side makes the read thread hit end of stream, reported first as
        // EXCEPTION with an EOFException reason and then as DISCONNECTED.
        server.close();
        waitFor(states, 2);
        assertEquals(Arrays.asList(ConnectionState.EXCEPTION, ConnectionState.DISCONNECTED), states);
        assertTrue(String.valueOf(reasons.get(0)), reasons.get(0) instanceof EOFException);
        assertFalse(dispatcher.getMessageChannel().isConnected());
    }

    @Test
    public void requestsToTheServerAnswerTheirCallersAndAnUnknownModule400() throws Exception {
        dispatcher.connect(uri);
        MessageHandler handler = dispatcher.getMessageHandler("app");
        // syncSend blocks for up to 5000 ms and returns the echoed content itself.
        assertEquals("hi", handler.syncSend(MessageType.Request, null, "echo", "echo", "hi", ContentType.String_UTF8, 5000));

        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        IMessageCallback callback = noting(heard);
        handler.asyncSend(MessageType.Request, "127.0.0.1", "echo", "echo", "hello", ContentType.String_UTF8, callback);
        waitFor(heard, 2);
        // asyncSend reports status 100 "connected" first, then delivers the echo with status 200.
        assertEquals("[report 100 connected, message 200 hello]", heard.toString());

        heard.clear();
        handler.asyncSend(MessageType.Request, "127.0.0.1", "nosuch", "echo", "hello", ContentType.String_UTF8, callback);
        waitFor(heard, 1);
        // An unknown module comes back through onException with status 400 and the server's error
        // text.
        assertEquals("[exception 400 the module[nosuch],not exist]", heard.toString());
        try {
            handler.syncSend(MessageType.Request, null, "nosuch", "echo", "hi", ContentType.String_UTF8);
            fail("an unknown module answered");
        } catch (Exception expected) {
            // The synchronous form throws instead, its message combining the status code and the
            // error text.
            assertEquals("statusCode[400],errorInformation[the module[nosuch],not exist]", expected.getMessage());
        }
    }

    @Test
    public void requestsFromTheServerRunTheAppsServices() throws Exception {
        dispatcher.connect(uri);
        MessageHandler handler = dispatcher.getMessageHandler("app");
        handler.addMessageService("greet", new IMessageService() {
            @Override
            public ResponseMessage run(String srcAddr, RequestMessage request, ReportMonitor reportMonitor) {
                if ("nobody".equals(request.getContent())) {
                    throw new IllegalArgumentException("nobody to greet");
                }
                return new ResponseMessage("hello " + request.getContent(), ContentType.String_UTF8);
            }
        });

        // The server sends a request to the client's logical address, module app, service greet;
        // the handler reports 100 once before replying 200.
        MessageServer.Reply reply = server.request("127.0.1.1", "app", "greet", "t/utf8", "Li".getBytes("UTF-8"), 5000);
        assertEquals("[100]", reply.reports.toString());
        assertEquals("200", reply.status);
        assertEquals("hello Li", new String(reply.content, "UTF-8"));

        reply = server.request("127.0.1.1", "app", "greet", "t/utf8", "nobody".getBytes("UTF-8"), 5000);
        assertEquals("500", reply.status);
        // An exception thrown in the service is answered with 500, its message,
        // MessageHandler.SPLIT and further text.
        assertTrue(new String(reply.content, "UTF-8").startsWith("nobody to greet" + MessageHandler.SPLIT));

        reply = server.request("127.0.1.1", "app", "nosuch", "t/utf8", new byte[0], 5000);
        assertEquals("400", reply.status);
        // A service name the handler does not know is answered with 400.
        assertTrue(new String(reply.content, "UTF-8").startsWith("the message service[nosuch],not exist"));
    }

    @Test
    public void contentTypesAndCompressionSurviveTheRoundTrip() throws Exception {
        dispatcher.connect(uri);
        MessageHandler handler = dispatcher.getMessageHandler("app");
        String chinese = "中文消息";
        for (ContentType type : new ContentType[]{ContentType.String_UTF8, ContentType.String_GBK,
                ContentType.String_GB2312, ContentType.String_GB18030}) {
            // Each of these Chinese charsets must carry the text out and back unchanged.
            assertEquals(chinese, handler.syncSend(MessageType.Request, null, "echo", "echo", chinese, type, 5000));
        }
        assertEquals("café", handler.syncSend(MessageType.Request, null, "echo", "echo", "café", ContentType.String_ISO_8859_1, 5000));
        // The bytes include 0, 0xff and CR LF pairs, which a binary body must return byte for
        // byte.
        byte[] bytes = {0, 1, (byte) 0xff, 13, 10, 13, 10};
        assertArrayEquals(bytes, (byte[]) handler.syncSend(MessageType.Request, null, "echo", "echo", bytes, ContentType.Binary_Array, 5000));

        StringBuilder big = new StringBuilder();
        // The loop appends text and the current length until the string passes 4000 characters, so
        // the message is large enough for the zip encoding checked below.
        while (big.length() < 4000) {
            big.append("消息").append(big.length());
        }
        assertEquals(big.toString(), handler.syncSend(MessageType.Request, null, "echo", "echo", big.toString(), ContentType.String_UTF8, 5000));
        handler.addMessageService("big", new IMessageService() {
            @Override
            public ResponseMessage run(String srcAddr, RequestMessage request, ReportMonitor reportMonitor) throws Exception {
                // The service decodes the raw bytes as GBK and answers as GBK text, so the server
                // reads the reply with the same charset.
                return new ResponseMessage(new String((byte[]) request.getContent(), "GBK"), ContentType.String_GBK);
            }
        });
        MessageServer.Reply reply = server.request("127.0.1.1", "app", "big", "b/array", big.toString().getBytes("GBK"), 5000);
        // The big reply comes back zipped while the short one below has encoding none, so the
        // encoding depends on the content.
        assertEquals("zip", reply.encoding);
        assertEquals(big.toString(), new String(reply.content, "GBK"));
        reply = server.request("127.0.1.1", "app", "big", "b/array", chinese.getBytes("GBK"), 5000);
        assertEquals("none", reply.encoding);
        assertEquals(chinese, new String(reply.content, "GBK"));
    }

    @Test
    public void aFailedSendOrALostConnectionLeavesNoCallbackBehind() throws Exception {
        dispatcher.connect(uri);
        MessageHandler handler = dispatcher.getMessageHandler("lost");
        // Reflection reads the handler's private map of pending callbacks, which must be empty
        // after each failure.
        Field callbacks = MessageHandler.class.getDeclaredField("msgCallbackMap");
        callbacks.setAccessible(true);
        try {
            // A String sent as Binary_Array fails with ClassCastException, and no callback entry
            // may remain for it.
            handler.syncSend(MessageType.Request, null, "echo", "echo", "not bytes", ContentType.Binary_Array, 5000);
            fail("text was sent as bytes");
        } catch (ClassCastException expected) {
            assertEquals(Collections.emptyMap(), callbacks.get(handler));
        }

        // the server leaves a redirect unanswered: the lost connection fails it once
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // The server leaves this Redirect unanswered, so its callback stays pending in the map.
        handler.asyncSend(MessageType.Redirect, "127.0.0.1", "echo", "echo", "hello", ContentType.String_UTF8, noting(heard));
        // Closing the server fails the pending callback with 400 "end of stream"; the second
        // connection, lost the same way, must not call it again.
        server.close();
        waitFor(heard, 1);
        server = new MessageServer(0, "127.0.0.1").start();
        dispatcher.connect("socket://127.0.0.1:" + server.getPort());
        server.close();
        // Polls until the channel notices the lost connection, for about 5 s at most.
        for (int i = 0; i < 500 && dispatcher.getMessageChannel().isConnected(); i++) {
            Thread.sleep(10);
        }
        assertEquals("[exception 400 end of stream]", heard.toString());
        assertEquals(Collections.emptyMap(), callbacks.get(handler));
    }

    @Test
    public void anEmptyHeaderValueKeepsTheHeadersAfterIt() throws Exception {
        // The parser works on its own, with no connection: a message is encoded and then decoded.
        MessageParser parser = new MessageParser();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("msgT", "request");
        headers.put("des", "127.0.0.1/echo/echo");
        headers.put("cnT", "t/utf8");
        // An empty seId sits among the other headers; decoding must keep it as empty and still
        // read des and the content.
        headers.put("seId", "");
        Message message = parser.decodeMessage(parser.encodeMessage(new Message(headers, "hi")));
        assertEquals("", message.getHeader("seId"));
        assertEquals("127.0.0.1/echo/echo", message.getHeader("des"));
        assertEquals("hi", message.getContent());
    }

    @Test
    public void messagesSentAtOnceFromManyThreadsKeepTheirFrames() throws Exception {
        dispatcher.connect(uri);
        final MessageHandler handler = dispatcher.getMessageHandler("app");
        // a slow network: each write to the connection takes a moment
        Field output = SocketMsgChannel.class.getDeclaredField("output");
        output.setAccessible(true);
        final OutputStream wire = (OutputStream) output.get(dispatcher.getMessageChannel());
        // Each write sleeps 1 ms, widening the window in which concurrent senders could interleave
        // bytes inside a frame.
        output.set(dispatcher.getMessageChannel(), new FilterOutputStream(wire) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                wire.write(b, off, len);
            }
        });
        final List<String> failed = Collections.synchronizedList(new ArrayList<String>());
        List<Thread> threads = new ArrayList<Thread>();
        // Four threads each send 25 Notify messages, so 100 frames are written concurrently.
        for (int t = 0; t < 4; t++) {
            final String text = "thread" + t + " message ";
            threads.add(new Thread() {
                public void run() {
                    for (int i = 0; i < 25; i++) {
                        try {
                            handler.asyncSend(MessageType.Notify, "127.0.0.1", "echo", "echo", text + i, ContentType.String_UTF8);
                        } catch (Exception e) {
                            failed.add(String.valueOf(e));
                        }
                    }
                }
            });
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // the server read every frame whole: the same connection still answers
        assertEquals(Collections.emptyList(), failed);
        // A garbled frame would break the server's parsing. A syncSend that still echoes, and a
        // logical address that still ends in .1, show the same connection survived without
        // reconnecting.
        assertEquals("hi", handler.syncSend(MessageType.Request, null, "echo", "echo", "hi", ContentType.String_UTF8, 5000));
        assertEquals("127.0.0.1|127.0.1.1", dispatcher.getLocalLogicalAddr());
    }
}
