/*
 * Each test starts a JDK HttpServer on a free loopback port with four contexts, launches the app
 * through AppHarness and creates a "utilities" object with id "u1". The test then calls its
 * methods with JSON arguments and checks the answer, the files left in the app's files or cache
 * directory, and the progress events found in the scripts the app ran. The /up handler records
 * what it received in fields so the multipart layout can be compared byte for byte. The /slow
 * handler drains its body slowly so that a cancel arrives mid-upload. An error answer has the form
 * "null, {...}" rather than a JSON object.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Download, upload and unzip from the page, against an HTTP server on 127.0.0.1 started here. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private HttpServer server;
	/**
	 * Written by the /up handler on a server thread and read by the test only after the upload's
	 * answer has returned.
	 */
	private String uploaded;
	private String uploadType;
	private AppHarness app;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", exchange -> {
			final byte[] body = "hello download".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Test", "yes");
			// The declared length is the byte count of "hello download", 14, which the download
			// test expects back as "length".
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/secret", exchange -> {
			// A length of -1 sends the 401 with no body at all.
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		server.createContext("/up", exchange -> {
			uploadType = exchange.getRequestHeaders().getFirst("Content-Type");
			uploaded = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			final byte[] body = "stored".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// reads 4 KB per 10 ms, so a large body is still being sent when the page cancels
		server.createContext("/slow", exchange -> {
			try (InputStream body = exchange.getRequestBody()) {
				// Each read gets at most 4096 bytes, so the 24 MiB body of the cancel test needs
				// at least 6144 reads, about 61 s, far longer than the test waits before
				// cancelling.
				while (body.read(new byte[4096]) >= 0) {
					Thread.sleep(10);
				}
			} catch (final IOException | InterruptedException e) {
				// the app stopped sending
			}
			exchange.close();
		});
		// With a thread pool, a slow /slow exchange does not hold up later requests to /up; the
		// cancel test relies on this for its second upload.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		app = AppHarness.launch();
		// Every call below addresses this object by its id "u1".
		app.create("utilities", "u1");
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges such as a
		// still-draining /slow.
		server.stop(0);
	}

	private String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private JSONObject answer(final String method, final String args) throws Exception {
		return new JSONObject(app.answer("u1", method, args));
	}

	private boolean sawEvent(final String eventName) {
		// An event counts as seen when any script the app ran contains the object id and the event
		// name in quotes, e.g. "'u1', 'onDownloadProgress'".
		return app.scripts().stream().anyMatch(s -> s.contains("'u1', '" + eventName + "'"));
	}

	@Test
	public void downloadSavesTheBodyAndAnswersStatusLengthAndHeaders() throws Exception {
		final JSONObject result = answer("download",
			"{\"source\":\"" + url("/data") + "\",\"destination\":\"file:///files/dl.txt\"}");

		assertEquals(200, result.getInt("httpStatus"));
		assertEquals(14, result.getInt("length"));
		// The JDK server stores header names with only their first letter upper case, so "X-Test"
		// reaches the app as "X-test".
		assertEquals("yes", result.getJSONObject("headers").getString("X-test"));
		assertEquals("hello download", new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "dl.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(sawEvent("onDownloadProgress"));
	}

	@Test
	public void downloadRefusedWithStatus401AnswersError1004AndLeavesNoFile() throws Exception {
		final String answer = app.answer("u1", "download",
			"{\"source\":\"" + url("/secret") + "\",\"destination\":\"file:///files/dl.txt\"}");

		// The answer itself is the assertion message, so a failure shows what the app replied.
		assertTrue(answer, answer.startsWith("null, {\"code\":1004,"));
		// A refused download must not create the destination file.
		assertFalse(new File(app.activity.getFilesDir(), "dl.txt").exists());
	}

	@Test
	public void uploadPostsFileAndDataAsMultipart() throws Exception {
		Files.write(new File(app.activity.getFilesDir(), "up.txt").toPath(), "file body".getBytes(StandardCharsets.UTF_8));
		final JSONObject result = answer("upload", "{\"destination\":\"" + url("/up") + "\",\"files\":["
			+ "{\"path\":\"file:///files/up.txt\",\"name\":\"doc\",\"filename\":\"up.txt\",\"contentType\":\"text/plain\"},"
			+ "{\"data\":\"inline\",\"name\":\"note\"}]}");

		assertEquals(201, result.getInt("httpStatus"));
		assertEquals("stored", result.getString("response"));
		// Takes everything after "boundary=" (9 characters) in the recorded Content-Type as the
		// boundary.
		final String boundary = uploadType.substring(uploadType.indexOf("boundary=") + 9);
		// The file part carries the given name, filename and content type; the inline "data" part
		// has no filename and gets application/octet-stream; each part is binary and the closing
		// boundary ends with "--".
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"up.txt\"\r\n"
			+ "Content-Type: text/plain\r\nContent-Transfer-Encoding: binary\r\n\r\nfile body\r\n"
			+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n"
			+ "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\ninline\r\n"
			+ "--" + boundary + "--\r\n", uploaded);
		assertTrue(sawEvent("onUploadProgress"));
	}

	@Test
	public void cancelledUploadAnswers1003DeletesItsBodyAndTheNextUploadRuns() throws Exception {
		// 24 << 20 is 25,165,824 bytes of zeros, large enough that the slow server is still
		// reading when the cancel arrives.
		Files.write(new File(app.activity.getFilesDir(), "big.bin").toPath(), new byte[24 << 20]);
		// call starts the upload without waiting; the string it returns is passed to answer later
		// to collect this upload's reply.
		final String upload = app.call("u1", "upload", "{\"destination\":\"" + url("/slow") + "\",\"files\":["
			+ "{\"path\":\"file:///files/big.bin\",\"name\":\"big\"}]}");
		// Waits at most 1000 × 10 ms, 10 s, for the first progress event so that the cancel lands
		// while the body is being sent.
		for (int i = 0; i < 1000 && !sawEvent("onUploadProgress"); i++) {
			Thread.sleep(10);
		}
		assertEquals("", app.answer("u1", "cancelUpload", "null"));
		assertTrue(app.answer(upload).startsWith("null, {\"code\":1003,"));
		// No cache file whose name starts with "upload" may be left after the cancel.
		assertEquals(0, app.activity.getCacheDir().list((dir, name) -> name.startsWith("upload")).length);

		Files.write(new File(app.activity.getFilesDir(), "up.txt").toPath(), "again".getBytes(StandardCharsets.UTF_8));
		// This file entry has only a path, with no name, filename or content type, and the upload
		// must still succeed with 201.
		assertEquals(201, answer("upload", "{\"destination\":\"" + url("/up") + "\",\"files\":["
			+ "{\"path\":\"file:///files/up.txt\"}]}").getInt("httpStatus"));
	}

	@Test
	public void unzipExtractsEveryEntry() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.activity.getFilesDir(), "pack.zip")))) {
			// Each entry's content is its own name, and one entry sits in a subdirectory, so the
			// extraction must create "dir".
			for (final String name : new String[] {"a.txt", "dir/b.txt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The unzip answer is not checked; only the extracted files and the progress event are.
		answer("unzip", "{\"source\":\"file:///files/pack.zip\",\"destination\":\"file:///files/out\"}");

		assertEquals("dir/b.txt", new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "out/dir/b.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(app.activity.getFilesDir(), "out/a.txt").isFile());
		assertTrue(sawEvent("onUnzipProgress"));
	}
}
