/*
 * Provides a date entry field backed by a combo-style calendar popup, plus static helpers that
 * convert between Date, whole-day integers and formatted strings. The constructor resolves the
 * time zone, applies the display format in that zone and loads the initial value from an Integer,
 * String or Date. Only after that does it attach listeners that push later calendar changes into
 * the field's value. Text typed in the label is committed on Enter or focus loss by parsing it
 * with the current format, and a failed parse restores the label instead. Factory methods wrap the
 * picker in int-valued or string-valued adapters.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.widgets.ComboDatePicker;
import com.toedter.calendar.JCalendar;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComponent;

public class EntryFieldOtherDatePicker extends EntryField<Date> {
	  /**
	   * Equals 86,400,000 milliseconds; both day conversions divide or multiply by it.
	   */
	  static public final int MILLIS_IN_DAY = 24*60*60*1000;
	    
	    static public int dateToInt ( Date d) {
	    	// Adds the local offset only when it is east of UTC, then truncates to whole days. For
	    	// example, 176,400,000 ms with a +1 hour offset (3,600,000) becomes 180,000,000, and
	    	// 180,000,000 / 86,400,000 = 2.
	    	long time = d.getTime();

	    	  Calendar c = Calendar.getInstance();
	    	  c.setTime(d);
	    	  int utcOffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);

	    	  if (utcOffset > 0)
	    		  time += utcOffset;
	    	  return (int) (time / MILLIS_IN_DAY);
	    }
	    
	    static public Date intToDate( Integer days ) {
	    	// intToDate result needs to be adjusted to the local time zone
	    	long millis = days * (long) MILLIS_IN_DAY;
	    	Calendar c = Calendar.getInstance();
	    	c.setTimeInMillis(millis);
	    	int utcOffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET); 	
	    	// The offset is added as a positive amount whatever its sign; for day 3 in a zone at
	    	// -5 hours, 259,200,000 + 18,000,000 = 277,200,000 ms.
	    	if (utcOffset < 0)
	    		utcOffset = -utcOffset;
	    	return new Date(millis + utcOffset);
	    }

	    static public Date stringToDate ( String text, String pattern) {
	          DateFormat format = null;
	          try {
	                  format = new SimpleDateFormat(pattern);
	          }
	          catch ( IllegalArgumentException iae) {
	                  // Rethrows with the offending pattern in the message, keeping the original
	                  // exception as the cause.
	                  throw new IllegalArgumentException("Invalid date pattern: " + pattern, iae);
	          }

	            return stringToDate(text, format);
	    }

	    /** if text is unparsable returns null */
	    static public Date stringToDate( String text, DateFormat format) {
	            if (text == null || text.isEmpty() )
	                    text = new SimpleDateFormat().toLocalizedPattern();

	            Date myDate = null;
	            try {
	                    myDate = format.parse(text);
	            }
	            catch ( ParseException error) {
	            }

	            return myDate;
	    }
	    
	public static EntryFieldIntToDate createIntDatePicker(Integer days, String df, String tz) {
		return new EntryFieldIntToDate(days, new EntryFieldOtherDatePicker(days, df, tz));
	}
	
	public static EntryFieldStringToDate createStringDatePicker(String date, String df) {
		return new EntryFieldStringToDate(date, new EntryFieldOtherDatePicker(date, df, null));
	}
	
	private ComboDatePicker comboPopUp = null;
	private JCalendar datePicker;
	private DateFormat currentFormat;
	private TimeZone timeZone;

	public EntryFieldOtherDatePicker(Object initial, String pattern, String tzId) {
		TimeZone tz = null;
		if (tzId != null) {
			tz = TimeZone.getTimeZone(tzId);
			if (tz.equals(TimeZone.getTimeZone("GMT")) && ! tzId.equals("GMT"))
				tz = null; // invalid name returns GMT, we hope that that wasn't really what was wanted
		}
		// A null tzId and a rejected ID both end here with the JVM default zone.
		if (tz == null)
			tz = TimeZone.getDefault();
		// This must be set before setCurrentFormat, which applies it to both the format and the
		// popup.
		this.timeZone = tz;
		comboPopUp = new ComboDatePicker();
		datePicker = comboPopUp.getCalendar();
		setCurrentFormat(pattern);
		Date date = null;
		// An Integer is a day count converted by intToDate, and a String is parsed with the format
		// just set. A Date is used as is. Any other type, or unparsable text, falls through to the
		// current time.
		if (initial instanceof Integer) {
			date = intToDate((Integer)initial);
		} else if (initial instanceof String) {
			date = (stringToDate((String)initial));  // misnomer: we need to parse from the current format, which may not be what stringToDate *should* use
		} else if (initial instanceof Date) {
			date = (Date)initial;
		}
		if (date == null)
			date = new Date();
		if (date != null) {

			setValue(date);
			datePicker.setDate(date);
			updateControls();
		}
		// Attached only after the initial setDate above, so loading the starting date does not
		// trigger setValue(..., true, true).
		PropertyChangeListener pcl = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				setValue(datePicker.getDate(), true, true);
			}
			
		};
		// Both the "calendar" and "date" properties route to the same value update.
		datePicker.addPropertyChangeListener("calendar",pcl);
		datePicker.addPropertyChangeListener("date", pcl);
		comboPopUp.getLabelComponent().addKeyListener(new KeyAdapter () {
			public void keyPressed(KeyEvent key) {
				if (key.getKeyCode() == KeyEvent.VK_ENTER ) {
					// Enter commits the typed text and then closes the popup's balloon tip.
					commitChange();
					comboPopUp.getBalloonTip().hide();
				}
			}
		});
		comboPopUp.getLabelComponent().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commitChange();				
			}
		});
	}

	protected Date stringToDate (String s) {
		return stringToDate(s, this.currentFormat);
	}
	
	protected String dateToString(Date d) {
		return this.currentFormat.format(d);
	}
	
	public void commitChange() {
		String edit = comboPopUp.getLabelContents();
		// On success setDate fires the "date" listener, which stores the value. On failure
		// cancelEdit puts the last known date back into the label.
		Date myDate = stringToDate(edit);
		if (myDate != null) {
			datePicker.setDate(myDate);
		}
		else {
			cancelEdit();
		}
	}
	
	/* reset the edit field to last known date */
	public void cancelEdit() {
		comboPopUp.updateLabelText();
	}

	@Override
	public JComponent getEditingControl() {
		return comboPopUp.getComboControl();
	}
	@Override
	public JComponent getControl() {
		return comboPopUp.getComboControl();
	}

	@Override
	public void updateControls() {
		// Pushes the stored value into the popup's display.
		comboPopUp.updateDate(this.getValue());
	}

	@Override
	public String getSetting() {
		// This field supplies no string setting.
		return null;
	}

	/**
	 * @return the currentFormat
	 */
	public DateFormat getCurrentFormat() {
		return currentFormat;
	}

	/**
	 * @param format the pattern to use.  If null or empty, defaults to medium date format for the current Locale
	 */
	public void setCurrentFormat(String format) {
		if (format == null || format.isEmpty()) {
			// Null or empty patterns fall back to the MEDIUM date style of the default locale.
			setCurrentFormat(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()));
		}
		else {
			setCurrentFormat(new SimpleDateFormat(format));
		}
	}	
	public void setCurrentFormat(DateFormat newFormat) {
		// The zone goes onto both the format and the popup, so parsing and display use the same
		// zone.
		newFormat.setTimeZone(timeZone);
		currentFormat = newFormat;
		comboPopUp.setFormat(newFormat, timeZone);
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#setEditable(boolean)
	 */
	@Override
	public void setEditable(boolean b) {
		super.setEditable(b);
		// Editability is mirrored onto the popup so its text can or cannot be typed into.
		comboPopUp.setEditable(b);
	}



}
