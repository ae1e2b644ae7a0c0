/*
 * Gives every TaskListener callback an empty body, so a listener overrides only the events it
 * reacts to; getName is still left to each subclass.
 */
package cn.elvalia.weiboc.task;

/**
 * TaskListener with empty callbacks; subclasses override the ones they need.
 */
public abstract class TaskAdapter implements TaskListener {

    public void onPreExecute(GenericTask task) {
    }

    public void onPostExecute(GenericTask task, TaskResult result) {
    }

    public void onProgressUpdate(GenericTask task, Object param) {
    }

    public void onCancelled(GenericTask task) {
    }
}
