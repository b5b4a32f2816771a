package jp.co.solnevan.mtl.camerancollage.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrarTest {

    @Test
    public void registrationPostsTheDeviceAndKeepsItsUuid() throws Exception {
        final BlockingQueue<String> posts = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        System.setProperty("camerancollage.registration.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/devices");
        try {
            DeviceRegistrar.registerDevice("token1");
            String body = posts.poll(10, TimeUnit.SECONDS);
            assertTrue(body, body.contains("deviceToken=token1"));
            for (long end = System.currentTimeMillis() + 10000;
                 AppSettings.getInstance().getUuid().isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            String uuid = AppSettings.getInstance().getUuid();
            assertTrue(body, !uuid.isEmpty() && body.contains("uuid=" + uuid));
            assertEquals(uuid, DeviceRegistrar.getDeviceUuid());
        } finally {
            System.clearProperty("camerancollage.registration.url");
            server.stop(0);
        }
    }
}
