/*
 * Callbacks a GenericTask reports to: before it runs, on progress, on finishing with a TaskResult,
 * and on cancellation, plus a listener name.
 */
package cn.elvalia.weiboc.task;

public interface TaskListener {
    public String getName();

    public void onPreExecute(GenericTask task);
    public void onPostExecute(GenericTask task, TaskResult result);
    public void onProgressUpdate(GenericTask task, Object param);

    public void onCancelled(GenericTask task);
}
