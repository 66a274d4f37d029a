/*
 * Serves the single video described by a VideoSource over HTTP on the given port through
 * NanoHTTPD. serve answers HEAD with size headers only, sends a "bytes=" Range request to
 * serveRange for a 206 partial body, and sends everything else to serveFull for the whole file.
 * Both body paths open a new content-resolver stream for source.uri on each request and give it to
 * NanoHTTPD with a fixed length. The size comes from source.size, not from the stream, and the
 * MIME type is always video/mp4.
 */
package app.server;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class VideoServer extends NanoHTTPD {
    private Context context;

    private VideoSource source;

    public VideoServer(Context context, int port, VideoSource source) {
        super(port);
        this.context = context;
        this.source = source;
    }

    // 处理普通的完整请求
    private Response serveFull(long totalSize, String mimeType) throws FileNotFoundException {
        // A URI that cannot be opened throws FileNotFoundException here, which is an IOException,
        // so serve turns it into a 500 response.
        InputStream inputStream = context.getContentResolver().openInputStream(source.uri);
        // 构建响应，传入输入流和Content-Type
        Response response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, totalSize);
        // 添加必要头，支持Range（即使这次不是Range请求）
        response.addHeader("Accept-Ranges", "bytes");
        response.addHeader("Content-Length", String.valueOf(totalSize));
        return response;
    }

    // 处理Range请求
    private Response serveRange(String rangeHeader, long totalSize, String mimeType) throws IOException {
        // 解析Range头，例如："bytes=0-1023" 或 "bytes=1024-"
        String[] ranges = rangeHeader.substring("bytes=".length()).split("-");
        long start = 0;
        long end = totalSize - 1;

        // String.split drops trailing empty strings, so "bytes=1024-" yields just ["1024"] and end
        // keeps its default of totalSize-1, while "bytes=0-1023" yields both bounds and
        // "bytes=-500" yields ["", "500"].
        try {
            if (ranges[0].isEmpty()) {
                // A suffix range such as "bytes=-500" asks for the last 500 bytes.
                start = Math.max(0, totalSize - Long.parseLong(ranges[1]));
            } else {
                // 解析起始字节
                start = Long.parseLong(ranges[0]);
                // 解析结束字节（如果存在）
                if (ranges.length > 1 && !ranges[1].isEmpty()) {
                    end = Long.parseLong(ranges[1]);
                }
            }
        } catch (NumberFormatException e) {
            // Any bound that is not a plain number lands here, including a multi-range such as
            // "bytes=0-1,5-9", where "1,5" fails to parse; this reply carries no Content-Range
            // header.
            return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "Invalid Range");
        }

        // 检查范围有效性
        if (start >= totalSize) {
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + totalSize);
            return response;
        }
        // 结束字节不能超过文件末尾
        if (end >= totalSize) {
            // Example: for a 1000-byte file, "bytes=900-5000" clamps end to 999, which gives a
            // contentLength of 100 and "Content-Range: bytes 900-999/1000".
            end = totalSize - 1;
        }

        // 计算要返回的实际大小
        long contentLength = end - start + 1;
        // 创建部分内容响应
        InputStream inputStream = context.getContentResolver().openInputStream(source.uri);
        // The content stream has no seek, so bytes before the start are read and discarded; skip
        // may pass fewer at a time, so it runs until all are gone.
        IOUtils.skipFully(inputStream, start);
        // The stream now sits at start, and the fixed length makes NanoHTTPD send only
        // contentLength bytes, so the body stops at end. If the stream is shorter than start,
        // skipFully throws EOFException, which serve reports as a 500.
        Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, contentLength);

        // 添加必须的Range响应头
        response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + totalSize);
        response.addHeader("Accept-Ranges", "bytes");
        response.addHeader("Content-Length", String.valueOf(contentLength));
        response.addHeader("Connection", "keep-alive");

        return response;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Method method = session.getMethod();
        Map<String, String> headers = session.getHeaders();

        // The field is read once into a local, so the null check and the size read use the same
        // object. serveFull and serveRange read the field again.
        VideoSource source = this.source;
        if (source == null) {
            return newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, MIME_PLAINTEXT, "File Not Found");
        }

        // source.mimeType is not used, so every response is labeled video/mp4.
        String mimeType = "video/mp4";
        long totalSize = source.size;
        try {
            if (Method.HEAD.equals(method)) {
                // The body is empty, but Content-Length carries the full size, so a client learns
                // the length and range support without any bytes being sent.
                Response response = newFixedLengthResponse(Response.Status.OK, mimeType, "");
                response.addHeader("Content-Length", String.valueOf(totalSize));
                response.addHeader("Accept-Ranges", "bytes");
                return response;
            }
            // 检查是否包含Range请求头
            String rangeHeader = headers.get("range");
            // NanoHTTPD stores header names in lower case, hence "range". A Range header in any
            // unit other than bytes falls through to the full response.
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                return serveRange(rangeHeader, totalSize, mimeType);
            } else {
                return serveFull(totalSize, mimeType);
            }
        } catch (IOException e) {
            // This catches stream-open failures and short-skip EOFExceptions from both body paths.
            return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR,
                    MIME_PLAINTEXT,
                    "Internal Error: " + e.getMessage()
            );
        }
    }
}
