package com.tallarix.gear.ogp;

import com.tallarix.common.connection.util.BlockingQueueImpl;
import com.tallarix.gear.param.ObjectID;

import java.util.Iterator;

/**
 * The ParamChangeQueue holds a list of ParamChangeRequests in order to ensure
 * that they are processed in the order that they came in. Additionally, when a
 * request comes in for a parameter, but there are already pending requests for the
 * specific parameter, the queue will update the pending request to hold the specific
 * information in the new ParamChangeRequest. This allows the queue to not fill
 * up with updates to parameters if there is a delay in processing the changes.
 */
public class ParamChangeQueue {

    /**
     * Also serves as the lock for every scan-and-modify in this class.
     */
    private ExtQueue<ParamChangeRequest> list = new ExtQueue<ParamChangeRequest>();

    public int size() {
        return list.size();
    }

    public void clear() {
        list.clear();
    }

    /**
     * The ObjectID is matched by reference (==), so an equal but distinct instance does not match.
     * Any index matches.
     */
    public boolean isChangePending(ObjectID oid) {
        synchronized (list) {
            Iterator<?> iter = list.iterator();
            while (iter.hasNext()) {
                ParamChangeRequest item = (ParamChangeRequest) iter.next();
                if (item.getOid() == oid) {
                    //There is a pending change for the parameter
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A pending whole-parameter request (index -1) counts as pending for every index.
     */
    public boolean isChangePending(ObjectID oid, int index) {
        synchronized (list) {
            Iterator<?> iter = list.iterator();
            while (iter.hasNext()) {
                ParamChangeRequest item = (ParamChangeRequest) iter.next();
                if (item.getOid() == oid && (item.getIndex() == OgpRequest.INDEX_ENTIRE_ARRAY || item.getIndex() == index)) {
                    //There is a pending change for the parameter
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Insert the request into the blocking queue. If this parameter
     * already exists in the queue, update the status of this Param
     *
     * @param pv the request to queue
     * @return false if a pending request was updated, true otherwise
     */
    public boolean put(ParamChangeRequest pv) {
        // A null request is ignored and reports true.
        if (pv != null) {

            ObjectID oid = pv.getOid();
            int index = pv.getIndex();

            // The search and the insert share one lock. Because of this, at most one request per
            // ObjectID.equals match and exact index is ever queued, and later values overwrite its
            // data in place instead of growing the queue.
            synchronized (list) {
                Iterator<?> iter = list.iterator();
                while (iter.hasNext()) {
                    ParamChangeRequest item = (ParamChangeRequest) iter.next();
                    if (item.equals(oid, index)) {
                        //If the request is already pending, it needs to be
                        //updated and the return status must be "false".
                        item.updateFrom(pv);
                        return false;
                    }
                }

                // Add the parameter into the queue and return status of "true".
                list.put(pv);
                return true;
            }
        }
        return true;
    }

    public ParamChangeRequest get() throws InterruptedException {
        synchronized (list) {
            return list.get();
        }
    }

    /**
     * Attempt to get a ParamChange request, but provide a timeout
     *
     * @return - The next request in the queue.
     *
     * @throws InterruptedException
     */
    public ParamChangeRequest get(int timeout) throws InterruptedException {
        synchronized (list) {
            return list.get(timeout);
        }
    }

    /**
     * Lets put and isChangePending iterate the queued requests in place.
     */
    class ExtQueue<T> extends BlockingQueueImpl<T> {

        @Override
        public Iterator<T> iterator() {
            return super.iterator();
        }
    }
}
