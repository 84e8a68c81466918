package eu.dorvafen.blulib.rest;

import a.t;
import a.u;
import a.x;
import a.y;
import a.z;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.dorvafen.blulib.rest.model.RestStatus;
import eu.dorvafen.blulib.rest.model.UploadBatch;

import java.io.IOException;

/**
 * Posts an UploadBatch as JSON through the shared client and decodes the reply as RestStatus.
 */
public class BatchUploader {

    /**
     * Starts with "/", so callers pass the server address without a trailing slash.
     */
    private static String uploadPath = "/bluconsolerest/1.0/resources/nfcmeasurementbatch";
                                     
    public static final t JSON_MEDIA_TYPE
            = t.a("application/json; charset=utf-8");

    private static u client = new u.a_2()
            .a(new GzipInterceptor())
            .a();

    public static RestStatus upload(UploadBatch batch, String server) throws IOException {
        
        Gson g = new GsonBuilder().create();
        y body = y.a(JSON_MEDIA_TYPE, g.toJson(batch));
        
        server += uploadPath;

        x request = new x.a_2()
                .a(server)
                .a(body)
                .a();

        z response = null;
        try {
            response = client.a(request).a();
            // Any non-success reply is turned into an IOException carrying the HTTP code. The
            // response is closed in both cases.
            if (response.c()) {
                String json = response.f().e();
                RestStatus status = g.fromJson(json, RestStatus.class);
                return status;
            } else {
                throw new IOException("HTTP response code: " + response.b());
            }

        } finally {
            if(response != null) {
                response.close();
            }
        }

    }
}
