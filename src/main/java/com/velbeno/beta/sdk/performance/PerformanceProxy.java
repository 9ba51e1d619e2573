package com.velbeno.beta.sdk.performance;

import android.content.Context;
import android.util.Log;

import com.velbeno.beta.sdk.Constants;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Samples the CPU use and memory of one process once a second, into the items "cpu" (percent of
 * one core) and "memory" (VmRSS in kB). Each value is "<time in ms>:<value>".
 */
public class PerformanceProxy {
    /** Linux counts utime and stime in clock ticks of 10 ms. */
    private static final long MS_PER_TICK = 10;
    private final int pid;
    private Timer timer;
    private DynamicData cpu;
    private DynamicData memory;
    private long lastTicks = -1;
    private long lastTime;

    public PerformanceProxy(int pid, Context context) {
        this.pid = pid;
        clearPerformanceData();
    }

    public synchronized void startPerformance() {
        stopPerformance();
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, 0, 1000);
    }

    public synchronized void stopPerformance() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        lastTicks = -1;
    }

    public synchronized List<DynamicData> getPerformanceData() {
        List<DynamicData> data = new ArrayList<>();
        data.add(cpu);
        data.add(memory);
        return data;
    }

    public synchronized void clearPerformanceData() {
        cpu = new DynamicData("cpu", Collections.<String>emptyList());
        memory = new DynamicData("memory", Collections.<String>emptyList());
    }

    private synchronized void sample() {
        try {
            long now = System.currentTimeMillis();
            // Fields after the command name, which ends at the last ')': utime and stime are the
            // 14th and 15th fields of the line.
            String stat = readLine("/proc/" + pid + "/stat", null);
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            long ticks = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
            if (lastTicks >= 0 && now > lastTime) {
                double percent = 100.0 * (ticks - lastTicks) * MS_PER_TICK / (now - lastTime);
                cpu.addAllValue(Collections.singletonList(now + ":" + String.format(Locale.US, "%.2f", percent)));
            }
            lastTicks = ticks;
            lastTime = now;
            String rss = readLine("/proc/" + pid + "/status", "VmRSS:");
            memory.addAllValue(Collections.singletonList(now + ":" + rss.replaceAll("\\D", "")));
        } catch (Exception e) {
            Log.e(Constants.TAG, "sample process " + pid + " fail: " + e);
        }
    }

    /** The first line of the file, or with a prefix, the first line that starts with it. */
    private static String readLine(String path, String prefix) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (prefix == null || line.startsWith(prefix)) {
                    return line;
                }
            }
        } finally {
            reader.close();
        }
        throw new IOException("nothing read from " + path);
    }
}
