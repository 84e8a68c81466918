/*
 * OkHttp interceptor that gzip-compresses outgoing request bodies and marks them with
 * Content-Encoding: gzip. The body is wrapped twice. gzip streams compressed output whose length
 * is unknown. forceContentLength then buffers that output, so the request carries a fixed
 * Content-Length instead of a chunked body. The server must accept gzip-encoded request bodies.
 */
package eu.dorvafen.blulib.rest;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import java.io.IOException;

public class GzipInterceptor implements Interceptor {

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request originalRequest = chain.request();
    // Requests where body() is null, or that already carry a Content-Encoding header, are passed on
    // untouched.
    if (originalRequest.body() == null
        || originalRequest.header("Content-Encoding") != null) {
      return chain.proceed(originalRequest);
    }

    // forceContentLength runs while the request is being built, so the whole body is compressed
    // into memory before proceed is called.
    Request compressedRequest = originalRequest.newBuilder()
        .header("Content-Encoding", "gzip")
        .method(originalRequest.method(), forceContentLength(gzip(originalRequest.body())))
        .build();
    return chain.proceed(compressedRequest);
  }

  /**
   * body is written into buffer once, here; each later write replays buffer.snapshot() instead of calling
   * body again.
   */
  private RequestBody forceContentLength(final RequestBody body) throws IOException {
    // The entire compressed payload is held in this buffer, and its size becomes the advertised
    // length.
    final Buffer buffer = new Buffer();
    body.writeTo(buffer);
    return new RequestBody()
    {
      @Override public MediaType contentType() {
        return body.contentType();
      }

      @Override public long contentLength() {
        return buffer.size();
      }

      @Override public void writeTo(BufferedSink sink) throws IOException {
        // snapshot() copies the bytes without consuming the buffer, so the body can be written
        // again on a retry.
        sink.write(buffer.snapshot());
      }
    };
  }

  private RequestBody gzip(final RequestBody body) {
    return new RequestBody()
    {
      @Override public MediaType contentType() {
        return body.contentType();
      }

      @Override public long contentLength() {
        // -1 tells OkHttp the length is unknown; forceContentLength supplies the real one.
        return -1;
      }

      @Override public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
        body.writeTo(gzipSink);
        // Closing the gzip sink writes the gzip trailer and flushes the remaining compressed bytes
        // into sink. Without the close, the output would be incomplete.
        gzipSink.close();
      }
    };
  }
}
