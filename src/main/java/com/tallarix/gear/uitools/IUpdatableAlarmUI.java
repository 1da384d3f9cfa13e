package com.tallarix.gear.uitools;

import com.tallarix.gear.param.AlarmTable;

/**
 * Interface for classes that can update the alarm data.
 */
public interface IUpdatableAlarmUI {

    /**
     * Update the alarm data.
     *
     * @param alarmData the alarm data
     * @param alarmLimit the alarm limit
     * @return true if this method handled the data
     */
    public boolean updateAlarmData(AlarmTable alarmData, Number alarmLimit);
}
