/*
 * Serializes an UploadBatch to JSON with Gson, POSTs it to a fixed REST path appended to a server
 * base URL, and parses a successful reply into RestStatus. Every request goes through one shared
 * OkHttp client, whose GzipInterceptor compresses the body before sending.
 */
package eu.dorvafen.blulib.rest;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.dorvafen.blulib.rest.model.RestStatus;
import eu.dorvafen.blulib.rest.model.UploadBatch;

import java.io.IOException;

public class BatchUploader {

    private static String uploadPath = "/bluconsolerest/1.0/resources/nfcmeasurementbatch";
                                     
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client serves all uploads, so its connection pool and interceptor are reused across
     * calls.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new GzipInterceptor())
            .build();

    public static RestStatus upload(UploadBatch batch, String server) throws IOException {
        
        Gson g = new GsonBuilder().create();
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, g.toJson(batch));
        
        server += uploadPath;

        Request request = new Request.Builder()
                .url(server)
                .post(body)
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            // Non-2xx codes become an IOException carrying the code, so callers handle transport
            // failures and HTTP failures through one exception type.
            if (response.isSuccessful()) {
                String json = response.body().string();
                return g.fromJson(json, RestStatus.class);
            } else {
                throw new IOException("HTTP response code: " + response.code());
            }

        } finally {
            // Closing in finally releases the connection whether parsing succeeded or threw.
            if(response != null) {
                response.close();
            }
        }

    }
}
