/*
 * Watches one file by polling its modification time on a daemon Timer and tells registered
 * FileListener objects when it is created, changed or deleted. setFile must run before monitoring
 * or the create and delete methods, since all of them read the file field. Shared state is guarded
 * by the manager's lock; the timer task holds it only to compare times and copy the listener list,
 * then calls listeners outside it.
 */
package com.sydalia.ifweb.Shared;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RestartFileManager {

    public interface FileListener {
        void fileDeleted();
        void fileUpdated();
        void fileCreated();
    }

    private Timer timer;
    private String timerName;

    private File file;
    /**
     * -1 means the file does not exist; File.lastModified returns 0 for a missing file, which the
     * poller maps to -1.
     */
    private long lastModifiedTime;

    private final List listeners = new ArrayList();

    public synchronized void setFile(File file) {
        this.file = file;
        lastModifiedTime = file.exists() ? file.lastModified() : -1L;
    }

    /**
     * A second call while a timer is running is ignored, name included. The first poll runs at
     * once, so a change since setFile is reported immediately.
     */
    public synchronized void startMonitoring(String name, long pollingInterval) {
        if (timer == null) {
            timerName = name;
            timer = new Timer(true);
            FileMonitorNotifier fmn = new FileMonitorNotifier();
            timer.schedule(fmn, 0, pollingInterval);
            System.out.println("Started Timer '" + name + "'- " + timer.toString() + ", File Monitor = " + fmn.toString());
        }
    }

    public synchronized void stopMonitoring() {
        if (timer != null)
        {
            timer.cancel();
            System.out.println("Stopped Timer '" + timerName + "'- " + timer.toString());
            timer = null;
        }
    }

    public synchronized void addListener(FileListener fileListener) {
        listeners.add(fileListener);
    }

    public synchronized void removeListener(FileListener fileListener) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            FileListener listener = (FileListener) i.next();
            if (listener == fileListener) {
                i.remove();
                break;
            }
        }
    }

    /**
     * Recording the new time here keeps the poller from reporting the manager's own creation as an
     * event; deleteRestartFile does the same for deletion.
     */
    public synchronized void createRestartFile() throws IOException {
        file.createNewFile();
        lastModifiedTime = file.lastModified();
    }

    public synchronized boolean deleteRestartFile() {
        if (file.exists()) {
            boolean res = file.delete();
            lastModifiedTime = res ? -1L : file.lastModified();
            return res;
        }
        lastModifiedTime = -1L;
        return true;
    }

    private class FileMonitorNotifier extends TimerTask
    {
        public void run()
        {
            boolean fileJustCreated = false;
            FileListener[] l = null;
            long newModifiedTime;

            synchronized (RestartFileManager.this)
            {
                newModifiedTime = file.lastModified();
                if (newModifiedTime == 0L)
                    newModifiedTime = -1L;

                if (newModifiedTime != lastModifiedTime)
                {
                    l = (FileListener[]) listeners.toArray( new FileListener[listeners.size()] );
                    // Created is reported only when the previous time was -1; deletion takes
                    // precedence over both because newModifiedTime is then -1.
                    fileJustCreated = (lastModifiedTime == -1L);
                    lastModifiedTime = newModifiedTime;
                }
            }

            if (l != null)
            {
                for (int i=0; i<l.length; i++)
                {
                    FileListener listener = l[i];
                    if (newModifiedTime == -1L)
                        listener.fileDeleted();
                    else if (fileJustCreated)
                        listener.fileCreated();
                    else
                        listener.fileUpdated();
                }
            }
        }
    }
}
