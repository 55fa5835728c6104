/*
 * Checks that ReadHttpImg reports each fetch to its listener as three values: a success flag, a
 * bitmap and an error description. fetch() stores them in result and waits for them. An image
 * served by a local HTTP server comes back as true, a bitmap of the served width and no error. The
 * same URL, once that server has stopped, gives false, no bitmap and an error.
 */
package com.velvetra.demo.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.velvetra.demo.CallTestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadHttpImgTest {
    private Object[] result;

    private void fetch(String url) {
        ReadHttpImg task = new ReadHttpImg();
        task.addListener((success, bitmap, errdes) -> result = new Object[]{success, bitmap, errdes});
        task.getBitmapFromNet(url);
        CallTestBase.waitUntil(() -> result != null);
    }

    /** An image from a local HTTP server arrives as a bitmap; an unreachable URL as an error */
    @Test
    public void fetchesImageOrReportsError() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back through getAddress(), and a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/head.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        fetch("http://127.0.0.1:" + port + "/head.png");
        assertTrue((Boolean) result[0]);
        assertEquals(7, ((Bitmap) result[1]).getWidth());
        assertNull(result[2]);

        server.stop(0);
        // Clearing result is needed because fetch() waits only until result is non-null, so the
        // first fetch's leftover value would end the second wait at once.
        result = null;
        fetch("http://127.0.0.1:" + port + "/head.png");
        assertFalse((Boolean) result[0]);
        assertNull(result[1]);
        assertNotNull(result[2]);
    }
}
