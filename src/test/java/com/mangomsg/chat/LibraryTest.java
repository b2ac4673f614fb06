package com.mangomsg.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.enity.WKSyncReminder;
import com.xinbida.wukongim.entity.WKSyncChat;
import com.xinbida.wukongim.entity.WKSyncExtraMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import app.relay.ChatApi;
import app.relay.WebSocketRelay;
import app.retry.RetryAfterBase;
import app.wrapper.ObjectWrapper;
import app.wrapper.ObjectWrapperProxy;
import net.HttpManager;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okio.ByteString;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void chatApiSendsEachCallAsDeclaredAndParsesTheReplies() throws Exception {
        StandInServer server = Screens.signIn("u1", "t1", "Ann");
        ChatApi api = HttpManager.getInstance().create(ChatApi.class);
        // Version 0 asks for the full list, while a later version (3) gets an empty list.
        assertEquals(List.of("赌博", "诈骗"), api.syncSensitiveWords(0).blockingFirst().list);
        assertTrue(api.syncSensitiveWords(3).blockingFirst().list.isEmpty());
        assertEquals("代开发票", api.syncProhibitWords(0).blockingFirst().get(0).content);
        WKSyncReminder reminder = api.syncReminders(new JSONObject().fluentPut("version", 0)).blockingFirst().get(0);
        assertEquals("@Ann", reminder.text);
        WKSyncChat chats = api.syncConversations(new JSONObject().fluentPut("version", 0)).blockingFirst();
        assertEquals("g1", chats.conversations.get(0).channel_id);

        // The channel id holds a space to show that it is percent-encoded in the path, with g 1
        // becoming g%201; the type byte 2 becomes the next path segment.
        assertEquals(200, api.updateConversationExtra("g 1", (byte) 2, new JSONObject().fluentPut("draft", "未发")).blockingFirst().status);
        assertTrue(server.requests.contains("POST /v1/conversations/g%201/2/extra"));
        api.ackMessageSync(7).blockingFirst();
        assertEquals(7L, server.state.getJSONObject("im").getJSONObject("acks").getLongValue("u1"));
        api.revokeMessage("m5", "g1", (byte) 2, "c5").blockingFirst();
        // Revoke sends all four identifiers as query parameters, in this order.
        assertTrue(server.requests.contains("POST /v1/message/revoke?message_id=m5&channel_id=g1&channel_type=2&client_msg_no=c5"));
        WKSyncExtraMsg extra = api.syncMessageExtras(new JSONObject().fluentPut("extra_version", 0)).blockingFirst().get(0);
        assertEquals(1, extra.revoke);

        server.state.getJSONArray("messages").add(new JSONObject().fluentPut("message_seq", 90).fluentPut("channel_id", "g9").fluentPut("channel_type", 2)
                .fluentPut("from_uid", "u1").fluentPut("type", 1).fluentPut("content", "删掉我"));
        api.deleteMessages(new JSONArray().fluentAdd(new JSONObject().fluentPut("message_seq", 90).fluentPut("channel_id", "g9"))).blockingFirst();
        assertTrue(server.state.getJSONArray("messages").stream().noneMatch(m -> "g9".equals(((JSONObject) m).getString("channel_id"))));
    }

    @Test
    public void relayCarriesBytesBothWaysOverOneLoopbackListenerForSecureUrlsOnly() throws Exception {
        StandInServer.start();
        // A plain ws URL is refused with IOException; only wss URLs get a listener.
        assertThrows(IOException.class, () -> WebSocketRelay.startLocalServer("ws://localhost/chat"));
        try (MockWebServer echo = new MockWebServer()) {
            echo.useHttps(new HandshakeCertificates.Builder().heldCertificate(StandInServer.certificate).build().sslSocketFactory(), false);
            echo.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    // Prepends 0x2a to every binary frame, so the reply proves the bytes went
                    // through the far end and did not just loop back locally.
                    webSocket.send(new okio.Buffer().writeByte(0x2a).write(bytes).readByteString());
                }
            }));
            echo.start();
            int port = WebSocketRelay.startLocalServer("wss://localhost:" + echo.getPort() + "/chat");
            // A second start with another URL returns the same port, so only one listener is kept.
            assertEquals(port, WebSocketRelay.startLocalServer("wss://elsewhere.example/"));
            try (Socket client = new Socket("127.0.0.1", port)) {
                client.getOutputStream().write(new byte[]{1, 2, 3});
                // readNBytes blocks until four bytes arrive: the marker plus the three bytes sent.
                byte[] reply = client.getInputStream().readNBytes(4);
                assertArrayEquals(new byte[]{0x2a, 1, 2, 3}, reply);
            }
        }
    }

    @Test
    public void retryValuesAreEqualAndHashedByWaitAndPrintAsGiven() {
        RetryAfterBase wait = RetryAfterBase.of(1500);
        // An anonymous subclass with the same wait must equal the value from of, so equality rests
        // on getWaitMillis and not on the concrete class.
        RetryAfterBase other = new RetryAfterBase() {
            @Override
            public long getWaitMillis() {
                return 1500;
            }
        };
        assertEquals(wait, RetryAfterBase.of(1500));
        assertEquals(wait, other);
        assertNotEquals(wait, RetryAfterBase.of(1501));
        assertEquals(wait.hashCode(), RetryAfterBase.of(1500).hashCode());
        assertNotEquals(wait.hashCode(), RetryAfterBase.of(1501).hashCode());
        // The printed form shows the wait exactly as given, 1500, with no unit change.
        assertEquals("LogResponse{nextRequestWaitMillis=1500}", wait.toString());
    }

    @Test
    public void wrapperStubTurnsBindersIntoInterfaces() {
        // A null binder yields null rather than a proxy.
        assertNull(ObjectWrapper.ObjectWrapperStub.asInterface(null));
        ObjectWrapper.ObjectWrapperStub own = new ObjectWrapper.ObjectWrapperStub() {
        };
        // A stub passed in comes back as itself, so local calls skip the proxy.
        assertSame(own, ObjectWrapper.ObjectWrapperStub.asInterface(own));
        Binder foreign = new Binder();
        // A plain Binder is not a stub, so it is wrapped in ObjectWrapperProxy, which hands the
        // same binder back from asBinder.
        ObjectWrapper proxy = ObjectWrapper.ObjectWrapperStub.asInterface(foreign);
        assertTrue(proxy instanceof ObjectWrapperProxy);
        assertSame(foreign, proxy.asBinder());
    }
}
