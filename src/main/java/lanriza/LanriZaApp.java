/*
 * Entry point of the calendar tool, which either opens the desktop window or runs without a window
 * from command-line options. With no arguments, main launches the framework, whose startup shows
 * the main view. With arguments, parseCommandLine fills the fields below. A valid -f file then
 * leads to a yes/no prompt, followed either by a merge of -f and -f2 into the -m file through
 * ICSMergeTask or by a deletion of past events from -f through LanriZaTask. main waits for the
 * chosen task to finish and prints its count.
 */
package lanriza;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.util.Calendars;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class LanriZaApp extends SingleFrameApplication {

    /**
     * Set by -b; when true, the delete path has a backup of the -f file made before loading it.
     */
    private boolean useBackup = true;
    /**
     * Set by -no-confirm; when true, the prompt is neither printed nor read and the answer is
     * taken as yes.
     */
    private boolean noConfirm = false;
    /**
     * Source file from -f, null unless it passed the checks in parseCommandLine; main only starts
     * a task when it is set.
     */
    private File file = null;
    /**
     * Second source for merging, from -f2, held to the same checks as file.
     */
    private File file2 = null;
    /**
     * Cut-off for deletion: events ending before it are removed. It is reset to setupDate() at the
     * start of each parse.
     */
    private Date date = null;
    /**
     * Output paths are taken as given from -r, -o, -a and -m; main ignores any that are null or
     * empty.
     */
    private String newFileName;
    private String oldFileName;
    private String appendFileName;
    private String mergeFileName;
    
    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        show(new LanriZaView(this));
    }

    /**
     * No additional configuration is applied to the window.
     */
    @Override
    protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of LanriZaApp
     */
    public static LanriZaApp getApplication() {
        return Application.getInstance(LanriZaApp.class);
    }
    
    /**
     * Returns the current moment moved back one calendar month, keeping the day and time; January
     * is handled separately so that the year drops, e.g. 2011-01-20 becomes 2010-12-20 while
     * 2011-05-20 becomes 2011-04-20.
     */
    Date setupDate()
    {
        Calendar myCal = Calendar.getInstance();
        if(myCal.get(Calendar.MONTH) == Calendar.JANUARY)
        {
            myCal.set(Calendar.MONTH,Calendar.DECEMBER);
            myCal.set(Calendar.YEAR,myCal.get(Calendar.YEAR) - 1);
        }
        else
        myCal.set(Calendar.MONTH, myCal.get(Calendar.MONTH) -1);
        
        return myCal.getTime();
    }
        
    private void displayCommandLineUsage()
    {
        System.out.println("ICS Deleter command line usage:");        
        System.out.println("        -h or -help displays this help");
        System.out.println("        -f /path/to/file.ics    ics file where events should be removed (when merging, no deletion will done)");
        System.out.println("        -b true/false  use Backup (false = no backup, true = backup, default: true)");
        System.out.println("        -d 2011-05-12   date where deletion ends (ISO date format, default: today minus one month)");
        System.out.println("        -v or -version displays version information");
        System.out.println("        -r /path/to/new.ics to new ics file (used e.g. instead of backup)");
        System.out.println("        -o /path/to/old.ics to new ics file (file will include all deleted entries)");
        System.out.println("        -a /path/to/append.ics to new/existing ics file (deleted entries will be append to this file)");
        System.out.println("        -m /path/to/merge.ics to new ics file (inherits events from file (-f) and file2 (-f2))");
        System.out.println("        -f2 /path/to/file2.ics second ics file where events should be come from");
        System.out.println("        -no-confirm true/false no confirmation messages will appear/silent mode (false = confirm, true = no confirm, default: false)");
    }
    
    private void displayVersionInfo()
    {
        ResourceMap resourceMap = getContext().getResourceMap();
        System.out.println("ICS Deleter "+resourceMap.getString("Application.version"));
    }
    
    /**
     * Walks the arguments and sets a field for each recognised flag, taking its value from the
     * next argument; a flag in last place with no value after it is ignored. Returns true when
     * help or version text was printed, which also stops the scan, so later arguments are not
     * read.
     */
    private boolean parseCommandLine(String[] args)
    {
        boolean hasDisplayedInfo = false;
        
        /* setup default values */
        date = setupDate();
        
        for (int i = 0; i < args.length; i++) {
            String argument = args[i];
            if(argument.equals("-h") || argument.equals("-help"))
            {
                displayCommandLineUsage();
                hasDisplayedInfo = true;
                break;
            }
            
            if(argument.equals("-v") || argument.equals("-version"))
            {
                displayVersionInfo();
                hasDisplayedInfo = true;
                break;
            }
            
            // Boolean.parseBoolean yields true only for a case-insensitive "true", so any other
            // value, such as "yes", turns the backup off.
            if(argument.equals("-b") && args.length>i+1)
                useBackup = Boolean.parseBoolean(args[i+1]);
            
            if(argument.equals("-no-confirm") && args.length>i+1)
                noConfirm = Boolean.parseBoolean(args[i+1]);
            
            if(argument.equals("-m") && args.length>i+1)
                mergeFileName = args[i+1];
            
            if(argument.equals("-f2") && args.length>i+1)
            {
                file2 = new File(args[i+1]);
                // The second file is kept only if it exists, is a writable regular file, is not
                // empty and has a name ending in .ics; otherwise it is reset to null and main
                // treats it as absent.
                if(!file2.exists() || !file2.canWrite() || !file2.isFile() || file2.length() == 0 || !file2.getName().endsWith(".ics"))
                {
                    System.err.println("Error in function 'parseCommandLine' while accessing the ics-file (2).");
                    /* the file cannot be used */
                    file2 = null;
                }
            }
            
            if(argument.equals("-r") && args.length>i+1)
            {
                newFileName = args[i+1];
            }
            
            if(argument.equals("-o") && args.length>i+1)
            {
                oldFileName = args[i+1];
            }
            
            if(argument.equals("-a") && args.length>i+1)
            {
                appendFileName = args[i+1];
            }
            
            if(argument.equals("-f") && args.length>i+1)
            {
                file = new File(args[i+1]);
                // Same checks as for -f2: a file failing any of them is dropped, and main then
                // prints the usage text instead of running.
                if(!file.exists() || !file.canWrite() || !file.isFile() || file.length() == 0 || !file.getName().endsWith(".ics"))
                {
                    System.err.println("Error in function 'parseCommandLine' while accessing the ics-file.");
                    /* the file cannot be used */
                    file = null;
                }
            }
            
            if(argument.equals("-d") && args.length>i+1)
            {
                // The value must match yyyy-MM-dd, e.g. 2011-05-12, which gives midnight at the
                // start of that day in the default time zone; on failure the default from
                // setupDate is restored.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try{
                    date = sdf.parse(args[i+1]);}
                catch(ParseException ex)
                {
                    Logger.getLogger(LanriZaApp.class.getName()).log(Level.SEVERE, null, ex);
                    System.err.println("Error ("+ex.getLocalizedMessage()+") in function 'parseCommandLine' while parsing the date format. Expecting ISO date format (YYYY-MM-DD, e.g. 2011-05-26).");
                    date = setupDate();
                }
            }
        }
        
        return hasDisplayedInfo;
    }
    
    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {

        LanriZaApp app = LanriZaApp.getApplication();

        // Any argument at all selects the windowless mode; only an empty argument list opens the
        // window.
        if (args.length > 0) {

            boolean hasDisplayedInfo = app.parseCommandLine(args);

            // Without a valid -f no task runs; the usage text is shown instead, unless help or
            // version output was already printed.
            if (app.file != null) {

                boolean bDoDeleting = false;
                // Only the first three bytes of the reply are read: typing yes gives "yes", typing
                // no gives "no" plus the line break, and only a reply starting with a lowercase y
                // counts as consent.
                byte readbytes[] = new byte[3];
                if((app.mergeFileName != null && app.mergeFileName.length() > 0) || app.file2 != null)
                {
                    if(!app.noConfirm)
                        System.out.println("Do you really want to merge the files? [yes/no]");
                }
                else
                {
                    if(!app.noConfirm)
                        System.out.println("Do you really want to delete the VEVENT-Entrys before " + app.date.toString() + " in " + app.file.toString() + "? [yes/no]");
                }
                
                try {
                    int count = 0;
                    
                    if(!app.noConfirm)
                        count = System.in.read(readbytes,0,readbytes.length);
                    else
                    {
                        // Silent mode fills in the reply "yes" so that the same check below
                        // accepts it.
                        count = readbytes.length;
                        readbytes[0] = 'y';
                        readbytes[1] = 'e';
                        readbytes[2] = 's';
                    }
                    
                    if(count > 0)
                    {
                        String sRead = new String(readbytes,0,count);
                        if(sRead.startsWith("y"))
                            bDoDeleting = true;
                    }
                    else
                        System.err.println("Cannot read from input stream.");
                    
                } catch (IOException ex) {
                    Logger.getLogger(LanriZaApp.class.getName()).log(Level.SEVERE, null, ex);
                    System.err.println("IOException (" + ex.getLocalizedMessage() + ") while reading from command line.");
                }

                if (bDoDeleting) {

                    try {

                        // Merging is chosen as soon as -m or -f2 is given, but it runs only when
                        // -m, a valid -f2 and -f are all present; otherwise an error is printed
                        // and no deletion happens either.
                        if((app.mergeFileName != null && app.mergeFileName.length() > 0) || app.file2 != null)
                        {
                            if((app.mergeFileName != null && app.mergeFileName.length() > 0) && app.file2 != null && app.file != null)
                            {
                                net.fortuna.ical4j.model.Calendar calendar = Calendars.load(app.file.getPath());
                                ComponentList componentList = calendar.getComponents();
                                
                                net.fortuna.ical4j.model.Calendar calendar2 = Calendars.load(app.file2.getPath());
                                ComponentList componentList2 = calendar2.getComponents();
                                
                                if (componentList == null && componentList2 == null) {
                                    System.out.println("No VEVENT-Entrys found.");
                                } else {

                                    System.out.println("Found " + (componentList.size()+componentList2.size()) + " VEVENT-Entrys in the choosen file.");
                                    ICSMergeTask myTask = new ICSMergeTask(app,calendar,componentList,calendar2,componentList2,new File(app.mergeFileName));
                                    
                                    // execute runs doInBackground on a worker thread; the empty
                                    // loop spins until the task is done, so the count printed
                                    // afterwards is final.
                                    myTask.execute();

                                    while (! myTask.isDone()) {};

                                    System.out.println(myTask.getMergedEntryCounter() + " entries has been merged.");
                                }
                            }
                            else
                                System.err.println("Merge target file, source file 1 or source file 2 is not valid.");
                        }
                        else
                        {
                            LanriZaView view = new LanriZaView(app);
                            if (view != null) {

                                File newFile = null;
                                File oldStuffFile = null;
                                File appendFile = null;

                                // The backup is made before the calendar is loaded or changed.
                                if (app.useBackup) {
                                    view.createBackupFile(app.file);
                                }

                                if(app.newFileName != null && app.newFileName.length() > 0)
                                    newFile = new File(app.newFileName);
                                if(app.oldFileName != null && app.oldFileName.length() > 0)
                                    oldStuffFile = new File(app.oldFileName);
                                if(app.appendFileName != null && app.appendFileName.length() > 0)
                                    appendFile = new File(app.appendFileName);

                                net.fortuna.ical4j.model.Calendar calendar = view.loadCalendar(app.file);
                                ComponentList componentList = view.loadVEVENTList(calendar);
                                if (componentList == null) {
                                    System.out.println("No VEVENT-Entrys found.");
                                } else {

                                    System.out.println("Found " + componentList.size() + " VEVENT-Entrys in the choosen file.");

                                    // The source file is passed as well because the task writes
                                    // the edited calendar back to it when no -r file was given.
                                    LanriZaTask myTask = new LanriZaTask(app,calendar,componentList,app.date,app.file,newFile, oldStuffFile, appendFile);

                                    myTask.execute();

                                    while (! myTask.isDone()) {};

                                    System.out.println(myTask.getDeletedEntryCounter() + " entrys has been deleted.");
                                }

                            } else {
                                System.err.println("Cannot load LanriZa-View-Class.");
                            }
                        }

                    } catch (ParserException ex) {
                        // Load failures from Calendars.load in the merge path end up here, before
                        // any task is started.
                        Logger.getLogger(LanriZaApp.class.getName()).log(Level.SEVERE, null, ex);
                        System.err.println("ParserException (" + ex.getLocalizedMessage() + ") while loading calendar.");
                    } catch (IOException ex) {
                        Logger.getLogger(LanriZaApp.class.getName()).log(Level.SEVERE, null, ex);
                        System.err.println("IOException (" + ex.getLocalizedMessage() + ") while reading from command line.");
                    }
                }

            } else {
                /* show the usage only if no help or version output has been printed yet */
                if(!hasDisplayedInfo)
                    app.displayCommandLineUsage();
            }

        } else {
            // Hands over to the framework, which calls startup to show the main window.
            launch(app.getClass(), args);
        }
    }
}
