/*
 * Downloads one URL on a background thread into a temporary file in AppStorage, then renames it to
 * the requested file name unless the user cancelled or an IOException occurred. onPreExecute opens
 * a horizontal progress dialog. doInBackground streams the body in 1 KB reads and publishes
 * kilobyte counts. onProgressUpdate sets the dialog maximum once and then moves its bar.
 * onPostExecute shows an alert on failure and dismisses the dialog. The cancel and failed flags
 * carry state between the UI thread and the worker.
 */
package com.brilevio.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.brilevio.android.base.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Downloads the URL given as the first argument into a temporary file, then renames it to
 * fileName. A horizontal progress dialog counts in KB, and cancelling the dialog stops the copy
 * and deletes the temporary file, as a failed download does.
 */
public class DownloadFileAsync extends AsyncTask<String, String, String> {
    public static String TAG = DownloadFileAsync.class.getSimpleName();
    ProgressDialog progressDialog;
    /**
     * Content length in KB. doInBackground sets it, and onProgressUpdate uses it once as the
     * dialog maximum and then resets it to 0.
     */
    private int lenghtOfFile = 0;
    /**
     * Set by the dialog's cancel listener on the UI thread. The copy loop checks it after each
     * chunk, and the finally block then deletes the temporary file.
     */
    boolean cancel = false;
    /**
     * Set when the request or the copy throws IOException. onPostExecute reads it to decide
     * whether to show the connectivity alert.
     */
    boolean failed = false;
    String fileName;
    Context context;
    ContextThemeWrapper dialogTheme;
    OnDismissListener onDismissListener;
    AppStorage storage;

    public DownloadFileAsync(Context context, String fileName, ContextThemeWrapper dialogTheme,
            OnDismissListener onDismissListener, AppStorage storage) {
        this.context = context;
        this.fileName = fileName;
        this.dialogTheme = dialogTheme;
        this.onDismissListener = onDismissListener;
        this.storage = storage;
    }

    /**
     * Builds a cancelable alert from string resource ids. Its single neutral button only dismisses
     * it.
     */
    protected void showAlert(int msg, int title) {
        new AlertDialog.Builder(context)
        .setMessage(msg)
        .setTitle(title)
        .setCancelable(true)
        .setNeutralButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(dialogTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Downloading File (in KB)");
        progressDialog.setCancelable(true);
        // Cancelling the dialog only raises the flag. The worker stops after writing the chunk it
        // is on.
        progressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancel = true;
            }
        });
        progressDialog.show();
        // The listener is attached after show. It runs when onPostExecute dismisses the dialog or
        // when a cancel closes it.
        if (onDismissListener != null) {
            progressDialog.setOnDismissListener(onDismissListener);
        }
    }

    @Override
    protected String doInBackground(String... aurl) {
        try {
            final BasicHttpParams httpParams = new BasicHttpParams();
            // Lets the client follow HTTP redirects, so a 200 from the final location counts as
            // success.
            httpParams.setParameter("http.protocol.handle-redirects", true);
            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpGet httpGet = new HttpGet(aurl[0]);

            String fileExt = "";
            // Keeps the extension from the last dot. For example, "lesson.v2.zip" gives ".zip" and
            // a temp name "dtf_<millis>.zip". A name with no dot gives no extension.
            int extIndex = fileName.lastIndexOf(".");
            if (extIndex > -1)
            {
                fileExt = fileName.substring(extIndex);
            }
            String tempFileName = "dtf_" + System.currentTimeMillis() + fileExt;

            try {
                HttpResponse response = httpClient.execute(httpGet);
                // Any status other than 200 becomes an IOException, so it takes the same failure
                // path as a broken stream and the temp file is deleted.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("Download failed: " + response.getStatusLine());
                }

                InputStream in = response.getEntity().getContent();
                long lenghtOfFile = response.getEntity().getContentLength();
                // Integer division to KB: 5,242,880 bytes gives 5120. An unknown length (-1) or
                // one under 1024 bytes gives 0, which leaves the dialog maximum unset.
                this.lenghtOfFile = (int) (lenghtOfFile/1024);
                Log.d(TAG, "Lenght of file: " + lenghtOfFile);

                InputStream input = new BufferedInputStream(in);
                OutputStream output = storage.openFileOutput(tempFileName);

                byte data[] = new byte[1024];

                long total = 0;
                int count = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Publishes the running total in whole KB. For example, 3,500 bytes read so
                    // far shows as 3.
                    publishProgress("" + (int) (total / 1024));
                    output.write(data, 0, count);
                    // Checked after the write, so a cancel still writes the chunk just read before
                    // the loop ends.
                    if (cancel) {
                        break;
                    }
                }

                output.flush();

                output.close();
                input.close();
            } catch (IOException e) {
                // onPostExecute shows the alert on the UI thread
                failed = true;
            } finally {
                // Drop the temporary file on cancel or failure, otherwise move it to its final name
                if (cancel || failed) {
                    storage.deleteFile(tempFileName);
                } else {
                    File f = storage.getFile(tempFileName);
                    f.renameTo(storage.getFile(fileName));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error in downloading file", e);
        }
        return null;

    }

    /**
     * Runs on the UI thread. The first update after the length is known sets the maximum and
     * message, then zeroes lenghtOfFile so later updates only move the bar.
     */
    protected void onProgressUpdate(String... progress) {
        Log.d(TAG, progress[0]);
        if (progressDialog != null && lenghtOfFile > 0) {
            progressDialog.setMax(lenghtOfFile);
            try {
                progressDialog.setMessage("Downloading File (" + lenghtOfFile + " KB)");
            } catch (Exception e) {
                Log.e(TAG, "error in updating message in dialog", e);
            }
            lenghtOfFile = 0;
        }
        // Parses the KB count string built in doInBackground.
        progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String unused) {
        // Runs on the UI thread after doInBackground has returned, so the failure alert is shown
        // from there rather than from the worker.
        if (failed) {
            showAlert(R.string.no_connectivity, R.string.alert);
        }
        // Dismissing fires the listener given to the constructor, if there is one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
