/*
 * Runs file imports as background work. process copies the source file to the destination in 64
 * KiB chunks, tracks progress, and records any failure on the work item. finish_on_dispatch then
 * registers the destination item, attaches an optional label, and for a move deletes the source
 * file and its item before marking the work DONE. Any error in either step is stored on the work
 * item with ERROR status.
 */
package com.cyverix.app.model;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CopyQueue extends BackgroundQueue {
    CopyQueue(){
        super("Importing");
    }

    public void process(WorkItem w){
        // Progress goes to updateStatus at most about once every 100 ms, so a copy that reads 640
        // KiB within 100 ms advances the byte count ten times but sends no update yet.
        long last=System.currentTimeMillis();
        FileInputStream fIn=null;
        try {
            w.setStatus(WorkItem.Status.PROGRESS);
            fIn = new FileInputStream(w.src.getFile());
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(w.dst.getFile());
                byte[] b = new byte[65536];
                int n;
                // read returns -1 at end of file, which ends the loop.
                while ((n = fIn.read(b)) > 0) {
                    fOut.write(b, 0, n);
                    w.setCurrent(w.getCurrent() + n);
                    if(System.currentTimeMillis()-last>=100) {
                        updateStatus(w);
                        last=System.currentTimeMillis();
                    }
                }
                fOut.close();
            } catch (IOException e) {
                // fOut is null only if opening the destination failed; otherwise the partial
                // destination file is closed and deleted before the exception is rethrown.
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ex) {
                    }
                    w.dst.getFile().delete();
                }
                throw e;
            }
        }catch (Throwable e){
            w.error=e;
            w.setStatus(WorkItem.Status.ERROR);
            updateStatus(w);
        }
        finally {
            // The input stream is closed on both success and failure.
            if(fIn!=null)try{fIn.close();}catch(IOException ex){}
        }
    }

    public void finish_on_dispatch(WorkItem w){
        try {
            DataModel dm = DataModel.get();
            dm._itemDao.create(w.dst);
            // A null or empty label skips labelling, and if the library returns no collection the
            // label is skipped too.
            if (w.label != null && "".compareTo(w.label) != 0) {
                LabelItemCollection lic = dm.getLibrary().create(w.label);
                if (lic != null) lic.add(w.dst);
            }
            // The source of a move is removed only after the destination item has been created.
            if (w.op == WorkItem.Op.MOVE) {
                w.src.getFile().delete();
                DataModel.get().getItems().delete(w.src);
            }
            w.setStatus(WorkItem.Status.DONE);
            updateStatus(w);
        }catch (Throwable e){
            w.error=e;
            w.setErrorMessage(e.getMessage());
            w.setStatus(WorkItem.Status.ERROR);
            updateStatus(w);
        }
    }
}
