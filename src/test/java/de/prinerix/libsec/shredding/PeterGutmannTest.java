/*
 * Tests PeterGutmann.shred and shredFreeSpace on files in a per-test temporary folder. Because
 * shred works in the background, the tests poll Feedback.done before reading the ShredLog. The
 * checks cover the 35-round layout and the pattern of round 7, and that the file keeps its length
 * while rounds run. They also cover that a missing file yields no rounds and that per-round mode
 * writes each round to its own file. The free-space test runs Example in a child JVM under a
 * file-size limit and checks its printed log.
 */
package de.prinerix.libsec.shredding;

import de.prinerix.libsec.shredding.feedback.Feedback;
import de.prinerix.libsec.shredding.log.ShredLog;
import de.prinerix.libsec.shredding.log.ShredRound;
import de.prinerix.libsec.shredding.log.ShredType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PeterGutmannTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] PLAIN = "a secret of the caller, to be shredded".getBytes(StandardCharsets.UTF_8);

    /**
     * Busy-waits with a 10 ms sleep; the timeout on each test bounds the loop if done is never
     * set.
     */
    private static Feedback await(Feedback feedback) throws InterruptedException {
        while (!feedback.done.get()) Thread.sleep(10);
        return feedback;
    }

    @Test(timeout = 60000)
    public void shredOverwritesTheFileInGutmannRoundsThenDeletesIt() throws Exception {
        File file = folder.newFile("secret.txt");
        Files.write(file.toPath(), PLAIN);

        ShredLog log = await(new PeterGutmann().shred(file)).shredLog;

        assertFalse(file.exists());
        assertEquals("Peter Gutmann", log.getAlgorithm());
        // bytesWritten equals the file length once, not the length times the number of rounds.
        assertEquals(PLAIN.length, log.getBytesWritten());
        assertEquals(35, log.getRounds().size());
        for (int i = 0; i < 35; i++) {
            ShredRound round = log.getRounds().get(i);
            assertTrue(round.isSuccessfully());
            // Indices 0–3 and 31–34 are random rounds, and the 27 rounds in between use fixed
            // patterns.
            assertEquals(i < 4 || i >= 31 ? ShredType.RANDOM : ShredType.CUSTOM, round.getType());
        }
        // Index 6 is the seventh round; its bytes are given as ints, so 0x92 is not sign-extended.
        assertArrayEquals(new int[]{0x92, 0x49, 0x24}, log.getRounds().get(6).getBytes());
    }

    @Test(timeout = 60000)
    public void shredOverwritesTheFileWithoutTruncatingIt() throws Exception {
        File file = folder.newFile("large.bin");
        Files.write(file.toPath(), new byte[16384]);

        Feedback feedback = new PeterGutmann().shred(file);
        // Samples the length as often as possible, without sleeping, to catch any moment where a
        // round has truncated the file.
        while (!feedback.done.get()) {
            long length = file.length();
            // while a round is written, the file keeps its length
            if (feedback.bytesTotal.get() > 0) assertEquals(16384, length);
        }
        assertFalse(file.exists());
    }

    @Test(timeout = 60000)
    public void shredOfAMissingFileEndsWithNoRounds() throws Exception {
        // A file that does not exist must still end with done set, or await would spin until the
        // timeout.
        ShredLog log = await(new PeterGutmann().shred(new File(folder.getRoot(), "missing"))).shredLog;
        assertTrue(log.getRounds().isEmpty());
    }

    @Test(timeout = 60000)
    public void shredPerRoundWritesEachRoundToItsOwnFile() throws Exception {
        // Round files are resolved against the working directory, not the temporary folder, so the
        // test-specific name avoids clashes and the finally block removes them.
        File file = folder.newFile("PeterGutmannTest-perRound.txt");
        Files.write(file.toPath(), PLAIN);
        try {
            await(new PeterGutmann().shred(file, true));

            // Per-round mode leaves the source file byte-for-byte unchanged.
            assertArrayEquals(PLAIN, Files.readAllBytes(file.toPath()));
            for (int round = 1; round <= 35; round++) {
                assertTrue(new File(file.getName() + ".round" + round).exists());
            }
            byte[] round7 = Files.readAllBytes(new File(file.getName() + ".round7").toPath());
            assertEquals(PLAIN.length, round7.length);
            byte[] pattern = {(byte) 0x92, 0x49, 0x24};
            // The three-byte pattern repeats across the file, so byte i equals pattern[i % 3]; for
            // example, byte 4 must be 0x49.
            for (int i = 0; i < round7.length; i++) assertEquals(pattern[i % 3], round7[i]);
        } finally {
            for (int round = 1; round <= 35; round++) new File(file.getName() + ".round" + round).delete();
        }
    }

    @Test(timeout = 120000)
    public void shredFreeSpaceFillsTheVolumeThenShredsTheFill() throws Exception {
        // Never on the real disk: in a forked JVM the file-size limit of 64 KiB stands in for a
        // full volume.
        File dir = folder.newFolder();
        // bash receives the java binary, the classes directory and the Example source as $0, $1
        // and $2. ulimit -f 64 caps written files at 64 blocks of 1024 bytes, and exec makes the
        // process's exit status Java's own. The paths are made absolute because the child runs in
        // dir.
        Process process = new ProcessBuilder("bash", "-c", "ulimit -f 64; exec \"$0\" -cp \"$1\" \"$2\" free-space",
                System.getProperty("java.home") + "/bin/java", new File("target/classes").getAbsolutePath(),
                new File("example/Example.java").getAbsolutePath())
                .directory(dir).redirectErrorStream(true).start();
        // Reads until the child closes its output; since stderr is merged in, any error text ends
        // up in the assertion message below.
        List<String> lines = new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
                .collect(Collectors.toList());

        assertEquals(String.join("\n", lines), 0, process.waitFor());
        // 65536 is the 64 × 1024 bytes the limit lets the fill file reach.
        assertTrue(lines.contains("Peter Gutmann: 65536 bytes written"));
        assertEquals(35, lines.stream().filter(line -> line.matches("round \\d+: .* ok")).count());
        // The fill file must be gone from the directory after its rounds are written.
        assertEquals(0, dir.list().length);
    }
}
