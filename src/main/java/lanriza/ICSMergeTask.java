/*
 * Merges the components of two already loaded iCalendar calendars into a fresh calendar and writes
 * it to a target file as a background Task. The constructor only stores its inputs. doInBackground
 * then calls mergeCalendars, which builds the new calendar, copies every component of the first
 * list and those of the second list not already present, and counts what it adds. The count is
 * read through getMergedEntryCounter once the task is done.
 */
package lanriza;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

public class ICSMergeTask extends Task {

    private Calendar calendar1 = null;
    private Calendar calendar2 = null;
    private ComponentList componentList1 = null;
    private ComponentList componentList2 = null;
    /**
     * Counts components added to the merged calendar; with lists of 3 and 2 where one entry of the
     * second list equals one of the first, it ends at 4.
     */
    private int mergedEntryCounter = 0;
    private File fNewICSFile = null;
    private Calendar calendarMerge = null;
                
    public ICSMergeTask(Application app, Calendar calendar1, ComponentList componentList1, Calendar calendar2, ComponentList componentList2, File NewICSFile)
    {
        super(app);
        this.calendar1 = calendar1;
        this.componentList1 = componentList1;
        this.calendar2 = calendar2;
        this.componentList2 = componentList2;
        this.fNewICSFile = NewICSFile;
    }
    
    /**
     * public method - returns the number of merged entries in the observed file *
     */
    public int getMergedEntryCounter() {
        return mergedEntryCounter;
    }
    
    /**
     * private method - setup a new ICS File *
     */
    private Calendar setupNewICSFile()
    {
        Calendar calendar = new Calendar();
        // The merged calendar gets its own product id, version 2.0 and Gregorian scale rather than
        // the properties of either source calendar.
        calendar.getProperties().add(new ProdId("-//ICS Deleter//merged calendar//iCal4j 1.0//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);

        return calendar;
    }

    private void mergeCalendars() throws ParseException {

        // Without a target file no calendar is built, so the merge below is skipped, the counter
        // stays 0 and nothing is written.
        if(fNewICSFile != null)
            calendarMerge = setupNewICSFile();
        
        if(calendarMerge!=null)
        {
            /* -- copy components from first calendar -- */
            int i=0,j=0;
            // Progress runs over both lists as one sequence: with sizes 2 and 3 the first loop
            // reports 1/5 and 2/5, i stays at 2, and the second loop reports 3/5 to 5/5; empty
            // lists skip both loops, so the division never runs.
            float sumComponentLists = componentList1.size() + componentList2.size();
            for (i = 0; i < componentList1.size(); i++) {
                setProgress((i + j + 1.0f) / sumComponentLists);
                calendarMerge.getComponents().add(componentList1.get(i));
                mergedEntryCounter++;
            }
            
            for (j = 0; j < componentList2.size(); j++) {
                setProgress((i + j + 1.0f) / sumComponentLists);

                // Duplicates are found through list equality on components, so an entry of the
                // second list that equals one already in the merged calendar is skipped and not
                // counted; entries of the first list are all added.
                if (!calendarMerge.getComponents().contains(componentList2.get(j))) {
                    calendarMerge.getComponents().add(componentList2.get(j));
                    mergedEntryCounter++;
                }
            }
        }
        
    } //end of method mergeCalendars

    @Override
    protected Object doInBackground() throws Exception {
        try {
                setProgress(0);
                mergeCalendars();
                setMessage(mergedEntryCounter + " entrys has been merged." + LanriZaView.newline);

            CalendarOutputter outputter = new CalendarOutputter();
            // Validation is turned off so the merged calendar is written out without being checked
            // first.
            outputter.setValidating(false);
            if (fNewICSFile != null && calendarMerge != null) {
                outputter.output(calendarMerge, new FileOutputStream(fNewICSFile));
            }

        } catch (ParseException ex) {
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
