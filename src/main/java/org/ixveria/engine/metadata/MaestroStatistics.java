package org.ixveria.engine.metadata;

/**
 * Download timing for one output file. Each print reports the time and rates since the previous
 * print, or since construction for the first one.
 */
public class MaestroStatistics {
    String name = "";
    long startMillis = 0;

    public MaestroStatistics(String name) {
        this.name = name;
        startMillis = System.currentTimeMillis();
    }

    /**
     * Log line for the whole file named at construction.
     */
    public String print(long rows, long bytes) {
        return printTag(name, rows, bytes);
    }

    /**
     * Log line for one part (tag) of the output, for example one rolled-over file.
     */
    public String printTag(String tag, long rows, long bytes) {
        long now = System.currentTimeMillis();
        // The 1 ms floor prevents division by zero when two prints fall in the same millisecond.
        long millis = Math.max(now - startMillis, 1);
        startMillis = now;
        // Integer division truncates the rates. For example, 5000 rows in 2500 ms gives
        // RowsPerSecond 2000 and Seconds 2.5.
        return "Written: " + tag + ", Seconds: " + (millis / 1000.0) + ", RowsPerSecond: " + (rows * 1000 / millis)
                + ", BytesPerSecond: " + (bytes * 1000 / millis);
    }
}
