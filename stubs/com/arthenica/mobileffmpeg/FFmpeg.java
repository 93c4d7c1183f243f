// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg (the Android-native library is
// not available): each command runs in the machine's `ffmpeg` binary (Debian package ffmpeg)
// through ProcessBuilder. Arguments are split as the library does, stderr lines go to the log
// callback and their "time=" field to the statistics callback, the exit code is the return code,
// and cancel() stops a run with return code 255. executeAsync calls back on the main thread.
package com.arthenica.mobileffmpeg;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final AtomicLong nextExecutionId = new AtomicLong(3000);
    private static final Map<Long, Process> running = new ConcurrentHashMap<>();
    private static final Map<Long, Boolean> cancelled = new ConcurrentHashMap<>();
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+)\\.(\\d+)");

    public static int execute(String[] arguments) {
        return run(nextExecutionId.getAndIncrement(), arguments);
    }

    public static int execute(String command) {
        return execute(parseArguments(command));
    }

    public static long executeAsync(String command, ExecuteCallback callback) {
        return executeAsync(parseArguments(command), callback);
    }

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        final long id = nextExecutionId.getAndIncrement();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return run(id, arguments);
            }

            @Override
            protected void onPostExecute(Integer returnCode) {
                if (callback != null) {
                    callback.apply(id, returnCode);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return id;
    }

    /** Cancels every running execution. */
    public static void cancel() {
        for (Long id : running.keySet()) {
            cancel(id);
        }
    }

    public static void cancel(long executionId) {
        Process process = running.get(executionId);
        cancelled.put(executionId, true);
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Splits on spaces outside quotes. A "..." or '...' pair is removed around its text, and a
     * quote of the other kind inside it is kept as text.
     */
    static String[] parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingle = false;
        boolean inDouble = false;
        boolean hasArg = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == ' ' && !inSingle && !inDouble) {
                if (hasArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    hasArg = false;
                }
            } else if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                hasArg = true;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
                hasArg = true;
            } else {
                current.append(c);
                hasArg = true;
            }
        }
        if (hasArg) {
            args.add(current.toString());
        }
        return args.toArray(new String[0]);
    }

    /**
     * Starts the system `ffmpeg` as a separate process, adding -nostdin and closing its stdin,
     * whereas mobile-ffmpeg runs its bundled ffmpeg inside the app process through native code; if
     * that binary cannot be started, the run logs why and returns 1.
     */
    private static int run(long id, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        for (String argument : arguments) {
            command.add(argument);
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        String fontConfigPath = Config.fontConfigPath;
        if (fontConfigPath != null) {
            builder.environment().put("FONTCONFIG_PATH", fontConfigPath);
        }
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            Config.log(id, "ffmpeg could not start: " + e);
            return 1;
        }
        running.put(id, process);
        try {
            process.getOutputStream().close();
            drain(id, process.getErrorStream());
            int code = process.waitFor();
            return cancelled.containsKey(id) ? Config.RETURN_CODE_CANCEL : code;
        } catch (IOException | InterruptedException e) {
            process.destroy();
            return cancelled.containsKey(id) ? Config.RETURN_CODE_CANCEL : 1;
        } finally {
            running.remove(id);
            cancelled.remove(id);
        }
    }

    /** ffmpeg ends progress lines with '\r' and log lines with '\n'; both end a line here. */
    private static void drain(long id, InputStream stream) throws IOException {
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n' || c == '\r') {
                if (line.length() > 0) {
                    handleLine(id, line.toString());
                    line.setLength(0);
                }
            } else {
                line.append((char) c);
            }
        }
        if (line.length() > 0) {
            handleLine(id, line.toString());
        }
    }

    /**
     * Statistics here hold only the time parsed from a stderr line, whereas the library's also
     * carry frame number, fps, quality, size, bitrate and speed. For example, time=00:01:02.5
     * gives ((0*60+1)*60+2)*1000+500 = 62500 ms, and a negative time gives no statistics at all.
     */
    private static void handleLine(long id, String line) {
        Config.log(id, line);
        Matcher m = TIME.matcher(line);
        if (m.find() && m.group(1).isEmpty()) {
            String fraction = (m.group(5) + "00").substring(0, 3);
            long ms = ((Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 60
                    + Long.parseLong(m.group(4))) * 1000 + Long.parseLong(fraction);
            Config.statistics(id, (int) ms);
        }
    }
}
