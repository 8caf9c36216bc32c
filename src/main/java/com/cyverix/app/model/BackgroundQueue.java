/*
 * Runs work items one at a time on a low-priority background thread and exposes the queue as a
 * Swing list model. Items are added on the event dispatch thread, marked QUEUED and appended to a
 * shared list that the worker waits on. The worker calls process for the first QUEUED item, then
 * runs finish_on_dispatch on the dispatch thread and waits for it. Any failure marks the item
 * ERROR and refreshes its row. getStatus sums the items queued since the current session start
 * into totals for progress display.
 */
package com.cyverix.app.model;

import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

public abstract class BackgroundQueue extends AbstractListModel{
    String _name;
    Processor _processor=new Processor();
    /**
     * Items queued before this time are left out of getStatus totals; add moves it forward when a
     * new session begins.
     */
    long _sessionStart=System.currentTimeMillis();

    protected BackgroundQueue(String name){
        _name=name;
        _processor.start();
    }

    public int getSize(){
        assert(EventQueue.isDispatchThread());
        return _processor._queue.size();
    }

    public WorkItem getElementAt(int ix){
        assert(EventQueue.isDispatchThread());
        return _processor._queue.get(ix);
    }

    public WorkItem getElementBySrcItem(Item i){
        for(WorkItem wi:_processor._queue){
            if(wi.src.equals(i))return wi;
        }
        return null;
    }

    public String getName(){return _name;}

    public void add(WorkItem w){
        assert(EventQueue.isDispatchThread());
        QueueStatus qs=getStatus();
        // A new session starts only when the archive time is later than the last activity and this
        // item arrives at least 5000 ms after it. For example, with end 10,000 and queued time
        // 16,000 the gap is 6,000, so later totals count from 16,000.
        if(DataModel.get().getStatus().getArchiveTime() > qs.end && w.getQueuedTime()-qs.end >= 5000){
            _sessionStart=w.getQueuedTime();
        }
        _processor.add(w);

    }

    public QueueStatus getStatus(){
        QueueStatus qs=new QueueStatus();
        qs.start= _sessionStart;
        // end begins at the session start and only moves later: to the latest modified time, or to
        // now while any item is still queued.
        qs.end=qs.start;
        for(int i=0;i<getSize();i++){
            WorkItem wi=getElementAt(i);
            if(wi.getQueuedTime()<qs.start)continue;
            qs.count++;
            qs.bytes+=wi.total;
            if(wi.getModified()>qs.end)qs.end=wi.getModified();
            switch(wi.getStatus()){
                case QUEUED:
                    qs.queued++;
                    qs.end=System.currentTimeMillis();
                    break;
                case BAD_LOCATION_IN_PROGRESS:
                case PROGRESS:
                    qs.progress++;
                    qs.bytesDone+=wi.getCurrent();
                    break;
                // Falls through on purpose, so a bad-location item is counted both as bad_location
                // and as done, with its full size counted as done.
                case BAD_LOCATION_DONE:
                    qs.bad_location++;
                case DONE:
                case CANCELLED:
                    qs.done++;
                    qs.bytesDone+=wi.total;
                    break;
                case ERROR:
                    qs.error++;
                    qs.bytesDone+=wi.total;
                    break;
                default:
                    assert false:"Unknown WorkItem status";
            }
        }
        return qs;
    }

    abstract public void process(WorkItem w);

    abstract public void finish_on_dispatch(WorkItem w);

    /**
     * Holds the list that both threads share; its monitor guards additions and the worker's wait.
     */
    class Processor extends Thread{
        boolean _stop=false;
        final ArrayList<WorkItem> _queue=new ArrayList<WorkItem>();

        Processor(){
            super("Background Processor");
            setPriority(MIN_PRIORITY);
        }
        
        /**
         * Runs on the dispatch thread through BackgroundQueue.add. notify wakes the worker if it
         * is waiting. The row event is fired outside the lock, at the index the item was given.
         */
        void add(WorkItem w){
            w.setStatus(WorkItem.Status.QUEUED);
            int ix;
            synchronized(_queue){
                ix=_queue.size();
                _queue.add(w);
                _queue.notify();
            }
            fireIntervalAdded(BackgroundQueue.this,ix,ix);
        }

        /**
         * Returns the earliest item still QUEUED. The caller holds the lock on _queue, and
         * finished items stay in the list.
         */
        WorkItem next(){
            for(WorkItem wi:_queue){
                if(wi.getStatus()==WorkItem.Status.QUEUED)return wi;
            }
            return null;
        }

        public void run(){
            while(!_stop) {
                WorkItem wi=null;
                try {
                    synchronized(_queue){
                        while(!_stop){
                            wi=next();
                            if(wi==null)
                                _queue.wait(1000);
                            else
                                break;
                        }
                    }
                    if(!_stop) {
                        Throwable err=null;
                        // process runs outside the lock, so add can keep appending while an item
                        // is being handled.
                        try { process(wi); }
                        catch(Throwable e){err=e;}
                        // A process that returns without changing the status from QUEUED counts as
                        // a failure; otherwise next would pick the same item again.
                        if(err==null && wi.getStatus()==WorkItem.Status.QUEUED)err=new Exception("Failed to process work item.");
                        if(err!=null) {
                            wi.error=err;
                            wi.setStatus(WorkItem.Status.ERROR);
                            updateStatus(wi);
                        }
                        if(wi.getStatus()!= WorkItem.Status.ERROR) {
                            try {
                                final WorkItem wI=wi;
                                // invokeAndWait blocks the worker until finish_on_dispatch has
                                // run, so the next item does not start before then.
                                EventQueue.invokeAndWait(new Runnable() {
                                    public void run() {
                                        try { finish_on_dispatch(wI); }
                                        catch (Throwable e){
                                            wI.error=e;
                                            wI.setStatus(WorkItem.Status.ERROR);
                                            notifyChange(wI);
                                        }
                                    }
                                });
                            } catch(Throwable e){
                                wi.setStatus(WorkItem.Status.ERROR);
                                wi.error=e;
                                updateStatus(wi);
                            }
                        }
                    }
                    else return;
                } catch(java.lang.InterruptedException e){}
            }
        }
    }

    /**
     * Must run on the dispatch thread. It refreshes the row where the item currently sits.
     */
    void notifyChange(WorkItem w){
        int ix=_processor._queue.indexOf(w);
        fireContentsChanged(this,ix,ix);
    }

    /**
     * Lets the worker thread request a row refresh by posting notifyChange to the dispatch thread.
     */
    public void updateStatus(final WorkItem wi){
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                notifyChange(wi);
            }
        });
    }
}
