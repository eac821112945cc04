/*
 * STAND-IN for youtubedl-android's YoutubeDL, used under Robolectric in place of the library's
 * class (which runs Android builds of Python and yt-dlp): it hands each request to this machine's
 * yt-dlp (Debian's package) with the same options, feeds its progress lines to the callback,
 * returns its output, and cancels by process id. Debian's yt-dlp lacks --remote-components, an
 * option that only fetches helper scripts from the internet, so that option is left out. Updates
 * are the package manager's job here: updateYoutubeDL changes nothing and says so.
 */
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class YoutubeDL {
    private static final YoutubeDL INSTANCE = new YoutubeDL();
    private static final Pattern PROGRESS = Pattern.compile(
            "\\[download\\]\\s+(\\d+(?:\\.\\d+)?)%.*?(?:ETA\\s+(?:(\\d+):)?(\\d+):(\\d+))?");
    private final Map<String, Process> processes = new ConcurrentHashMap<>();

    public static class UpdateChannel {
        public static final STABLE _STABLE = new STABLE();

        public static final class STABLE extends UpdateChannel {
        }
    }

    public enum UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    public static final class CanceledException extends Exception {
    }

    private YoutubeDL() {
    }

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the context and only checks that yt-dlp runs and exits with 0; the library's init
     * instead unpacks its bundled Python and yt-dlp into the app's files.
     */
    public void init(Context context) throws YoutubeDLException {
        try {
            if (new ProcessBuilder("yt-dlp", "--version").start().waitFor() != 0) {
                throw new YoutubeDLException("yt-dlp is not installed");
            }
        } catch (IOException | InterruptedException e) {
            throw new YoutubeDLException("yt-dlp is not installed");
        }
    }

    public UpdateStatus updateYoutubeDL(Context context, UpdateChannel channel) {
        System.err.println("yt-dlp stand-in: updates come from the package manager; nothing changed");
        return UpdateStatus.ALREADY_UP_TO_DATE;
    }

    public YoutubeDLResponse execute(YoutubeDLRequest request, String processId,
            Function3<? super Float, ? super Long, ? super String, Unit> callback)
            throws YoutubeDLException, InterruptedException, CanceledException {
        List<String> command = new ArrayList<>();
        command.add("yt-dlp");
        List<String> arguments = request.buildCommand();
        for (int i = 0; i < arguments.size(); i++) {
            if ("--remote-components".equals(arguments.get(i))) i++;
            else command.add(arguments.get(i));
        }
        long started = System.currentTimeMillis();
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            throw new YoutubeDLException(e.getMessage());
        }
        if (processId != null) processes.put(processId, process);
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Thread drain = new Thread(() -> copy(process.getErrorStream(), errors));
        drain.start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader lines = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                out.append(line).append('\n');
                Matcher progress = PROGRESS.matcher(line);
                if (callback != null && progress.find()) {
                    long eta = progress.group(4) == null ? -1
                            : (progress.group(2) == null ? 0 : Long.parseLong(progress.group(2)) * 3600)
                            + Long.parseLong(progress.group(3)) * 60 + Long.parseLong(progress.group(4));
                    callback.invoke(Float.parseFloat(progress.group(1)), eta, line);
                }
            }
        } catch (IOException ignored) {
            // The stream closes when the process is destroyed.
        }
        int exit = process.waitFor();
        drain.join();
        boolean cancelled = processId != null && processes.remove(processId) == null;
        if (cancelled) throw new CanceledException();
        String err = errors.toString(StandardCharsets.UTF_8);
        if (exit != 0) throw new YoutubeDLException(err.isEmpty() ? "yt-dlp exited with " + exit : err);
        return new YoutubeDLResponse(command, exit, System.currentTimeMillis() - started, out.toString(), err);
    }

    public boolean destroyProcessById(String id) {
        Process process = processes.remove(id);
        if (process == null) return false;
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        return true;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try (in) {
            in.transferTo(out);
        } catch (IOException ignored) {
            // Nothing more to read.
        }
    }
}
