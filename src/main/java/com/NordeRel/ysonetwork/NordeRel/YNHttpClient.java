/*
 * Downloads a URL with OkHttp and streams the body to a local file, unpacking gzip itself.
 * Initialize must create the singleton before downloadAndSaveToFile runs. That method gets a
 * client from getOkHttpClient, checks the status, then hands the response to saveToFile, which
 * reads through getDecompressedInputStream. A client is cached only when a pool size is
 * configured, and once cached it is reused whatever the later settings.
 */
package com.norderel.ysonetwork.NordeRel;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

// 通过OkHttp库下载文件
public class YNHttpClient {
    /**
     * Stays null until Initialize runs; downloadAndSaveToFile dereferences it without a check.
     */
    private static YNHttpClient instance = null;
    private OkHttpClient client = null;

    public static void Initialize() {
        if (instance == null) {
            instance = new YNHttpClient();
        }
    }

    public static void downloadAndSaveToFile(JSONObject setting, String url, String savePath) throws IOException, Exception {
        OkHttpClient client = instance.getOkHttpClient(setting);
        // Because Accept-Encoding is set by hand, OkHttp does not decompress the body itself, so
        // saveToFile has to unwrap gzip.
        Request request = new Request.Builder()
                .url(url)
                .header("Accept-Encoding", "gzip")
                .build();
        
        long startTime = System.currentTimeMillis();
        // try-with-resources closes the response and body on every exit, including the IOException
        // thrown for non-2xx codes.
        try(Response response = client.newCall(request).execute()) {
            if(!response.isSuccessful()) {
                YNLog.Error("YNHttpClient file download failed: " + url + " to: " + savePath + ", HTTP request failed with response code: " + response.code() + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
                throw new IOException("HTTP request failed");
            }

            // 响应体为空时文件大小记为 -1
            ResponseBody body = response.body();
            // OkHttp also gives -1 when the length is unknown; for gzip responses this is the
            // compressed size.
            long contentLength = body != null ? body.contentLength() : -1L;

            // 打印日志：文件下载完成
            YNLog.Info("YNHttpClient file downloaded successfully: " + url + ", fileSize = " + contentLength + " bytes, time = " + (System.currentTimeMillis() - startTime) + "ms");

            // The first success log is written once headers arrive; the body is only read here, so
            // a read failure can still throw after it.
            saveToFile(response, savePath);

            // 打印日志：文件下载和保存成功
            YNLog.Info("YNHttpClient file downloaded and saved successfully: " + url + " to: " + savePath + ", fileSize = " + contentLength + " bytes, time = " + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

    // 获取解压后的输入流
    private static InputStream getDecompressedInputStream(Response response) throws IOException, Exception {
        Headers responseHeaders = response.headers();
        ResponseBody body = response.body();

        // 判断是否是gzip压缩
        if ("gzip".equalsIgnoreCase(responseHeaders.get("Content-Encoding"))) {
            // gzip压缩
            YNLog.Info("YNHttpClient file is gzip encoded");
            // The GZIPInputStream constructor reads the gzip header at once and throws if the body
            // is not valid gzip.
            return new GZIPInputStream(body.byteStream());
        } else {
            // 未压缩
            YNLog.Info("YNHttpClient file is not gzip encoded");
            return body.byteStream();
        }
    }

    private OkHttpClient getOkHttpClient(JSONObject setting) {
        int connectionPool = 0;
        int tco = 5000;
        int tre = 10000;
        int twr = 10000;
        if(setting != null) {
            // Absent or non-numeric keys fall back to the defaults, e.g. {"pco":5,"tco":3000}
            // gives a pool of 5, connect 3000 ms, read and write 10000 ms.
            connectionPool = setting.has("pco") ? setting.optInt("pco", 0) : 0;
            tco = setting.has("tco") ? setting.optInt("tco", 5000) : 5000;
            tre = setting.has("tre") ? setting.optInt("tre", 10000) : 10000;
            twr = setting.has("twr") ? setting.optInt("twr", 10000) : 10000;
        }

        YNLog.Info("YNHttpClient connectionPool: " + connectionPool);
        YNLog.Info("YNHttpClient connectTimeout: " + tco);
        YNLog.Info("YNHttpClient readTimeout: " + tre);
        YNLog.Info("YNHttpClient writeTimeout: " + twr);

        // Once a client is cached, the values just read and logged are ignored.
        if(instance.client != null) {
            return instance.client;
        }

        if(connectionPool > 0) {
            // Keeps up to connectionPool idle connections alive for one minute.
            instance.client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(connectionPool, 1, TimeUnit.MINUTES))
                .connectTimeout(tco, TimeUnit.MILLISECONDS)
                .readTimeout(tre, TimeUnit.MILLISECONDS)
                .writeTimeout(twr, TimeUnit.MILLISECONDS)
                .build();

            return instance.client;
        }

        // With no pool configured a fresh client is built on every call and never cached.
        return new OkHttpClient.Builder()
            .connectTimeout(tco, TimeUnit.MILLISECONDS)
            .readTimeout(tre, TimeUnit.MILLISECONDS)
            .writeTimeout(twr, TimeUnit.MILLISECONDS)
            .build();
    }

    // 保存解压后的内容到文件
    private static void saveToFile(Response response, String savePath) throws IOException, Exception {
        // FileOutputStream creates or overwrites savePath; closing the streams flushes the
        // buffered output.
        try(InputStream inputStream = getDecompressedInputStream(response);
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(savePath))) {
            // 创建一个缓冲区
            byte[] buffer = new byte[8192];
            int bytesRead;
            // 读取输入流并写入到输出流
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Writes only the bytes read this pass, since a read may fill the buffer partly.
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }
}
