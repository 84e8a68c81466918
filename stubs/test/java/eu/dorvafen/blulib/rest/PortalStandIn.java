// A stand-in for the cloud portal: a small HTTP server for the upload path only (JDK HttpServer
// and Gson). It un-gzips and parses the posted UploadBatch, checks the account against its own
// list, keeps the accepted batches and answers a RestStatus.
package eu.dorvafen.blulib.rest;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.dorvafen.blulib.rest.model.RestStatus;
import eu.dorvafen.blulib.rest.model.UploadBatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class PortalStandIn {
    public static final String UPLOAD_PATH = "/bluconsolerest/1.0/resources/nfcmeasurementbatch";
    /** The accounts the app sends for anonymous uploads: CloudUploadManager's own, and the detail screen's "Upload anonymously". */
    public static final List<String> ANONYMOUS = List.of("anon", "anonymous");

    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final List<UploadBatch> batches = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    /** Listens on localhost; port 0 takes a free one. */
    public PortalStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(UPLOAD_PATH, this::upload);
        server.start();
    }

    public PortalStandIn addAccount(String user, String password) {
        accounts.put(user, password);
        return this;
    }

    /** The address to put in the server address setting, without a trailing slash. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<UploadBatch> getBatches() {
        return batches;
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try (InputStream body = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IOException("POST expected");
            }
            InputStream in = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(body) : body;
            UploadBatch batch = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), UploadBatch.class);
            if (batch == null || batch.authData == null) {
                throw new IOException("no batch or account");
            }
            RestStatus status = new RestStatus();
            String user = batch.authData.getUname();
            status.anonymousUpload = ANONYMOUS.contains(user);
            if (status.anonymousUpload || (user != null && batch.authData.getUpass() != null
                    && batch.authData.getUpass().equals(accounts.get(user)))) {
                batches.add(batch);
            } else {
                status.errCode = 1;
            }
            reply = gson.toJson(status);
        } catch (IOException | JsonParseException e) {
            code = 400;
            reply = String.valueOf(e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port (0 for a free one), then accounts as user:password. */
    public static void main(String[] args) throws IOException {
        PortalStandIn portal = new PortalStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            portal.addAccount(account[0], account.length > 1 ? account[1] : "");
        }
        System.out.println("Portal stand-in: " + portal.address() + UPLOAD_PATH + " accounts " + portal.accounts.keySet());
    }
}
