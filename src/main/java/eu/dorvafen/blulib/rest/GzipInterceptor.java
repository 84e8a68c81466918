package eu.dorvafen.blulib.rest;

import a.s;
import a.t;
import a.x;
import a.y;
import a.z;

import b.c;
import b.d;
import b.j;
import b.m;

import java.io.IOException;

public class GzipInterceptor implements s {

  @Override
  public z a(s.a_2 chain) throws IOException {
    x originalRequest = chain.a();
    // Requests where d() is null, or that already carry a Content-Encoding header, are passed on
    // untouched.
    if (originalRequest.d() == null
        || originalRequest.a("Content-Encoding") != null) {
      return chain.a(originalRequest);
    }

    x compressedRequest = originalRequest.e()
        .a("Content-Encoding", "gzip")
        .a(originalRequest.b(), gzip(chunked(originalRequest.d())))
        .a();
    return chain.a(compressedRequest);
  }

  /**
   * body is written into buffer once, here; each later write replays buffer.s() instead of calling
   * body again.
   */
  private y gzip(final y body) throws IOException {
    final c buffer = new c();
    body.a(buffer);
    return new y()
    {
      @Override public t a() {
        return body.a();
      }

      @Override public long b() {
        return buffer.b();
      }

      @Override public void a(d sink) throws IOException {
        sink.b(buffer.s());
      }
    };
  }

  private y chunked(final y body) {
    return new y()
    {
      @Override public t a() {
        return body.a();
      }

      @Override public long b() {
        // The length is reported as -1 rather than computed.
        return -1;
      }

      @Override public void a(d sink) throws IOException {
        d gzipSink = m.a(new j(sink));
        body.a(gzipSink);
        gzipSink.close();
      }
    };
  }
}
