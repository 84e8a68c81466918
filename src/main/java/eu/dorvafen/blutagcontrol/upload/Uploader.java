package eu.dorvafen.blutagcontrol.upload;

import com.a.a.a.i_2;
import com.a.a.a.o;
import com.a.a.a.q;

import eu.dorvafen.blulib.rest.BatchUploader;
import eu.dorvafen.blulib.rest.model.RestStatus;
import eu.dorvafen.blulib.rest.model.UploadInfo;
import eu.dorvafen.blutagcontrol.BluApp;
import eu.dorvafen.blutagcontrol.StatusEvent;
import eu.dorvafen.blutagcontrol.UploadState;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import pl.ulmonitor.tagctl.R;

public class Uploader extends i_2 {
    private UploadInfo uploadInfo;
    private String name;
    private String token;

    /**
     * token is passed to BatchUploader.upload. name is carried only into the UploadState built on
     * success.
     */
    public Uploader(String name, String token, UploadInfo uploadInfo) {
        super(new o(1).a().b());
        this.uploadInfo = uploadInfo;
        this.name = name;
        this.token = token;
    }

    @Override
    protected q a(Throwable ex, int currentRetry, int maxRetries) {
        return q.a(currentRetry, 1000L);
    }
    @Override
    protected void a(int retriesAttempted, Throwable ex) {}

    @Override
    public void f() {
    }
    
    @Override
    public void g() throws IOException {
        // errCode 0 counts as success and 1 as a login failure. Any other code is appended to the
        // failure text, so 7 gives that message followed by "7".
        RestStatus status = BatchUploader.upload(uploadInfo.uploadBatch,token);
        switch (status.errCode) {
        case 0:
            // The anonymousUpload flag only picks which success text is shown.
            if (status.anonymousUpload) {
                EventBus.getDefault().c(new StatusEvent(BluApp.getInstance().getResources().getString(R.string.dataSuccessfullyProcessed), true));
            } else {
            	EventBus.getDefault().c(new StatusEvent(BluApp.getInstance().getResources().getString(R.string.successfullUploadToCloud), true));
            }
            // An UploadState is created only for uploads flagged uploadForReport, and only on
            // success.
            if (uploadInfo.uploadForReport) {
                EventBus.getDefault().c(new UploadState(status.anonymousUpload, uploadInfo, name));
            }
            break;
        case 1:
        	EventBus.getDefault().c(new StatusEvent(BluApp.getInstance().getResources().getString(R.string.invalid_username_or_password), false));
            break;
        default:
        	EventBus.getDefault().c(new StatusEvent(BluApp.getInstance().getResources().getString(R.string.unsuccessfullUploadToCloud)+status.errCode, false));
            break;
        }
    }
}
