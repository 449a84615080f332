/*
 * Log entry for one shredding pass: its type, the pattern written if any, timing, the byte count
 * and any error. setType and setBytes return this so calls can be chained.
 */
package de.prinerix.libsec.shredding.log;

import java.util.Arrays;

public class ShredRound {
    private ShredType type;
    private int[] bytes;

    /**
     * Stays true until one of the setError methods is called.
     */
    private boolean successfully = true;
    private ShredError error;

    /**
     * Start time is taken when the round object is constructed, so callers create it right before
     * the pass begins.
     */
    private long start = System.currentTimeMillis();
    private long end;

    private long bytesWritten;

    public ShredRound() {

    }

    public ShredRound setType(ShredType type) {
        this.type = type;
        return this;
    }

    public boolean isSuccessfully() {
        return successfully;
    }

    public ShredError getError() {
        return error;
    }

    /**
     * Takes an explicit end time; the overload below uses the current clock.
     */
    public void setEnd(long end) {
        this.end = end;
    }

    public void setEnd() {
        this.end = System.currentTimeMillis();
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public void setError(ShredError error) {
        this.successfully = false;
        this.error = error;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    /**
     * Wraps the exception in a ShredError, which stamps its own time at this call.
     */
    public void setError(Exception exception){
        this.successfully = false;
        this.error = new ShredError(exception);
    }

    public ShredType getType() {
        return type;
    }

    public int[] getBytes() {
        return bytes;
    }

    /**
     * Each signed byte is widened, so 0xAA is stored as -86, unlike the unsigned values the int
     * overload keeps.
     */
    public ShredRound setBytes(byte[] bytes) {
        int[] tmp = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            tmp[i] = bytes[i];
        }
        this.bytes = tmp;
        return this;
    }

    /**
     * Stores the given array itself without copying it.
     */
    public ShredRound setBytes(int[] bytes) {
        this.bytes = bytes;
        return this;
    }

    @Override
    public String toString() {
        return "ShredRound{" +
                "type=" + type +
                ", bytes=" + Arrays.toString(bytes) +
                '}';
    }
}
