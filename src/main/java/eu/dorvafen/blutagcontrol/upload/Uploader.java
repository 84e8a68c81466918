/*
 * Background job for the job-queue library that uploads a batch to a server and reports the
 * outcome on the default EventBus. It requires network, is persisted and has priority 1. onRun
 * calls BatchUploader.upload and maps the returned errCode to a StatusEvent. Code 0 is success,
 * with a separate text for anonymous uploads and an extra UploadState when uploadForReport is set.
 * Code 1 means bad credentials, and any other code is a generic failure. A throw from onRun is
 * retried with exponential backoff.
 */
package eu.dorvafen.blutagcontrol.upload;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import eu.dorvafen.blulib.rest.BatchUploader;
import eu.dorvafen.blulib.rest.model.RestStatus;
import eu.dorvafen.blulib.rest.model.UploadInfo;
import eu.dorvafen.blutagcontrol.BluApp;
import eu.dorvafen.blutagcontrol.StatusEvent;
import eu.dorvafen.blutagcontrol.UploadState;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import pl.ulmonitor.tagctl.R;

public class Uploader extends Job {
    private UploadInfo uploadInfo;
    private String unit;
    private String server;

    /**
     * server is the portal address passed to BatchUploader.upload. unit (the temperature unit) is
     * carried only into the UploadState built on success.
     */
    public Uploader(String unit, String server, UploadInfo uploadInfo) {
        super(new Params(1).requireNetwork().persist());
        this.uploadInfo = uploadInfo;
        this.unit = unit;
        this.server = server;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable ex, int currentRetry, int maxRetries) {
        // Every throwable is retried, with the delay growing exponentially from 1000 ms as
        // currentRetry rises.
        return RetryConstraint.createExponentialBackoff(currentRetry, 1000L);
    }
    @Override
    protected void onCancel(int retriesAttempted, Throwable ex) {}

    @Override
    public void onAdded() {
    }
    
    @Override
    public void onRun() throws IOException {
        // Only thrown exceptions reach the retry logic. A non-zero errCode is reported once below
        // and is not retried.
        RestStatus status = BatchUploader.upload(uploadInfo.uploadBatch,server);
        switch (status.errCode) {
        case 0:
            if (status.anonymousUpload) {
                EventBus.getDefault().post(new StatusEvent(BluApp.getInstance().getResources().getString(R.string.dataSuccessfullyProcessed), true));
            } else {
            	EventBus.getDefault().post(new StatusEvent(BluApp.getInstance().getResources().getString(R.string.successfullUploadToCloud), true));
            }
            if (uploadInfo.uploadForReport) {
                EventBus.getDefault().post(new UploadState(status.anonymousUpload, uploadInfo, unit));
            }
            break;
        case 1:
        	EventBus.getDefault().post(new StatusEvent(BluApp.getInstance().getResources().getString(R.string.invalid_username_or_password), false));
            break;
        default:
        	// The numeric code is appended straight after the text; for example, code 3 gives the
        	// failure text followed by "3".
        	EventBus.getDefault().post(new StatusEvent(BluApp.getInstance().getResources().getString(R.string.unsuccessfullUploadToCloud)+status.errCode, false));
            break;
        }
    }
}
