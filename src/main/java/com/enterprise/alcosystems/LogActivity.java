/*
 * Shows the app's log file in a text view and lets the user delete it. Both the read and the
 * delete run on background tasks, and their onPostExecute callbacks update the view on the UI
 * thread. Both paths find the file through LOG_FILE. The read rebuilds the text line by line, and
 * an empty or unreadable file shows a placeholder message instead.
 */
package com.enterprise.alcosystems;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogActivity extends Activity {

    /**
     * Name of the file in the app's private storage, passed to both openFileInput and deleteFile,
     * so both tasks must use this same value.
     */
    public static String LOG_FILE = "logsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_view);
        initOthers();
    }

    protected void initOthers() {
        // load from file in background
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                // If the file is missing or a read fails, the builder keeps whatever was read so
                // far, possibly nothing, and an empty result shows the no-logs text.
                StringBuilder sb = new StringBuilder();
                FileInputStream in;
                try {
                    in = LogActivity.this.getApplicationContext().openFileInput(LOG_FILE);
                    InputStreamReader inputStreamReader = new InputStreamReader(in);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    // Try-with-resources closes the reader, and the streams it wraps, even when
                    // readLine throws.
                    try (bufferedReader) {
                        String receiveString = "";
                        // readLine strips line terminators, so each line gets a newline back; a
                        // file holding "a" and "b" yields "a\nb\n".
                        while ( (receiveString = bufferedReader.readLine()) != null ) {
                            sb.append(receiveString);
                            sb.append("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                return sb.toString();
            }

            @Override
            protected void onPostExecute(String s) {
                final TextView textView = findViewById(R.id.log_file);
                if (TextUtils.isEmpty(s)) {
                    textView.setText("No Logs yet ..");
                } else {
                    textView.setText(s);
                }
            }

        }.execute();
    }

    public void clearLogs(View v) {
        new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // deleteFile returns false when nothing was deleted, such as when no log file
                // exists yet, which leads to the toast below instead of clearing the view.
                return getApplicationContext().deleteFile(LOG_FILE);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                final TextView textView = findViewById(R.id.log_file);
                if (aBoolean) {
                    textView.setText("");
                } else {
                    Toast.makeText(getApplicationContext(), "No logs to erase", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
