package de.prinerix.libsec.shredding.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Record of a whole shredding run: its algorithm, timing, byte count and rounds in order.
 */
public class ShredLog {
    private String algorithm;
    /**
     * Rounds are kept in the order they were added. getRounds hands out this same list, not a
     * copy.
     */
    private final List<ShredRound> rounds = new ArrayList<>();

    /**
     * The start time is taken when the log is constructed.
     */
    private long start = System.currentTimeMillis();
    /**
     * end stays 0 until setEnd is called.
     */
    private long end;

    private long bytesWritten;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public List<ShredRound> getRounds() {
        return rounds;
    }

    public void addRound(ShredRound round) {
        rounds.add(round);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * This stamps the current time, and a later call overwrites it.
     */
    public void setEnd() {
        this.end = System.currentTimeMillis();
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }
}
