/*
 * Starts the real application in this JVM, fetches its main view on the event thread, then fills
 * the file and date fields and clicks Delete. A missing file must be reported without leaving a
 * backup. A two-event calendar must lose its old event while keeping a backup, and the test polls
 * until the background task has finished.
 */
package lanriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uses the main window as the program starts it; needs a display (xvfb-run here).
 */
public class LanriZaViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LanriZaView view;

    private void delete(final String path, final String date) throws Exception {
        // invokeAndWait runs the edits and click on the event thread and waits for them. doClick
        // runs the delete synchronously, so load errors are already shown on return, but the
        // deletion task runs later.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                view.fileTextField.setText(path);
                view.dateTextField.setText(date);
                view.deleteButton.doClick();
            }
        });
    }

    @Test
    public void deleteFromWindow() throws Exception {
        // The main view is read on the event thread after startup so the window's fields are in
        // place before they are used.
        LanriZaApp.main(new String[0]);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                view = (LanriZaView) LanriZaApp.getApplication().getMainView();
            }
        });
        assertEquals("ICS Deleter", view.getFrame().getTitle());
        assertTrue(view.backupCheckBox.isSelected());

        File missing = new File(folder.getRoot(), "missing.ics");
        delete(missing.getPath(), "2011-01-01");
        // The backup copy fails first with NoSuchFileException, whose message is the path, so no
        // .bak appears.
        assertTrue(view.messageTextArea.getText().contains("IOException (" + missing.getPath() + ") while loading calendar."));
        assertFalse(new File(folder.getRoot(), "missing.ics.bak").exists());

        File cal = LanriZaAppTest.calendar(folder.newFile("cal.ics"), LanriZaAppTest.OLD, LanriZaAppTest.FUTURE);
        String original = Files.readString(cal.toPath());
        delete(cal.getPath(), "2011-01-01");
        // This polls up to 200 × 50 ms = 10 seconds until the message is shown and no task
        // remains; on timeout the assertions below report the failure.
        for (int i = 0; i < 200 && !(view.messageTextArea.getText().contains("1 entrys has been deleted.")
                && view.getContext().getTaskService().getTasks().isEmpty()); i++)
            Thread.sleep(50);

        assertTrue(view.messageTextArea.getText(), view.messageTextArea.getText().contains("Found 2 VEVENT-Entrys in the choosen file.\n1 entrys has been deleted."));
        String changed = Files.readString(cal.toPath());
        assertTrue(changed.contains("UID:future") && !changed.contains("UID:old"));
        // The backup box is ticked by default, so the .bak must equal the file as it was before
        // deletion.
        assertEquals(original, Files.readString(new File(cal.getPath() + ".bak").toPath()));
    }
}
