package com.obneria.rivaljo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads through AudioCacheService from an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private final AudioCacheHost host = new AudioCacheHost();
	private final AudioCacheService service = host.create();
	private final CountDownLatch release = new CountDownLatch(1);
	private final HttpServer server;
	private final String base;

	public FileDownloaderTest() throws IOException {
		// Port 0 lets the system pick a free port, which the base URL reads back once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 sends a chunked body of unknown size, so the held loop can keep
			// appending to it.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			// The body starts as the path's bytes, which is what the first test compares against
			// each cached file.
			body.write(path.getBytes("UTF-8"));
			try {
				// Holds the download open, sending a little at a time, until the test ends
				for (int i = 0; i < 1000 && path.startsWith("/held") && !release.await(20, TimeUnit.MILLISECONDS); i++) {
					body.write(path.getBytes("UTF-8"));
					body.flush();
				}
			} catch (InterruptedException | IOException e) {
				// The client went away
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Opening the latch first makes any held handler leave its loop at once instead of sending
		// for up to about 20 seconds.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void downloadsItemsThenAnswersAlreadyInCache() throws IOException {
		host.start(AudioCacheHost.action("DOWNLOAD").putExtra("com.obneria.rivaljo.extra.FROM_URI", base + "/a.mp3")
				.putExtra("com.obneria.rivaljo.extra.AUTOPLAY", true));
		assertTrue(service.requestDownload(base + "/music/b.mp3", false, false));
		host.settle();
		for (String path : new String[] {"/a.mp3", "/music/b.mp3"}) {
			assertEquals(CacheStatus.DOWNLOADED, service.getStatus(base + path));
			assertTrue(service.hasFile(base + path));
			assertArrayEquals(path.getBytes("UTF-8"), Files.readAllBytes(new File(service.getFilePath(base + path)).toPath()));
		}
		int downloaded = 0;
		for (Intent intent : host.broadcasts) {
			if (!intent.getAction().endsWith(".DOWNLOADED")) continue;
			downloaded++;
			boolean autoplay = intent.getStringExtra("com.obneria.rivaljo.extra.FROM_URI").endsWith("/a.mp3");
			// The default is the opposite of the expected value, so a broadcast without the
			// AUTOPLAY extra fails here.
			assertEquals(autoplay, intent.getBooleanExtra("com.obneria.rivaljo.extra.AUTOPLAY", !autoplay));
		}
		assertEquals(2, downloaded);
		// Asking again for a file already on disk answers with an ALREADY_IN_CACHE broadcast and
		// moves its status to READY.
		assertTrue(service.requestDownload(base + "/a.mp3", false, true));
		host.settle();
		assertEquals(base + "/a.mp3", host.broadcast("ALREADY_IN_CACHE").getStringExtra("com.obneria.rivaljo.extra.FROM_URI"));
		assertEquals(CacheStatus.READY, service.getStatus(base + "/a.mp3"));
	}

	@Test
	public void cancelStopsARunningDownload() {
		String url = base + "/held.mp3";
		service.requestDownload(url, false, false);
		// Waiting for DOWNLOADING makes the cancel hit a transfer that has started rather than one
		// still queued.
		host.waitFor(() -> service.getStatus(url) == CacheStatus.DOWNLOADING);
		service.cancelDownload(url);
		host.settle();
		assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void htmlAnswerEndsInErrorWithNoFile() {
		service.requestDownload(base + "/page.html", false, false);
		host.settle();
		assertEquals(CacheStatus.ERROR, service.getStatus(base + "/page.html"));
		assertFalse(service.hasFile(base + "/page.html"));
		assertFalse(new File(service.getFilePath(base + "/page.html")).exists());
		// The error message names the content type the server returned.
		assertTrue(host.broadcast("ERROR").getStringExtra("com.obneria.rivaljo.extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void offlineQueuesNothing() {
		ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline, so the request is refused, nothing
		// is stored and no service is started.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(service.requestDownload(base + "/a.mp3", false, false));
		assertFalse(service.containsItem(base + "/a.mp3"));
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
