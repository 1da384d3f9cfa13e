/*
 * Shows a running elapsed or remaining time in a label, driven by a background ticker thread. A
 * numeric range constraint becomes millisecond bounds, and the field's value sets the starting
 * offset. updateControls compares the time since startTime with those bounds, starts or stops the
 * ticker, formats the result and notifies listeners. The ticker only posts updateControls to the
 * Swing event thread and then sleeps. startTimer, stopTimer, setValue and close coordinate it
 * through runThread, isClosed and the object's monitor, while the inner label sizes itself from a
 * placeholder and saves startTime for selection restores.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.gear.param.ConstraintNumberRange;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class EntryFieldCountdown extends EntryField<Long>
{
    private JLabel          label        = null;
    /**
     * Formats a millisecond count as a clock reading; the pattern is chosen in the constructor
     * from maxVal.
     */
    private DateFormat      fixedFormat  = null;

    /**
     * Wall-clock instant the count is measured from; written by setValue and restoreSelectionInfo
     * under the monitor and read by updateControls on the event thread, hence volatile.
     */
    private volatile long   startTime    = 0;
    /**
     * minVal and maxVal are unsigned millisecond bounds kept in order; unadjustedMin and
     * unadjustedMax keep the raw signed constraint values, whose signs decide direction in
     * isInRange and updateControls.
     */
    private long            minVal       = 0;
    private long            unadjustedMin= 0;
    private long            maxVal       = 0;
    private long            unadjustedMax= 0;
    /**
     * The live ticker, or null when stopped; a worker keeps looping only while this still refers
     * to itself, so clearing it ends that worker.
     */
    private volatile Thread runThread    = null;
    private int             stepSize     = 0;
    private volatile boolean isClosed    = false;
    /**
     * Counts setValue calls and stops at 2; restoreSelectionInfo applies a saved start time only
     * while it is below 2.
     */
    private volatile int     valueSetCount = 0;
    /**
     * Created on the first addActionListener; null means nobody is listening.
     */
    private Collection<ActionListener> timerListeners = null;
    private boolean         disabled     = false;

    public EntryFieldCountdown(ConstraintNumberRange constraint, long initialValue)
    {
        super();
        stepSize = constraint.getStepSize().intValue();
        // adjustForStepSize drops the sign, so a range of -10..0 at stepSize 0 gives 10000 and 0,
        // and the swap below puts them back in order as 0..10000.
        minVal = adjustForStepSize(constraint.getMinval().longValue());
        maxVal = adjustForStepSize(constraint.getMaxval().longValue());

        if (maxVal < minVal)
        {
            long tmpVal = minVal;
            minVal = maxVal;
            maxVal = tmpVal;
        }

        unadjustedMin = constraint.getMinval().longValue();
        unadjustedMax = constraint.getMaxval().longValue();

        // Below one hour (3600000 ms) the hours field is left out.
        if (maxVal < 3600000)
            fixedFormat = new SimpleDateFormat("mm:ss");
        else
            fixedFormat = new SimpleDateFormat("HH:mm:ss");

        fixedFormat.getNumberFormat().setRoundingMode(RoundingMode.UP);
        // UTC keeps the count free of a local zone offset, so 90000 ms shows as 01:30.
        fixedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        label = new TimerPanel();
        setEditable(true);

        setValue(Long.valueOf(initialValue));
    }

    /**
     * Disabling halts the ticker at once; enabling requests a refresh through callUpdateControls,
     * which restarts the ticker if the time is still within bounds.
     */
    public void setDisabled(boolean value)
    {
        disabled = value;
        if (disabled)
            stopTimer();
        else
            callUpdateControls();
    }

    @Override
    public JComponent getControl()
    {
        return label;
    }

    @Override
    public JComponent getEditingControl()
    {
        // not editable
        return null;
    }

    @Override
    protected void setAppropriateBorder()
    {
        // no border on this label
    }

    @Override
    public String getSetting()
    {
        // DateFormat accepts a Number and treats it as epoch milliseconds, so the stored value is
        // formatted as it is, without adjustForStepSize or the fractional subfield.
        return fixedFormat.format(getValue());
    }

    /**
     * The sign of the raw bounds limits which values may run: a range of -10..0 accepts values at
     * or below 0, a range of 0..60 accepts values at or above 0, and a range of -10..10 accepts
     * only 0.
     */
    protected boolean isInRange(long currentValue)
    {
        return ((unadjustedMin >= 0) || (currentValue <= 0)) && ((unadjustedMax <= 0) || (currentValue >= 0));
    }

    /**
     * Runs on the event thread when the ticker posts it. Example at stepSize 0 with bounds
     * 0..60000: setValue(5) backdates startTime by 5000 ms, so ten seconds later the elapsed time
     * is 15000 and the ticker keeps going. A value of 0 equals minVal, so the display stays pinned
     * at minVal without ticking.
     */
    public void updateControls()
    {
        long currentValue = getValue().longValue();
        long displayValue = 0;

        if (!disabled &&  isInRange(currentValue))
        {
            displayValue = System.currentTimeMillis() - startTime;

            // Reaching either bound, by elapsed time or by the value itself, pins the display and
            // stops the ticker; otherwise startTimer is called, which does nothing if a worker is
            // already running.
            if (displayValue >= maxVal || adjustForStepSize(currentValue) >= maxVal)
            {
                // finished or stopped...
                displayValue = maxVal;
                stopTimer();
            }
            else if (displayValue <= minVal || adjustForStepSize(currentValue) <= minVal)
            {
                // not there yet
                displayValue = minVal;
                stopTimer();
            }
            else
            {
                // on the way
                startTimer();
            }
        }
        else
        {
            // waiting...
            displayValue = adjustForStepSize(currentValue);
            // Disabled or out of range: the value itself, converted to milliseconds, is shown
            // without ticking.
            stopTimer();
        }

        // A negative raw minimum means counting down: with maxVal 10000 and 3000 ms elapsed, 7000
        // is shown.
        if (unadjustedMin < 0)
        {
            // countdown...
            displayValue = maxVal - displayValue;
        }

        if (displayValue < 0)
            displayValue = 0;

        String mainStr = fixedFormat.format(new Date(displayValue));

        // Appends the fraction of the current second in step units. With stepSize 100 and
        // displayValue 12345, the 345 ms becomes (int)(0.345*100) = 34, giving 00:12:34. Above 100
        // steps three digits are padded, so stepSize 1000 gives :345.
        if (stepSize > 1)
        {
            int subfield = (int)(displayValue % 1000);
            subfield = (int)(subfield/1000d * stepSize);

            if (stepSize <= 100)
            {
                if (subfield < 10)
                    mainStr += ":0" + subfield;
                else
                    mainStr += ":" + subfield;
            }
            else
            {
                // lots of steps so show 3 digits
                if (subfield < 10)
                    mainStr += ":00" + subfield;
                else if (subfield < 100)
                    mainStr += ":0" + subfield;
                else
                    mainStr += ":" + subfield;
            }
        }

        label.setText(mainStr);
        // Listeners receive the shown value, after the countdown inversion and clamping.
        notifyActionListeners(mainStr, displayValue);

    }

    /**
     * Every listener gets the same event on the calling thread, with the displayed text as the
     * command and the shown millisecond count in the when slot.
     */
    protected void notifyActionListeners(String displayText, long when)
    {
        if (timerListeners == null)
            return;

        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_FIRST, displayText, when, 0);
        for (ActionListener listener : timerListeners)
            listener.actionPerformed(e);
    }

    /**
     * Adjust the input value to milliseconds, taking into account the # of steps per unit. A
     * stepsize of 100 would mean that 1/100 of a second is counted as one tick.
     */
    protected long adjustForStepSize(long currentValue)
    {
        // Only the magnitude is converted; direction is carried by unadjustedMin and
        // unadjustedMax.
        if (currentValue < 0) currentValue *= -1;
        // stepSize 0 treats the value as whole seconds (5 gives 5000); a positive step treats it
        // as ticks (3 at stepSize 4 gives 750); a negative step returns the magnitude unchanged.
        if (stepSize == 0)
            return currentValue * 1000;

        if (stepSize > 0)
            currentValue = (long)(currentValue / (double)stepSize * 1000);

        return currentValue;
    }

    /**
     * The worker is detached under the monitor so only one caller gets it, and the join happens
     * after the monitor is released. Clearing runThread is what ends the loop; the interrupt only
     * cuts its sleep short.
     */
    protected void stopTimer()
    {
        Thread myThread = null;
        synchronized (this)
        {
            if (runThread == null)
                return;

            myThread = runThread;
            runThread = null;
        }

        myThread.interrupt();
        try
        {
            myThread.join();
        }
        catch (InterruptedException ie)
        {
            // thrown from the join if we were interrupted
        }
    }

    protected void startTimer()
    {
        synchronized (this)
        {
            // A new worker is created only when none is registered and close has not run.
            if (runThread != null || isClosed)
                return; // already running, or we've been closed

            Runnable myRunnable = new Runnable()
            {
                public void run()
                {
                    while (runThread == Thread.currentThread() && !isClosed)
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                updateControls();
                            }
                        });

                        try
                        {
                            // The refresh interval shrinks as steps get finer, so the shown
                            // fraction stays current.
                            if (stepSize < 10)
                                Thread.sleep(250);
                            else if (stepSize < 100)
                                Thread.sleep(99);
                            else
                                Thread.sleep(11);
                        }
                        catch (InterruptedException ie)
                        {

                        }
                    }
                }
            };

            // Assigned inside the monitor before start, so the worker's first check finds itself;
            // as a daemon it does not keep the JVM alive.
            runThread = new Thread(myRunnable, "Countdown Thread");
            runThread.setDaemon(true);
            runThread.start();
        }
    }

    /**
     * Backdates startTime by the value so the clock resumes from that offset, and interrupts the
     * ticker so its next update is posted without waiting out the sleep.
     */
    @Override
    public void setValue(Long value, boolean force, boolean shouldNotify)
    {
        if (valueSetCount < 2)
            ++valueSetCount;

        // Compared before super.setValue replaces the value; when it is unchanged, a refresh is
        // requested explicitly so the reset startTime is shown.
        boolean forceUpdate = value.equals(getValue());
        synchronized (this)
        {
            // Out-of-range values leave startTime alone; updateControls then shows the value
            // without ticking.
            if (isInRange(value))
                startTime = System.currentTimeMillis() - adjustForStepSize(value.longValue());

            Thread runThread = this.runThread;
            if (runThread != null && runThread.isAlive())
            {
                try
                {
                    runThread.interrupt();
                }
                catch (Exception ie) { /* ignore */ }
            }
        }

        super.setValue(value, force, shouldNotify);
        if (forceUpdate)
            callUpdateControls();
    }

    /**
     * Label used as the control; it also saves and restores startTime for selection persistence
     * and stops the ticker on close.
     */
    protected class TimerPanel extends JLabel implements ISelectionPersists, IMustBeClosed
    {
        /**
         * Set once a caller supplies its own non-null size; after that, automatic sizing stops.
         */
        private boolean prefSizeManuallySet = false;
        private boolean inUpdatePrefSize = false;

        private static final long serialVersionUID = -5174163238425365806L;

        public TimerPanel()
        {
            setOpaque(false);
            setLayout(new GridBagLayout());
            setHorizontalAlignment(JLabel.CENTER);
            updatePrefSize();
        }

        /**
         * Measures the widest expected text so the width does not change as digits tick. Clearing
         * the stored size first makes getPreferredSize compute from the text, and inUpdatePrefSize
         * keeps this call from counting as a manual size.
         */
        protected void updatePrefSize()
        {
            if (prefSizeManuallySet)
                return;

            inUpdatePrefSize = true;
            String oldText = getText();
            try
            {
                // measure with a placeholder string
                setPreferredSize(null);
                setText("__:__:__:___");
                setPreferredSize(getPreferredSize());
                setText(oldText);
            }
            catch (NullPointerException e)
            {
                // The label text is restored even when measuring fails.
                setText(oldText);
            }
            inUpdatePrefSize = false;
        }

        public String getID()
        {
            return null;
        }

        public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose)
        {
            SimpleSelectionInfo selInfo = new SimpleSelectionInfo();

            // Only startTime is saved, under the key "start".
            selInfo.putValue("start", Long.valueOf(startTime));

            return selInfo;
        }

        /**
         * Returns true whenever info is present, even if the saved time is not applied. The time
         * is applied only when it is a Long and setValue has run fewer than two times, so a later
         * value is not overridden.
         */
        public boolean restoreSelectionInfo(ISelectionInfo info)
        {
            if (info != null)
            {
                // grab the start time from the persisted info
                Object obj = info.getValue("start");
                if ((obj instanceof Long) && (valueSetCount < 2))
                {
                    synchronized(EntryFieldCountdown.this)
                    {
                        startTime = ((Long)obj).longValue();
                    }
                    callUpdateControls();
                }

                return true;
            }
            return false;
        }

        public void close()
        {
            Thread runThread = null;
            synchronized(EntryFieldCountdown.this)
            {
                // isClosed ends the loop and stops startTimer from creating another worker; the
                // interrupt wakes the sleep, and join waits for the worker to finish.
                isClosed = true;
                runThread = EntryFieldCountdown.this.runThread;
            }
            if (runThread != null)
            {
                runThread.interrupt();
                try
                {
                    runThread.join();
                }
                catch (InterruptedException ie)
                {
                    // was interrupted!
                }
            }
        }

        @Override
        public void setIcon(Icon icon)
        {
            // override from JLabel so that the preferred size is updated
            super.setIcon(icon);
            updatePrefSize();
        }

        @Override
        public void setPreferredSize(Dimension preferredSize)
        {
            // mark if we've been setting this manually so we don't keep changing it
            if (!inUpdatePrefSize && preferredSize != null)
                prefSizeManuallySet = true;
            super.setPreferredSize(preferredSize);
        }

        @Override
        public void setFont(Font font)
        {
            super.setFont(font);
            updatePrefSize();
        }
    }

    /**
     * Listeners are kept in the order added; adding one twice means it is notified twice.
     */
    public void addActionListener(ActionListener listener)
    {
        if (timerListeners == null)
            timerListeners = new LinkedList<ActionListener>();
        timerListeners.add(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        if (timerListeners == null)
            return;
        // Removes only the first matching entry.
        timerListeners.remove(listener);
    }
}
