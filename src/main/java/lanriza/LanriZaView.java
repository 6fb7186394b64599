/*
 * Builds the Swing window for deleting VEVENT entries dated before a chosen day from an ICS file,
 * and provides the backup, load and VEVENT-listing steps that the delete action calls in that
 * order. A click on Delete parses the date, copies the file to a backup if the box is ticked,
 * loads the calendar and collects its VEVENTs. It then hands them to a LanriZaTask run by the
 * application's task service, which reports back through its "message" property. Without a display
 * no components are built, the fields stay null and only the three public helpers are usable.
 */
package lanriza;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.util.Calendars;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class LanriZaView extends FrameView {

    /**
     * Every message this class appends ends with this "\n" rather than the platform line
     * separator, and the view test matches on "\n".
     */
    public static String newline = "\n";

    /**
     * These fields are package-private, which lets LanriZaViewTest in the same package fill them
     * and click the button; they are null when headless.
     */
    JTextField fileTextField;
    JTextField dateTextField;
    JCheckBox backupCheckBox;
    JButton deleteButton;
    JTextArea messageTextArea;

    public LanriZaView(SingleFrameApplication app) {
        super(app);

        /* the command line uses this view without a display */
        if (!GraphicsEnvironment.isHeadless())
            initComponents();
    }

    /**
     * public method - copies the file to <name>.bak beside it *
     */
    public void createBackupFile(File file) throws IOException {
        // The backup name is the full path plus ".bak", e.g. /tmp/cal.ics becomes
        // /tmp/cal.ics.bak. An older backup is overwritten. A missing source throws
        // NoSuchFileException, whose message is the path, before any calendar is read.
        Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * public method - loads the calendar of the file *
     */
    public Calendar loadCalendar(File file) throws IOException, ParserException {
        // Reading and parsing both happen here, so a bad file surfaces as IOException or
        // ParserException to the caller.
        return Calendars.load(file.getPath());
    }

    /**
     * public method - returns a new list of the VEVENT-Entrys in the calendar, null if there is none *
     */
    public ComponentList loadVEVENTList(Calendar calendar) {
        // Only VEVENT components are taken; VTODO and other kinds are ignored.
        ComponentList componentList = calendar.getComponents(Component.VEVENT);
        // An empty result becomes null, so callers test for null rather than for emptiness.
        if (componentList.isEmpty())
            return null;

        return componentList;
    }

    /**
     * private method - setup the window: file, date, backup, delete and the messages *
     */
    private void initComponents() {
        fileTextField = new JTextField(30);
        // The default date comes from LanriZaApp.setupDate(), so the application must already be
        // running when the window is built.
        dateTextField = new JTextField(new SimpleDateFormat("yyyy-MM-dd").format(LanriZaApp.getApplication().setupDate()), 10);
        backupCheckBox = new JCheckBox("Backup", true);
        deleteButton = new JButton("Delete");
        messageTextArea = new JTextArea(15, 60);
        messageTextArea.setEditable(false);

        JButton browseButton = new JButton("Browse...");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fileChooser = new JFileChooser();
                // Only an approved choice replaces the path; cancelling leaves the field as it
                // was.
                if (fileChooser.showOpenDialog(getFrame()) == JFileChooser.APPROVE_OPTION)
                    fileTextField.setText(fileChooser.getSelectedFile().getPath());
            }
        });
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteVEVENTS();
            }
        });

        JPanel inputPanel = new JPanel();
        inputPanel.add(new JLabel("ICS file:"));
        inputPanel.add(fileTextField);
        inputPanel.add(browseButton);
        inputPanel.add(new JLabel("Delete before (YYYY-MM-DD):"));
        inputPanel.add(dateTextField);
        inputPanel.add(backupCheckBox);
        inputPanel.add(deleteButton);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(inputPanel, BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(messageTextArea), BorderLayout.CENTER);
        setComponent(mainPanel);
    }

    /**
     * private method - deletes the VEVENT-Entrys before the date in the file, as the command line does *
     */
    private void deleteVEVENTS() {
        File file = new File(fileTextField.getText());
        Date date = null;
        try {
            // SimpleDateFormat is lenient by default, so "2011-13-01" rolls over to 2012-01-01
            // instead of failing. The parsed date is midnight in the local time zone.
            date = new SimpleDateFormat("yyyy-MM-dd").parse(dateTextField.getText());
        } catch (ParseException ex) {
            Logger.getLogger(LanriZaView.class.getName()).log(Level.SEVERE, null, ex);
            messageTextArea.append("Error (" + ex.getLocalizedMessage() + ") while parsing the date format. Expecting ISO date format (YYYY-MM-DD, e.g. 2011-05-26)." + newline);
            return;
        }

        try {
            // The backup is taken before loading, so a file that then fails to parse still gets
            // its .bak.
            if (backupCheckBox.isSelected())
                createBackupFile(file);

            Calendar calendar = loadCalendar(file);
            ComponentList componentList = loadVEVENTList(calendar);
            if (componentList == null) {
                messageTextArea.append("No VEVENT-Entrys found." + newline);
            } else {
                messageTextArea.append("Found " + componentList.size() + " VEVENT-Entrys in the choosen file." + newline);

                // The task receives the loaded calendar, its VEVENT list, the cutoff date and the
                // source file.
                LanriZaTask myTask = new LanriZaTask(getApplication(), calendar, componentList, date, file, null, null, null);
                myTask.addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Only "message" changes are shown, and they are appended unchanged with
                        // no line break added.
                        if ("message".equals(evt.getPropertyName()))
                            messageTextArea.append((String) evt.getNewValue());
                    }
                });
                // Execution is asynchronous: this method returns before any entry is deleted,
                // which is why the view test polls for the result.
                getContext().getTaskService().execute(myTask);
            }
        } catch (ParserException ex) {
            // Load failures are logged and reported in the window, and no task is started.
            Logger.getLogger(LanriZaView.class.getName()).log(Level.SEVERE, null, ex);
            messageTextArea.append("ParserException (" + ex.getLocalizedMessage() + ") while loading calendar." + newline);
        } catch (IOException ex) {
            Logger.getLogger(LanriZaView.class.getName()).log(Level.SEVERE, null, ex);
            messageTextArea.append("IOException (" + ex.getLocalizedMessage() + ") while loading calendar." + newline);
        }
    }
}
