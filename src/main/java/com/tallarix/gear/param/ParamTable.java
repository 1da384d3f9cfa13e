package com.tallarix.gear.param;

import com.tallarix.gear.device.ExternalObjectTable;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.util.DelayedRemoveOrderedSet;

import gnu.trove.set.hash.TLinkedHashSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

/**
 * Manages all Parameters related to a {@link ParamOwner}
 * 
 */
public class ParamTable implements Iterable<Param<?>> {

    // main table mapping OIDs to Params
    private Map<ObjectID, Param<?>> map = new ConcurrentHashMap<>();

    // cache of Params in the order they were added to the table
    private Param<?>[] cachedOrdered = null;
    // alarms cache
    private Param<?>[] cachedAlarms = null;

    private DelayedRemoveOrderedSet<ObjectID> paramOrder = new DelayedRemoveOrderedSet<>();
    // this will be used to provide a list of params that have alarm tables as
    // part of their constraint tables.
    private DelayedRemoveOrderedSet<Param<?>> alarmParams = new DelayedRemoveOrderedSet<>();

    // This list stores which OIDs are template parameters of arrays.
    private Collection<ObjectID> templateOids = new TLinkedHashSet<>();

    private Collection<ParamListener> globalListeners = new CopyOnWriteArraySet<>();
    private Collection<ParamStructureListener> globalStructureListeners = new CopyOnWriteArraySet<>();

    // param/OID alias manager
    private ParamAliasManager aliasManager = new ParamAliasManager();

    private ParamOwner owner;

    private int restoreStartIndex = -1;

    private int restoreStopIndex = -1;

    private boolean intOIDs = false;
    
    private boolean stringOIDs = false;

    private ExternalObjectTable eot;

    /**
     * Basic constructor. Creates an empty ParamTable.
     * 
     * @param pOwner
     */
    public ParamTable(ParamOwner pOwner) {
        this.owner = pOwner;
    }

    public void compact() {
        // Must compact DelayedRemoveOrderedSet's to ensure removed ObjectID's
        // do not lie around forever.
        paramOrder.cleanUp();
        alarmParams.cleanUp();
    }

    // Handles listeners called for this param table as a whole. this is
    // different from the listeners in the param handled by the Param object
    // itself.

    public void addAllParamChangeListener(ParamListener l) {
        globalListeners.add(l);
    }

    // Handles listeners called for this param table as a whole. this is
    // different from the listners in the param handled by the param
    // itself

    public void removeAllParamChangeListener(ParamListener l) {
        globalListeners.remove(l);
    }

    /**
     * Listeners that implement ArrayParamListener get the element index; all others get the plain
     * callback. A negative index is treated as no index, so -1 reaches listeners as a whole-param
     * change.
     */
    protected void noitfyAllChangeListeners(Param<?> p, Integer index) {
        if (globalListeners.isEmpty()) {
            return;
        }

        if (index != null && index < 0) {
            index = null;
        }

        for (ParamListener l : globalListeners) {
            if (index != null && l instanceof ArrayParamListener) {
                ((ArrayParamListener) l).paramChanged(p, index);
            } else {
                l.paramChanged(p);
            }
        }
    }

    public void addAllParamStructureListener(ParamStructureListener l) {
        globalStructureListeners.add(l);
    }

    public void removeAllParamStructureListener(ParamStructureListener l) {
        globalStructureListeners.remove(l);
    }

    /**
     * Returns true only if every global structure listener returns true. An empty listener set
     * counts as true.
     */
    protected boolean noitfyAllStructureListeners(Param<?> param,
            String propertyName, Object oldValue, Object newValue) {
        boolean ret = true;
        if (globalStructureListeners.isEmpty()) {
            return ret;
        }

        for (ParamStructureListener l : globalStructureListeners) {
            // The listener call comes before "&& ret", so every listener is still called after an
            // earlier one returns false.
            ret = l.paramStructureChanged(param, propertyName,
                    oldValue, newValue) && ret;
        }

        return ret;
    }

    // our local listener to structural changes.

    private ParamStructureListener pListener = new ParamStructureListener() {

        @Override
        public boolean paramStructureChanged(Param<?> param, String propertyName,
                Object oldValue, Object newValue) {

            // Global listeners are notified first, so they see every structure change, including
            // ones that follow with a rebuild.
            boolean ret = noitfyAllStructureListeners(param, propertyName,
                    oldValue, newValue);

            // dependency changes require the owner to rebuild the parameter.
            if ("Dependency".equals(propertyName)) {
                // The owner rebuild runs even when a global listener returned false. The result is
                // true only if the rebuild and all listeners succeeded.
                if (owner.rebuildParameter(param.getOid()) && ret) {
                    return true;
                } else {
                    return false;
                }
            }

            // The base param can change the constraint, so alarm membership is checked again.
            // Params are only added to the alarm set here, never removed.
            if ("BaseParam".equals(propertyName) && param != null) {
                if (param.getConstraint() instanceof AlarmTable) {
                    synchronized (alarmParams) {
                        alarmParams.add(param);
                        cachedAlarms = null;
                    }
                }
            }

            return ret;
        }
    };

    /**
     * Forwards each param's change events to the table-wide listeners, keeping the array index
     * when there is one.
     */
    private ParamListener allListener = new ArrayParamListener() {

        @Override
        public void paramChanged(Param<?> param, int index) {
            noitfyAllChangeListeners(param, index);
        }

        @Override
        public void paramChanged(Param<?> param) {
            noitfyAllChangeListeners(param, null);
        }

    };

    /**
     * Add a {@link Param} with the specified {@link ObjectID} to the table
     * 
     * @param key
     *            - {@link ObjectID} for the {@link Param}
     * @param param
     *            - {@link Param} to add to this table
     * 
     * @return {@link Param} previously mapped to the key, {@code null} if none
     *         or not added
     */
    public Param<?> put(ObjectID key, Param<?> param) {
        if (param == null || key == null) {
            return null;
        }

        // These flags are only ever set to true, so they record whether a key of each kind was
        // ever put.
        if (key.hasStringOID()) {
            stringOIDs = true;
        } else {
            intOIDs = true;
        }

        synchronized (paramOrder) {
            paramOrder.add(key);
            cachedOrdered = null;

            // The restore index is the key's position in insertion order when it was added. For
            // example, if it is the third key added, size() is 3 and the index is 2.
            if (OIDUtils.isReservedOID(key, CommonOids.RESTORE_START)) {
                restoreStartIndex = paramOrder.size() - 1;
            } else if (OIDUtils.isReservedOID(key, CommonOids.RESTORE_STOP)) {
                restoreStopIndex = paramOrder.size() - 1;
            }
        }
        
       

        // if the map contains the key currently remove it. The
        // ParamTable.remove() takes care of any cleanup necessary.
        if (map.containsKey(key)) {
            // Replacing an existing key goes through remove() first, so the old param's listeners
            // and alarm entry are dropped before the new param is registered.
            remove(key);
        }
        // register our listeners on the param
        param.addParamStructureListener(pListener);

        param.addParamListener(allListener);

        // track params that have an alarm table constraint
        Constraint cons = param.getConstraint();

        if (cons instanceof AlarmTable) {
            synchronized (alarmParams) {
                alarmParams.add(param);
                cachedAlarms = null;
            }

        }

        // Registers the legacy form of the OID as an alias, so lookups by it reach this param.
        if (OIDUtils.needsLegacyAlias(key, owner.getStructPathSeparator())) {
            addAlias(key, OIDUtils.getLegacyOID(key));
        }

        Param<?> prev = map.put(key, param);
        synchronized (paramOrder) {
            cachedOrdered = null;
        }
        return prev;
    }

    /**
     * Add a parameter to the table.
     * 
     * @param param
     *            - {@link Param} to be added
     * 
     * @return {@link Param} previously mapped to the parameter's OID,
     *         {@code null} if none or not added
     */
    public Param<?> put(Param<?> param) {
        if (param != null) {
            return put(param.getOid(), param);
        }
        return null;
    }

    /**
     * Deletes the parameter and related information without attempting a
     * notification to other attached systems. Returns {@code true} if successful.
     * 
     * @return true if the parameter is successfully deleted
     */
    public boolean delete(Param<?> param) {
        // The two-argument remove succeeds only if the key still maps to this exact param. A param
        // that has already been replaced cannot delete its successor. Unlike remove(), this also
        // drops the OID from the insertion order.
        if (param == null || !map.remove(param.getOid(), param)) {
            return false;
        } else {
            param.removeParamStructureListener(pListener);
            param.removeParamListener(allListener);
            synchronized (alarmParams) {
                alarmParams.remove(param);
                cachedAlarms = null;
            }

            synchronized (paramOrder) {
                paramOrder.remove(param.getOid());
                this.cachedOrdered = null;
            }

            return true;
        }
    }
    
    public boolean hasStringOIDs() {
        return stringOIDs;
    }
    
    public boolean hasIntOIDs() {
        return intOIDs;
    }

    /**
     * Get the {@link Param} that is associated with the passed in {@link
     * ObjectID}.
     * 
     * @param key
     *            - {@link ObjectID} for the {@link Param}
     * 
     * @return {@link Param} associated with {@link ObjectID}, {@code null} if
     *         it doesn't exist.
     */
    public Param<?> get(ObjectID key) {
        if (key == null) {
            return null;
        }

        // Keys that use the forward-slash separator are converted to the legacy form before the
        // lookup.
        if (OIDUtils.containsForwardSlashSeparator(key)) {
            key = OIDUtils.getLegacyOID(key);
        }

        Param<?> p = map.get(key);

        // Aliases are consulted only when the direct lookup misses.
        if (p == null && aliasManager.hasAliases()) {
            // check the alias collection to see find the param in the table.
            ObjectID primary = aliasManager.getPrimaryOID(key);
            if (primary != null) {
                p = map.get(primary);
            }
        }

        return p;
    }

    /**
     * Remove a {@link Param} with from the table with passed in {@link
     * ObjectID}.
     * 
     * @param key
     *            - {@link ObjectID} of the {@link Param} to remove.
     * 
     * @return {@link Param} removed, {@code null} if not removed.
     */
    public Param<?> remove(ObjectID key) {
        if (key == null) {
            return null;
        }
        Param<?> remP = map.remove(key);
        if (remP != null) {
            if (remP.getConstraint() instanceof AlarmTable) {
                synchronized (alarmParams) {
                    alarmParams.remove(remP);
                    cachedAlarms = null;
                }
            }
            // remove the listeners so we don't get called anymore
            remP.removeParamStructureListener(pListener);
            remP.removeParamListener(allListener);
            synchronized (paramOrder) {
                cachedOrdered = null;
            }
        }

        return remP;
    }

    /**
     * Remove all {@link Param}s from the table and removes all registered
     * listeners.
     */
    public void clear() {
        // Listeners are detached while the map still holds the params. After map.clear() there
        // would be nothing left to iterate.
        Iterator<Param<?>> pIt = this.iterator();
        while (pIt.hasNext()) {
            Param<?> p = pIt.next();
            p.removeParamStructureListener(pListener);
            p.removeParamListener(allListener);
        }

        globalListeners.clear();
        globalStructureListeners.clear();

        map.clear();
        aliasManager.clear();
        alarmParams.clear();
        templateOids.clear();
        synchronized (paramOrder) {
            paramOrder.clear();
            restoreStartIndex = -1;
            restoreStopIndex = -1;
            cachedOrdered = null;
        }
        cachedAlarms = null;
    }

    /**
     * Returns the size of this table.
     * 
     * @return number of {@link Param}s in this table
     */
    public int size() {
        return map.size();
    }

    /**
     * Rescans all parameters in the table and registers those that have an
     * alarm table constraint. This loops through the entire map.
     * 
     */
    public void updateAlarmTable() {

        for (Param<?> p : this) {
            if (p.getConstraint() instanceof AlarmTable) {
                synchronized (alarmParams) {
                    alarmParams.add(p);
                    cachedAlarms = null;
                }
            }
        }
    }

    public Param<?>[] alarms() {
        // Returns the shared cached array. Any alarm set change nulls the cache, so the next call
        // rebuilds it under the alarmParams lock.
        if (cachedAlarms != null) {
            return cachedAlarms;
        }

        synchronized (alarmParams) {
            Param<?>[] cachedAlarms = new Param<?>[alarmParams.size()];
            cachedAlarms = alarmParams.toArray(cachedAlarms);

            this.cachedAlarms = cachedAlarms;
            return cachedAlarms;
        }

    }

    public boolean isTemplateOid(ObjectID oid) {
        return templateOids.contains(oid);
    }

    /**
     * This returns true if the {@link ParamTable} contains a restore start
     * parameter
     * 
     * @return {@code true} if this table contains a restore start parameter
     */
    public boolean hasRestoreStart() {

        if (this.restoreStartIndex >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the restore start index. This value is used as the starting offset when creating the restore list in the
     * {@link ParamTable}.
     * 
     * l'index de restauration. Cette valeur est utilisée comme offset de départ lors de la création de la liste de
     * restauration dans la {@link ParamTable}.
     * 
     * @return restore start index
     */
    public int getRestoreStartIndex() {
        return this.restoreStartIndex;
    }

    /**
     * This returns true if the {@link ParamTable} contains a restore stop
     * parameter
     * 
     * @return {@code true} if this table contains a restore stop parameter
     */
    public boolean hasRestoreStop() {

        if (this.restoreStopIndex >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the restore end index. This value is used as the ending offset when creating the restore list in the
     * {@link ParamTable}.
     * 
     * l'index de fin. Cette valeur est utilisée comme offset de fin lors de la création de la liste de restauration
     * dans la {@link ParamTable}.
     * 
     * @return restore stop index
     */
    public int getRestoreStopIndex() {
        return this.restoreStopIndex;
    }

    /**
     * This method returns a {@link Param} array ordered according to the order the Params were added to the table.
     * 
     * Cette méthode renvoie un tableau de {@link Param} ordonné selon l'ordre dans lequel les paramètres ont été
     * ajoutés à la table.
     * 
     * @return {@link Param} array describing this params order of documentation and data store in this table
     *         {@link Param} tableau de {@link Param} afin de documenter et de déterminer leur oid de restauration dans
     *         la table de paramètre
     */
    public Param<?>[] getOrderedParams(boolean onlyDataSafe) {
        // Reads the field once into a local, so a concurrent reset to null cannot be seen halfway
        // through this method.
        Param<?>[] cachedOrdered = this.cachedOrdered;
        if (cachedOrdered == null) {
            synchronized (paramOrder) {

                cachedOrdered = new Param<?>[paramOrder.size()];
                Object[] oids = paramOrder.toArray();
                for (int i = 0; i < oids.length; i++) {
                    // Each slot is filled through get(), so the slash conversion and alias
                    // fallback apply to the ordered OIDs.
                    cachedOrdered[i] = get((ObjectID) oids[i]);
                }
                this.cachedOrdered = cachedOrdered;
            }
        }

        // When no restore marker is set, the range defaults to the whole array, from 0 to length -
        // 1.
        int restoreStartIndex = 0;
        int restoreStopIndex = cachedOrdered.length - 1;
        int restoreCount = cachedOrdered.length;

        // If we are doing the onlyDataSafe part, we need to determine the
        // restoreStart and restoreStop Indexes so we can construct the
        // orderedParams as described below.
        if (onlyDataSafe) {
            if (getRestoreStartIndex() >= 0) {
                restoreStartIndex = getRestoreStartIndex();
            }

            if (getRestoreStopIndex() >= 0) {
                restoreStopIndex = getRestoreStopIndex();
            }
        }

        if (!onlyDataSafe) {
            // Without onlyDataSafe the shared cached array itself is returned, not a copy.
            return cachedOrdered;
        }

        Param<?>[] retParams = new Param<?>[cachedOrdered.length];

        System.arraycopy(cachedOrdered, 0, retParams, 0, cachedOrdered.length);

        // A full-range restore returns a copy of everything.
        if (restoreStartIndex <= 0 && restoreStopIndex >= cachedOrdered.length - 1) {
            return retParams;
        }

        // Technically both values can't be at the edge of the array, as that
        // would mean nothing is restored which wouldn't make sense. so we pick
        // the most optimized route here.
        if (restoreStopIndex >= restoreStartIndex) {
            // In this situation the restore start/stop begin and end at
            // indexes mentioned below. Here we have to ONLY copy that
            // section to the return list. All other params are ignored
            // #0 - ParamName - NOT OidType.DATA_SAFE_PARAM - Not Restored on data store restore
            // #1 - NAME - OidType.*RESTORE*_START
            // #2- ParamName - OidType.DATA_SAFE_PARAM - restored on data store restore
            // #3- NAME - OidType.*RESTORE*_STOP
            // #4- ParamName - NOT OidType.DATA_SAFE_PARAM - Not Restored on data store restore

            restoreCount = restoreStopIndex - restoreStartIndex + 1;

            // The range includes both marker params. For example, with length 5, start 1 and stop
            // 3, the count is 3 and indexes 1 to 3 are copied.
            Param<?>[] newRetParams = new Param<?>[restoreCount];
            System.arraycopy(retParams, restoreStartIndex, newRetParams, 0, restoreCount);

            return newRetParams;
        } else {
            // In this situation we have two sections of data. From
            // index 0 to restoreStopIndex and from restoreStartIndex to
            // the end of the array. For this we have to construct a new
            // array of the size of both sections.
            restoreCount = restoreStopIndex + 1 + (cachedOrdered.length - restoreStartIndex);
            // For example, with length 5, start 3 and stop 1, the count is 1 + 1 + (5 - 3) = 4,
            // and indexes 0, 1, 3 and 4 are copied in that order.
            Param<?>[] newRetParams = new Param<?>[restoreCount];

            System.arraycopy(retParams, 0, newRetParams, 0, restoreStopIndex + 1);

            System.arraycopy(retParams, restoreStartIndex, newRetParams,
                    restoreStopIndex + 1, cachedOrdered.length - restoreStartIndex);

            return newRetParams;
        }
    }

    /**
     * Associates the alias {@link ObjectID} to the primary {@link ObjectID}, so that the {@link Param} can also be
     * looked up by the alias.
     * 
     * @param primaryOid
     * @param aliasOid
     */
    public void addAlias(ObjectID primaryOid, ObjectID aliasOid) {
        // An OID is never made an alias of itself. primaryOid must not be null, because equals is
        // called on it.
        if (primaryOid.equals(aliasOid)) {
            return;
        }

        aliasManager.addAlias(primaryOid, aliasOid);
    }

    /**
     * Retrieves the ObjectIDs that are alias to the passed primaryOID.
     *
     * @param primaryOID - ObjectID to find alias's for
     *
     * @return ObjectID[] of alias's for the requested ObjectID
     */
    public ObjectID[] getAliases(ObjectID primaryOID) {
        return aliasManager.getAliases(primaryOID);
    }

    /**
     * Returns an {@link Iterator} of Params
     * 
     */
    @Override
    public Iterator<Param<?>> iterator() {
        // The iterator is backed by the ConcurrentHashMap values. It is weakly consistent, never
        // throws ConcurrentModificationException, and does not follow insertion order.
        return map.values().iterator();
    }

    /**
     * Returns true if the specified OID is present in this table.
     * 
     * @param oid
     * 
     * @return true if the specified oid is in this table
     */
    public boolean shouldRetain(ObjectID oid) {
        // Checks only primary keys. Unlike get(), it applies no legacy conversion and no alias
        // lookup.
        return this.map.containsKey(oid);
    }

    public Iterator<ObjectID> keys() {
        return map.keySet().iterator();
    }

    public Set<ObjectID> getKeySet() {
        // This is a live view of the map's keys, so removals through it also remove entries from
        // the table.
        return map.keySet();
    }

    public ParamOwner getOwner() {
        return this.owner;
    }

    public ExternalObjectTable getExternalObjectTable() {
        return eot;
    }

    public void setExternalObjectTable(ExternalObjectTable eot) {
        this.eot = eot;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ParamTable\n");
        Iterator<Param<?>> iter = iterator();
        while (iter.hasNext()) {
            sb.append(iter.next() + "\n");
        }

        return sb.toString();

    }

    public void addTemplateOid(ObjectID templateOid) {
        this.templateOids.add(templateOid);
    }

    public void printTable(String message) {
        System.out.println("=========" + message + "======================");
        // sorted() requires ObjectID to be Comparable. Otherwise it throws ClassCastException.
        List<ObjectID> sortedKeys = map.keySet().stream().sorted().collect(Collectors.toList());
        for (ObjectID oid : sortedKeys) {
            System.out.println(oid.toString());
        }
        System.out.println("========= end " + message + "=================");
    }
}
