/*
 * Broadcasts one cancel-all signal to every registered observer. addTask registers an Observer,
 * and cancelAll marks the state changed and notifies each one with CANCEL_ALL. getInstance hands
 * out the shared instance.
 */
package cn.elvalia.weiboc.task;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class TaskManager extends Observable {
    private static final String TAG = "TaskManager";
    
    public static final Integer CANCEL_ALL = 1;
    
    private static TaskManager taskManager;

    public void cancelAll() {
        Log.i(TAG, "All task Cancelled.");
    
        // notifyObservers does nothing unless setChanged was called first, so without this line no
        // observer would hear CANCEL_ALL.
        setChanged();
        notifyObservers(CANCEL_ALL);
    }

    public void addTask(Observer task) {
        super.addObserver(task);
    }


    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static TaskManager getInstance() {
        if (null == taskManager) {
            taskManager = new TaskManager();
        }

        return taskManager;
    }
}
