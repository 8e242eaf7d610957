/*
 * Tests the offline audio cache through the page's NativeDL calls against a local HTTP server
 * whose handlers record each Range header. setUp starts the server and an activity, and each test
 * drives bridge.start, pause or del, then polls state() until the job leaves status 1. From the
 * assertions, state() answers [status, bytes, total, error], where 1 is running, 2 paused, 3
 * ready, 4 failed and 0 none. The slow flag makes the server trickle data, so a pause or delete
 * lands during a transfer.
 */
package com.dalratra.masmou3;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AudioCache;

/** The offline audio cache, through the page's calls on NativeDL, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled in setUp from Random(1), so every run serves the same 100000 bytes and the same
     * SHA-256.
     */
    final byte[] body = new byte[100_000];
    /** The Range header of each request, "" where there is none. */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    HttpServer server;
    String base;
    MainActivity activity;
    MainActivity.Bridge bridge;
    /** Sends the body 2 KB at a time, so a pause or delete lands mid-download. */
    volatile boolean slow;

    @Before public void setUp() throws Exception {
        new Random(1).nextBytes(body);
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a slow transfer does not hold up a
        // second request or a redirect hop.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/a.mp3", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            // Only the digits of the header are kept, so "bytes=4-" gives a start of 4 and the
            // reply is the body from byte 4 on.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            send(x, range == null ? 200 : 206, Arrays.copyOfRange(body, from, body.length));
        });
        // Ignores Range and always sends the whole file.
        server.createContext("/full.mp3", x -> { ranges.add(String.valueOf(x.getRequestHeaders().getFirst("Range"))); send(x, 200, body); });
        // /r/N redirects N times before it reaches /a.mp3.
        server.createContext("/r/", x -> {
            // "/r/5".substring(3) is "5".
            int n = Integer.parseInt(x.getRequestURI().getPath().substring(3));
            // n == 1 points at /a.mp3, so /r/N costs exactly N redirects before the file.
            x.getResponseHeaders().add("Location", n == 1 ? "/a.mp3" : "/r/" + (n - 1));
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = MainActivityTest.bridge(activity);
    }

    /**
     * Stops at once; a handler that is still sending ends in the catch inside send.
     */
    @After public void tearDown() { server.stop(0); }

    /**
     * Writes 2048-byte chunks, flushing each, so the client sees bytes arrive early. With slow
     * set, 100000 bytes make 49 chunks and about half a second of sleeps. An exception from a
     * client that closed mid-transfer is swallowed so the handler still closes the exchange.
     */
    void send(HttpExchange x, int code, byte[] data) throws java.io.IOException {
        x.sendResponseHeaders(code, data.length);
        try (OutputStream o = x.getResponseBody()) {
            for (int i = 0; i < data.length; i += 2048) {
                o.write(data, i, Math.min(2048, data.length - i));
                o.flush();
                if (slow) Thread.sleep(10);
            }
        } catch (Exception closedByClient) {
        }
        x.close();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** state() of one id, as the page asks for it. */
    JSONArray state(String id) throws Exception {
        // Sends a one-element JSON array of ids and picks this id's entry out of the returned
        // object.
        return new JSONObject(bridge.state("[\"" + id + "\"]")).getJSONArray(id);
    }

    /** state() of one id after its job has ended. */
    JSONArray finished(String id) throws Exception {
        // Polls every 10 ms while the status is 1, for at most 500 tries, about 5 s, and then
        // returns the state whatever it is.
        for (int i = 0; i < 500 && state(id).getInt(0) == 1; i++) Thread.sleep(10);
        return state(id);
    }

    /**
     * Spins until the bytes count is above zero, proving the transfer is under way, and has no
     * time limit.
     */
    void waitForBytes(String id) throws Exception {
        while (state(id).getLong(1) == 0) Thread.sleep(2);
    }

    @Test public void downloadReportsReadyAndGivesTheFilePath() throws Exception {
        bridge.start("s1", base + "/a.mp3", body.length, sha256(body));
        // Ready, with 100000 bytes of 100000 and an empty error.
        assertEquals("[3,100000,100000,\"\"]", finished("s1").toString());
        String path = bridge.path("s1");
        assertTrue(path.startsWith("file://") && path.endsWith("/audio/s1.mp3"));
        assertArrayEquals(body, Files.readAllBytes(new File(path.substring(7)).toPath()));
    }

    @Test public void pauseKeepsThePartFileAndStartResumesFromIt() throws Exception {
        slow = true;
        bridge.start("s2", base + "/a.mp3", body.length, sha256(body));
        waitForBytes("s2");
        bridge.pause("s2");
        // Waits for the job's task to end, so the part file no longer grows before its length is
        // read.
        activity.audioCache.jobs.get("s2").task.get();
        File part = activity.audioCache.partFile("s2");
        long kept = part.length();
        assertTrue(kept > 0 && kept < body.length);
        // Status 2 is paused, and a paused job gives no playable path.
        assertEquals(2, finished("s2").getInt(0));
        assertEquals("", bridge.path("s2"));

        slow = false;
        bridge.start("s2", base + "/a.mp3", body.length, sha256(body));
        assertEquals(3, finished("s2").getInt(0));
        // The first request had no Range, and the resume asked only for the bytes after the kept
        // length.
        assertEquals(Arrays.asList("", "bytes=" + kept + "-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(activity.audioCache.audioFile("s2").toPath()));
    }

    @Test public void delCancelsTheJobAndRemovesItsFiles() throws Exception {
        slow = true;
        bridge.start("s3", base + "/a.mp3", body.length, "");
        waitForBytes("s3");
        bridge.del("s3");
        assertFalse(activity.audioCache.partFile("s3").exists());
        // After del the state is all zeros, as for an id that was never started.
        assertEquals("[0,0,0,\"\"]", finished("s3").toString());

        slow = false;
        bridge.start("s3", base + "/a.mp3", body.length, "");
        finished("s3");
        bridge.del("s3");
        assertFalse(activity.audioCache.audioFile("s3").exists());
        assertEquals("", bridge.path("s3"));
    }

    @Test public void onlyTrustedUrlsAndValidIdsAreTaken() throws Exception {
        assertTrue(AudioCache.isTrustedUrl("https://example.org/a.mp3"));
        assertTrue(AudioCache.isTrustedUrl("http://localhost/a.mp3"));
        assertTrue(AudioCache.isTrustedUrl("http://127.0.0.1:8080/a.mp3"));
        assertTrue(AudioCache.isTrustedUrl("http://[::1]:8080/a.mp3"));
        assertFalse(AudioCache.isTrustedUrl("http://example.org/a.mp3"));
        assertFalse(AudioCache.isTrustedUrl("https://user@example.org/a.mp3"));
        assertFalse(AudioCache.isTrustedUrl("ftp://example.org/a.mp3"));
        assertFalse(AudioCache.isTrustedUrl(null));

        // Adds user info to the URL; the job fails before any request, so ranges stays empty.
        bridge.start("u", base.replace("//", "//user@") + "/a.mp3", 0, "");
        assertEquals("[4,0,0,\"untrusted url\"]", finished("u").toString());
        assertTrue(ranges.isEmpty());

        for (String id : new String[]{"../x", "", null}) {
            // Each id with a slash, an empty id and null must throw.
            try { bridge.start(id, base + "/a.mp3", 0, ""); fail(id); } catch (IllegalArgumentException expected) {}
        }
        // Bad ids and text that is not JSON both give an empty object rather than an error.
        assertEquals("{}", bridge.state("[\"a/b\"]"));
        assertEquals("{}", bridge.state("not json"));
    }

    @Test public void redirectsAreFollowedUpToFive() throws Exception {
        bridge.start("r5", base + "/r/5", body.length, "");
        assertEquals(3, finished("r5").getInt(0));
        bridge.start("r6", base + "/r/6", body.length, "");
        // Six hops are one more than the limit; the failed job still reports the total it was
        // given.
        assertEquals("[4,0,100000,\"invalid redirect chain\"]", finished("r6").toString());

        // An https server, with a certificate made here and trusted, that redirects to plain http.
        File keys = new File(activity.getCacheDir(), "keys.p12");
        char[] secret = "secret".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").start().waitFor();
        KeyStore store = KeyStore.getInstance(keys, secret);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, secret);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The same store feeds both key and trust managers, so the client trusts exactly the
        // server's own certificate.
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This changes the default factory for HttpsURLConnection across the JVM, not only for
        // this test.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", x -> { x.getResponseHeaders().add("Location", base + "/a.mp3"); x.sendResponseHeaders(302, -1); x.close(); });
        https.start();
        try {
            bridge.start("down", "https://127.0.0.1:" + https.getAddress().getPort() + "/", 0, "");
            // The https hop to a plain http URL must be refused by name.
            assertEquals("insecure redirect", finished("down").getString(3));
        } finally { https.stop(0); }
    }

    @Test public void theFileIsCheckedBeforeItIsPublished() throws Exception {
        // A 200 answer to a Range request starts the file over.
        Files.write(activity.audioCache.partFile("f").toPath(), "junk".getBytes());
        // The part file holds 4 bytes, so the request asks for "bytes=4-", but /full.mp3 answers
        // 200 with the whole body.
        bridge.start("f", base + "/full.mp3", body.length, sha256(body));
        assertEquals(3, finished("f").getInt(0));
        assertEquals(Arrays.asList("bytes=4-"), ranges);
        // The result equals the body, so the 4 stale bytes were dropped rather than kept in front.
        assertArrayEquals(body, Files.readAllBytes(activity.audioCache.audioFile("f").toPath()));

        bridge.start("size", base + "/a.mp3", body.length + 1, "");
        assertEquals("size mismatch 100000/100001", finished("size").getString(3));
        // A size mismatch leaves the part file in place.
        assertTrue(activity.audioCache.partFile("size").exists());

        bridge.start("hash", base + "/a.mp3", body.length, sha256(new byte[1]));
        assertEquals("[4,100000,100000,\"sha256 mismatch\"]", finished("hash").toString());
        // A hash mismatch deletes the part file and publishes nothing.
        assertFalse(activity.audioCache.partFile("hash").exists());
        assertEquals("", bridge.path("hash"));
    }

    @Test public void aSecondStartWhileAJobRunsMakesNoSecondRequest() throws Exception {
        slow = true;
        bridge.start("twice", base + "/a.mp3", body.length, "");
        // Starting an id whose job is still running must not open a second connection.
        bridge.start("twice", base + "/a.mp3", body.length, "");
        assertEquals(3, finished("twice").getInt(0));
        assertEquals(1, ranges.size());
    }
}
