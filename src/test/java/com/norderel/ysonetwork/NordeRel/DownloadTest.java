/*
 * Checks that YNHttpClient.downloadAndSaveToFile writes a served file to disk byte for byte and
 * asks for gzip. It also checks that the download unpacks a gzip-encoded answer and throws
 * IOException on a 404. Each test queues one answer on a local MockWebServer, downloads it to a
 * temporary file and reads the bytes back.
 */
package com.norderel.ysonetwork.NordeRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Each test gets a fresh folder, so the fixed name video.mp4 never meets a file left by an
     * earlier test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private byte[] download(MockResponse answer) throws Exception {
        server.enqueue(answer);
        File file = new File(folder.getRoot(), "video.mp4");
        YNHttpClient.downloadAndSaveToFile(null, server.url("/video.mp4").toString(), file.getPath());
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void plainAnswerIsSavedAsSentAndGzipIsAsked() throws Exception {
        assertArrayEquals("plain video".getBytes(StandardCharsets.UTF_8), download(new MockResponse().setBody("plain video")));
        // takeRequest returns the single request the download made, so the header checked is the
        // one the client sent.
        assertEquals("gzip", server.takeRequest().getHeader("Accept-Encoding"));
    }

    @Test
    public void gzipAnswerIsSavedUnzipped() throws Exception {
        Buffer zipped = new Buffer();
        // Closing the sink in try-with-resources finishes the gzip stream, trailer included,
        // before the buffer is served.
        try (BufferedSink sink = Okio.buffer(new GzipSink(zipped))) {
            sink.writeUtf8("zipped video");
        }
        // The Content-Encoding header is what marks the body as zipped; the expected bytes are the
        // unzipped text.
        MockResponse answer = new MockResponse().setBody(zipped).setHeader("Content-Encoding", "gzip");
        assertArrayEquals("zipped video".getBytes(StandardCharsets.UTF_8), download(answer));
    }

    @Test
    public void notFoundThrows() {
        assertThrows(IOException.class, () -> download(new MockResponse().setResponseCode(404)));
    }
}
