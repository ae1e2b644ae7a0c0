/*
 * Adapts AsyncTask so a subclass writes only _doInBackground while an optional listener receives
 * the lifecycle events. Each UI-thread callback runs the AsyncTask behaviour first and then
 * forwards to the listener with this task as the first argument, so one listener can tell several
 * tasks apart. The listener must be set before execute, because onPreExecute runs inside that
 * call.
 */
package cn.elvalia.weiboc.task;

import android.os.AsyncTask;

import java.util.Observable;
import java.util.Observer;

/**
 * Background task that reports start, progress, finish and cancel to its TaskListener, if one is
 * set. Added to TaskManager, it cancels itself on TaskManager.CANCEL_ALL unless made
 * non-cancelable.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> implements Observer {

    private TaskListener mListener = null;
    /**
     * True by default, so the task stops on CANCEL_ALL; setCancelable(false) keeps it running
     * through a cancel-all.
     */
    private boolean isCancelable = true;

    protected abstract TaskResult _doInBackground(TaskParams... params);

    public void setListener(TaskListener listener) {
        mListener = listener;
    }

    public void setCancelable(boolean flag) {
        isCancelable = flag;
    }

    @Override
    protected TaskResult doInBackground(TaskParams... params) {
        return _doInBackground(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null) {
            mListener.onPreExecute(this);
        }
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onPostExecute(this, result);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Only the first published value is passed on; a publishProgress call with no values
        // reaches no listener.
        if (mListener != null && values != null && values.length > 0) {
            mListener.onProgressUpdate(this, values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mListener != null) {
            mListener.onCancelled(this);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // equals is called on the constant, so a null arg is simply ignored; cancel(true) may
        // interrupt the worker thread, and AsyncTask then calls onCancelled instead of
        // onPostExecute.
        if (TaskManager.CANCEL_ALL.equals(arg) && isCancelable) {
            cancel(true);
        }
    }
}
