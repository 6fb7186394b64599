/*
 * Removes past events from a loaded iCalendar calendar as a background Task and writes the results
 * to files. doInBackground calls RemoveVEVENTS, which checks each component of the given list
 * against the cut-off date, removes finished ones from the calendar and optionally copies them
 * into an "old stuff" calendar and an append calendar. It then writes the old stuff file, the
 * edited calendar (to the new file if one was given, otherwise over the source file) and the
 * append file, in that order. The deletion count is read through getDeletedEntryCounter after the
 * task is done.
 */
package lanriza;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.Calendars;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

public class LanriZaTask extends Task {

    private Calendar calendar = null;
    private Calendar oldStuffCalendar = null;
    private Calendar appendCalendar = null;
    private ComponentList componentList = null;
    private Date dEndDate = new Date();
    /**
     * Counts removals; a recurring event adds one for each UNTIL part that is found before the
     * cut-off.
     */
    private int deletedEntryCounter = 0;
    private File fICSFile = null;
    private File fNewICSFile = null;
    private File fOldStuffICSFile = null;
    private File fappendFile = null;
                
    public LanriZaTask(Application app, Calendar calendar, ComponentList componentList, Date EndDate, File ICSFile, File NewICSFile, File OldStuffFile, File appendFile)
    {
        super(app);
        this.calendar = calendar;
        this.componentList = componentList;
        this.dEndDate = EndDate;
        this.fICSFile = ICSFile;
        this.fNewICSFile = NewICSFile;
        this.fOldStuffICSFile = OldStuffFile;
        this.fappendFile = appendFile;
    }
    
    /**
     * public method - returns the number of deleted entries in the observed file *
     */
    public int getDeletedEntryCounter() {
        return deletedEntryCounter;
    }
    
    /**
     * private method - setup a new ICS File *
     */
    private Calendar setupNewICSFile()
    {
        Calendar calendar = new Calendar();
        calendar.getProperties().add(new ProdId("-//ICS Deleter//new calendar//iCal4j 1.0//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);

        return calendar;
    }

    /**
     * private method - filter out all components in the componentList which have end-date/until-date less than the parameter dEndDate *
     */
    private void RemoveVEVENTS() throws ParseException {

        // The old stuff calendar always starts empty, while the append calendar starts from the
        // existing append file if there is one, so earlier removals stay in it and new ones are
        // added after them.
        if(fOldStuffICSFile != null)
            oldStuffCalendar = setupNewICSFile();
        if(fappendFile != null)
        {
            if(!fappendFile.exists())
                appendCalendar = setupNewICSFile();
            else
            {
                try {
                    appendCalendar = Calendars.load(fappendFile.getPath());

                } catch (IOException ex) {
                    // If the append file cannot be loaded, the method returns before checking any
                    // event, so nothing is removed; doInBackground then writes the calendar back
                    // unchanged and skips the append file.
                    Logger.getLogger(LanriZaTask.class.getName()).log(Level.SEVERE, null, ex);
                    setMessage("IOException-Exception (Message: " + ex.getLocalizedMessage() + ")!" + LanriZaView.newline);
                    return;
                } catch (ParserException ex) {
                    Logger.getLogger(LanriZaTask.class.getName()).log(Level.SEVERE, null, ex);
                    setMessage("Parser-Exception (Position: " + ex.getLineNo() + ", Message: " + ex.getLocalizedMessage() + ")!" + LanriZaView.newline);
                    return;
                }
            }
        }
        
        /* -- remove components from calendar -- */
        for (int i = 0; i < componentList.size(); i++) {
            
            // Progress is the share of components checked so far, e.g. 1/4 after the first of
            // four; an empty list skips the loop.
            setProgress((i + 1.0f) / componentList.size());

            Date dateUNTIL = null;
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            Date dateDTEND = null;
            // SimpleDateFormat.parse(String) needs only a leading match, so yyyyMMdd reads the
            // date part of both 20110501 and 20110501T120000 as midnight of that day; a value that
            // does not start with a date throws ParseException, which ends the task before any
            // file is written.
            if(sdf1!=null && ((Component) componentList.get(i)).getProperties().getProperty("DTEND") != null)
                dateDTEND = sdf1.parse(((Component) componentList.get(i)).getProperties().getProperty("DTEND").getValue());
            if(dateDTEND==null && sdf2!=null && ((Component) componentList.get(i)).getProperties().getProperty("DTEND") != null)
                dateDTEND = sdf2.parse(((Component) componentList.get(i)).getProperties().getProperty("DTEND").getValue());

            // An event qualifies only if its DTEND is strictly before the cut-off, and events
            // without DTEND are kept. With a cut-off of 2011-05-12 from -d, DTEND 20110501 is
            // removed, while 20110512 parses to the same midnight and is kept.
            if (dateDTEND != null && dEndDate.compareTo(dateDTEND) > 0) {
                // A non-recurring event is copied to the optional calendars first and then removed
                // from the main calendar.
                if (((Component) componentList.get(i)).getProperties().getProperty("RRULE") == null) {
                    deletedEntryCounter++;
                    if(oldStuffCalendar!=null)
                        oldStuffCalendar.getComponents().add(componentList.get(i));
                    if(appendCalendar!=null)
                        appendCalendar.getComponents().add(componentList.get(i));
                    calendar.getComponents().remove(componentList.get(i));
                } else // repeats a date until ...
                {
                    // A recurring event whose DTEND is past is removed only if its RRULE value has
                    // an UNTIL part before the cut-off; rules without UNTIL keep the event. The
                    // value is split on semicolons and the UNTIL= prefix is stripped, e.g.
                    // FREQ=WEEKLY;UNTIL=20110430 yields 20110430.
                    if (((Component) componentList.get(i)).getProperties().getProperty("RRULE").getParameters() != null) {
                        String[] parameters = ((Component) componentList.get(i)).getProperties().getProperty("RRULE").getValue().split(";");
                        for (int j = 0; j < parameters.length; j++) {
                            if (parameters[j].contains("UNTIL")) {
                                dateUNTIL = null;
                                if(sdf1!=null)
                                    dateUNTIL = sdf1.parse(parameters[j].replace("UNTIL=", ""));
                                if(dateUNTIL==null && sdf2!=null)
                                    dateUNTIL = sdf2.parse(parameters[j].replace("UNTIL=", ""));
                                if (dateUNTIL != null && dEndDate.compareTo(dateUNTIL) > 0) {
                                    deletedEntryCounter++;
                                    if(oldStuffCalendar!=null)
                                        oldStuffCalendar.getComponents().add(componentList.get(i));
                                    if(appendCalendar!=null)
                                        appendCalendar.getComponents().add(componentList.get(i));
                                    calendar.getComponents().remove(componentList.get(i));
                                }
                            }
                        }
                    }
                }
            }
        }
        
    } //end of method RemoveVEVENTS

    @Override
    protected Object doInBackground() throws Exception {
        try {
                setProgress(0);
                RemoveVEVENTS();
                setMessage(deletedEntryCounter + " entrys has been deleted." + LanriZaView.newline);
            
            // With no new file given, the edited calendar overwrites the source file.
            File targetFile = null;
            if(fNewICSFile != null)
                targetFile = fNewICSFile;
            else
                targetFile = fICSFile;

            CalendarOutputter outputter = new CalendarOutputter();
            // Validation is turned off so the calendars are written out without being checked
            // first.
            outputter.setValidating(false);
            if(fOldStuffICSFile != null && oldStuffCalendar != null)
                outputter.output(oldStuffCalendar, new FileOutputStream(fOldStuffICSFile));
            if(targetFile != null && calendar != null)
                outputter.output(calendar, new FileOutputStream(targetFile));
            if(fappendFile != null && appendCalendar != null)
                outputter.output(appendCalendar, new FileOutputStream(fappendFile));
          
        } catch (ParseException ex) {
            // Errors are logged and reported through the task message instead of being thrown; if
            // a later write fails, files written before it stay as written.
            Logger.getLogger(LanriZaView.class.getName()).log(Level.SEVERE, null, ex);
            setMessage("Parse-Exception (Position: " + ex.getErrorOffset() + ", Message: " + ex.getLocalizedMessage() + ")!" + LanriZaView.newline);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(LanriZaView.class.getName()).log(Level.SEVERE, null, ex);
            setMessage("FileNotFound-Exception!" + LanriZaView.newline);
        } catch (IOException ex) {
            Logger.getLogger(LanriZaView.class.getName()).log(Level.SEVERE, null, ex);
            setMessage("IO-Exception (" + ex.getLocalizedMessage() + ")!" + LanriZaView.newline);
        }

        return null;
    }
    
}
