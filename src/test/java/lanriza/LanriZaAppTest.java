/*
 * Tests the command line end to end by starting LanriZaApp in a child JVM for each call, with
 * DISPLAY removed and the temporary folder as the working directory. The answer to any
 * confirmation prompt is fed on stdin, and stdout and stderr are read together. Helper methods
 * build minimal VCALENDAR text from VEVENT snippets. The tests then check messages and file
 * contents for help and version output, unusable input files, deletion with and without
 * confirmation, deletion into separate output files, and merging two files.
 */
package lanriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command line as users do, each call in a fresh JVM with no display.
 */
public class LanriZaAppTest {

    /**
     * With a 2011-01-01 cutoff, OLD ends before it and FUTURE after it. ENDED repeats weekly but
     * its UNTIL of 2010-06-01 is before the cutoff, while OPEN repeats weekly with no end. The
     * tests expect OLD and ENDED removed and FUTURE and OPEN kept.
     */
    static final String OLD = event("old", "20100101T110000Z", null);
    static final String FUTURE = event("future", "20300101T110000Z", null);
    static final String ENDED = event("ended", "20100104T110000Z", "FREQ=WEEKLY;UNTIL=20100601T000000Z");
    static final String OPEN = event("open", "20100105T110000Z", "FREQ=WEEKLY");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String event(String uid, String dtend, String rrule) {
        // DTSTART is the end time with "T11" replaced by "T10", so 20100101T110000Z starts at
        // 20100101T100000Z and each event lasts one hour. A null rrule omits the RRULE line.
        return "BEGIN:VEVENT\nUID:" + uid + "\nDTSTAMP:20100101T000000Z\nDTSTART:" + dtend.replace("T11", "T10") + "\nDTEND:" + dtend
                + (rrule == null ? "" : "\nRRULE:" + rrule) + "\nSUMMARY:" + uid + "\nEND:VEVENT\n";
    }

    static File calendar(File file, String... components) throws IOException {
        // The file is overwritten each time, and the same File is returned so a call can be nested
        // in an argument.
        Files.writeString(file.toPath(), "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//test//EN\n" + String.join("", components) + "END:VCALENDAR\n");
        return file;
    }

    private String run(String input, String... args) throws Exception {
        // The child uses the running JVM's java binary and class path, so it sees the same
        // compiled classes as the test.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "lanriza.LanriZaApp"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true);
        // Removing DISPLAY makes the child run without a display, as a user at a plain terminal
        // would.
        builder.environment().remove("DISPLAY");
        Process process = builder.start();
        // Closing stdin after the answer means a prompt that reads again sees end of input; with
        // "" it sees end of input at once.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waiting, so the child cannot block on a full pipe; waitFor
        // then asserts it exited within 60 seconds.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return output;
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(folder.getRoot(), name).toPath());
    }

    @Test
    public void helpVersionAndUnusableFile() throws Exception {
        assertTrue(run("", "-h").startsWith("ICS Deleter command line usage:"));
        assertEquals("ICS Deleter 1.0", run("", "-v").trim());
        assertEquals("ICS Deleter 1.0", run("", "-version").trim());

        // A missing file, a zero-length file and a valid calendar with a .txt name must each be
        // rejected. The error has to be printed before the usage text.
        folder.newFile("empty.ics");
        calendar(folder.newFile("cal.txt"), OLD);
        for (String name : new String[] {"missing.ics", "empty.ics", "cal.txt"}) {
            String output = run("", "-f", name);
            int error = output.indexOf("Error in function 'parseCommandLine' while accessing the ics-file.");
            assertTrue(output, error >= 0 && error < output.indexOf("ICS Deleter command line usage:"));
        }
    }

    @Test
    public void deleteOldEventsAfterConfirmation() throws Exception {
        // This event uses DURATION with no DTEND or RRULE, and is expected to survive the
        // deletion.
        String lasting = "BEGIN:VEVENT\nUID:lasting\nDTSTAMP:20100101T000000Z\nDTSTART:20100101T100000Z\nDURATION:PT1H\nEND:VEVENT\n";
        File cal = calendar(folder.newFile("cal.ics"), OLD, FUTURE, ENDED, OPEN, lasting);
        String original = read("cal.ics");

        // Answering "no" must leave the file unchanged and create no backup, so the backup is made
        // only after confirmation.
        run("no\n", "-f", "cal.ics", "-d", "2011-01-01");
        assertEquals(original, read("cal.ics"));
        assertFalse(new File(folder.getRoot(), "cal.ics.bak").exists());

        String output = run("yes\n", "-f", "cal.ics", "-d", "2011-01-01");
        assertTrue(output, output.contains("Do you really want to delete the VEVENT-Entrys before"));
        // Five events are found and two (old, ended) are deleted; the backup, which is on by
        // default, keeps the original text.
        assertTrue(output, output.contains("Found 5 VEVENT-Entrys in the choosen file."));
        assertTrue(output, output.contains("2 entrys has been deleted."));
        String changed = read("cal.ics");
        assertFalse(changed.contains("UID:old") || changed.contains("UID:ended"));
        assertTrue(changed.contains("UID:future") && changed.contains("UID:open") && changed.contains("UID:lasting"));
        assertEquals(original, read("cal.ics.bak"));

        // The file is rewritten to hold only a VTODO, so the VEVENT list comes back empty; no -d
        // is given here.
        calendar(cal, "BEGIN:VTODO\nUID:todo\nDTSTAMP:20100101T000000Z\nEND:VTODO\n");
        assertTrue(run("yes\n", "-f", "cal.ics").contains("No VEVENT-Entrys found."));
    }

    @Test
    public void deleteIntoOtherFiles() throws Exception {
        calendar(folder.newFile("cal.ics"), OLD, FUTURE, ENDED, OPEN);
        calendar(folder.newFile("append.ics"), event("own", "20090101T110000Z", null));
        String original = read("cal.ics");

        // -no-confirm true skips the prompt, so empty stdin is enough. With -r, -o and -a the
        // source stays unchanged, kept events go to new.ics and deleted ones to old.ics. Deleted
        // events are also added to append.ics, which keeps its own event.
        run("", "-f", "cal.ics", "-d", "2011-01-01", "-no-confirm", "true", "-b", "false", "-r", "new.ics", "-o", "old.ics", "-a", "append.ics");
        assertEquals(original, read("cal.ics"));
        assertFalse(new File(folder.getRoot(), "cal.ics.bak").exists());
        String kept = read("new.ics");
        assertTrue(kept.contains("UID:future") && kept.contains("UID:open") && !kept.contains("UID:old") && !kept.contains("UID:ended"));
        String deleted = read("old.ics");
        assertTrue(deleted.contains("UID:old") && deleted.contains("UID:ended") && !deleted.contains("UID:future") && !deleted.contains("UID:open"));
        String appended = read("append.ics");
        assertTrue(appended.contains("UID:own") && appended.contains("UID:old") && appended.contains("UID:ended") && !appended.contains("UID:future"));

        // A VEVENT with no END cannot be parsed; appending into it must leave the file
        // byte-for-byte unchanged.
        calendar(folder.newFile("broken.ics"), "BEGIN:VEVENT\nUID:own\n");
        String broken = read("broken.ics");
        run("", "-f", "cal.ics", "-d", "2011-01-01", "-no-confirm", "true", "-b", "false", "-r", "new2.ics", "-a", "broken.ics");
        assertEquals(broken, read("broken.ics"));
    }

    @Test
    public void mergeTwoFiles() throws Exception {
        calendar(folder.newFile("a.ics"), OLD, FUTURE);
        calendar(folder.newFile("b.ics"), FUTURE, OPEN);

        // FUTURE appears in both inputs but is counted once: old, future and open give 3.
        // Splitting on "BEGIN:VEVENT" yields one more piece than there are events.
        String output = run("yes\n", "-f", "a.ics", "-f2", "b.ics", "-m", "merged.ics");
        assertTrue(output, output.contains("Do you really want to merge the files? [yes/no]"));
        assertTrue(output, output.contains("3 entries has been merged."));
        String merged = read("merged.ics");
        assertEquals(3, merged.split("BEGIN:VEVENT").length - 1);
        assertTrue(merged.contains("UID:old") && merged.contains("UID:future") && merged.contains("UID:open"));

        // Without -f2 the merge is refused with the validation message.
        output = run("", "-f", "a.ics", "-m", "merged2.ics", "-no-confirm", "true");
        assertTrue(output, output.contains("Merge target file, source file 1 or source file 2 is not valid."));
    }
}
