/*
 * Runs the given FFmpeg arguments on an AsyncTask background thread, producing FFmpeg.execute's
 * return code. It holds a result listener given at construction.
 */
package com.torbelio.subtitle;

import android.os.AsyncTask;

import com.arthenica.mobileffmpeg.FFmpeg;

public class FFmpegTask extends AsyncTask<String, Integer, Integer> {
    private final FFmpegResultListener listener;

    public FFmpegTask(FFmpegResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... cmd) {
        //使用FFmpeg执行指定的命令
        return FFmpeg.execute(cmd);
    }

    @Override
    protected void onPostExecute(Integer result) {
    }
}
