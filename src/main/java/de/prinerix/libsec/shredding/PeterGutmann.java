/*
 * Overwrites a file in 35 passes on a background thread and reports progress through a shared
 * Feedback object that the caller polls. Passes 1 to 4 and 32 to 35 write random bytes, and passes
 * 5 to 31 repeat one three-byte pattern from the table at the end. Each pass is recorded as a
 * ShredRound in a ShredLog, which is put into Feedback just before done is set. shredFreeSpace
 * fills the working directory's volume with a temporary file and then runs the same passes over
 * it, blocking until they finish.
 */
package de.prinerix.libsec.shredding;

import de.prinerix.libsec.shredding.feedback.Feedback;
import de.prinerix.libsec.shredding.log.ShredLog;
import de.prinerix.libsec.shredding.log.ShredRound;
import de.prinerix.libsec.shredding.log.ShredType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

public class PeterGutmann extends Shredder {
    SecureRandom secureRandom = new SecureRandom(SecureRandom.getSeed(73));

    @Override
    public String getAlgorithm() {
        return "Peter Gutmann";
    }

    @Override
    public Feedback shred(File file) {
        return shred(file, false);
    }

    @Override
    public Feedback shred(File file, boolean perRound) {
        // Returned at once while the worker thread fills it, so callers must wait for done before
        // reading shredLog.
        Feedback feedback = new Feedback();

        new Thread(() -> {
            ShredLog log = prepareShredLog();
            long bytesOfFile = file.length();
            log.setBytesWritten(bytesOfFile);

            // A missing file yields a log without rounds; File.length, read above, gives 0 for it.
            if (!file.exists()) {
                feedback.shredLog = log;
                feedback.done.set(true);
                return;
            }

            // progress is reported every fc bytes (cube root of the file size)
            long fc = (long) Math.pow(bytesOfFile, 1 / 3D);

            // Rounds run from 1 to 35, and a round that throws is logged while the next one still
            // runs.
            for (int round = 1; round < 35 + 1; round++) {
                ShredRound shredRound = new ShredRound();

                feedback.round.set(round);

                // The target is opened without truncating it, so each round rewrites the file's own
                // blocks from offset zero and writes exactly bytesOfFile bytes.
                try (RandomAccessFile target = new RandomAccessFile(getFile(file, perRound, round), "rw")) {
                    // a per-round file is written anew
                    if (perRound) target.setLength(0);

                    feedback.bytesTotal.set(bytesOfFile);
                    for (long byteOfFile = 0; byteOfFile < bytesOfFile; byteOfFile++) {
                        // With bytesOfFile at 0 the loop body never runs, so an fc of 0 is never
                        // used as a divisor; files of 1 to 7 bytes get an fc of 1 and report every
                        // byte.
                        if (byteOfFile % fc == 0) feedback.bytesWritten.set(byteOfFile);
                        if (round > 4 && round < 32) {
                            // Round 5 maps to row 0 and round 31 to row 26, the table's last row.
                            // Byte i takes row[i % 3]: in round 7 the row is {0x92, 0x49, 0x24},
                            // so byte 4 gets 0x49, and write keeps only the low eight bits of the
                            // int.
                            int[] byteArray = bytes[round - 5];
                            shredRound.setType(ShredType.CUSTOM)
                                    .setBytes(byteArray);
                            target.write(byteArray[(int) (byteOfFile % byteArray.length)]);
                        } else {
                            // Each random byte is a fresh one-byte seed.
                            byte[] seed = SecureRandom.getSeed(1);
                            shredRound.setType(ShredType.RANDOM);
                            target.write(seed);
                        }

                    }

                    // the round reaches the disk before the next one starts
                    target.getFD().sync();
                } catch (IOException e) {
                    shredRound.setError(e);
                } finally {
                    // The full file size is logged even when an exception stopped the round early.
                    shredRound.setBytesWritten(bytesOfFile);
                    shredRound.setEnd();
                    log.addRound(shredRound);


                    // Progress is cleared between rounds, so a reader sees 0 of 0 until the next
                    // round sets bytesTotal.
                    feedback.bytesWritten.set(0);
                    feedback.bytesTotal.set(0);
                }
            }

            // In per-round mode the original is only read for its length and stays in place.
            if (!perRound) file.delete();

            log.setEnd();
            feedback.shredLog = log;
            feedback.done.set(true);
        }).start();

        return feedback;
    }

    /**
     * Per-round copies are named after the file name alone, so they land in the working directory
     * rather than beside the file.
     */
    private File getFile(File file, boolean perRound, int round) {
        if (!perRound) return file;
        return new File(file.getName() + ".round" + round);
    }

    @Override
    public ShredLog shredFreeSpace() {
        // The free space of the working directory's volume is filled with one file, which is then
        // shredded in place like any other file.
        File file;
        try {
            file = File.createTempFile("freeSpace", ".shred", new File("."));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            byte[] block = new byte[4096];
            while (true) fos.write(block);
        } catch (IOException e) {
            // the volume refuses more: the free space is filled
        }

        // Runs without per-round files, so the filler file is deleted once all rounds are done.
        Feedback feedback = shred(file);
        // Polls every 100 ms; an interrupt is printed and the waiting goes on.
        while (!feedback.done.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return feedback.shredLog;
    }

    /**
     * 27 rows of three values, one row per patterned round, indexed by round minus 5.
     */
    private final int[][] bytes = {
            {0x55, 0x55, 0x55},
            {0xAA, 0xAA, 0xAA},
            {0x92, 0x49, 0x24},
            {0x49, 0x24, 0x92},
            {0x24, 0x92, 0x49},
            {0x00, 0x00, 0x00},
            {0x11, 0x11, 0x11},
            {0x22, 0x22, 0x22},
            {0x33, 0x33, 0x33},
            {0x44, 0x44, 0x44},
            {0x55, 0x55, 0x55},
            {0x66, 0x66, 0x66},
            {0x77, 0x77, 0x77},
            {0x88, 0x88, 0x88},
            {0x99, 0x99, 0x99},
            {0xAA, 0xAA, 0xAA},
            {0xBB, 0xBB, 0xBB},
            {0xCC, 0xCC, 0xCC},
            {0xDD, 0xDD, 0xDD},
            {0xEE, 0xEE, 0xEE},
            {0xFF, 0xFF, 0xFF},
            {0x92, 0x49, 0x24},
            {0x49, 0x24, 0x92},
            {0x24, 0x92, 0x49},
            {0x6D, 0xB6, 0xDB},
            {0xB6, 0xDB, 0x6D},
            {0xDB, 0x6D, 0xB6}
    };
}
