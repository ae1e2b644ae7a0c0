/*
 * Outcome codes that a task's background work returns; listeners receive one in onPostExecute.
 */
package cn.elvalia.weiboc.task;

public enum TaskResult {
    OK,
    FAILED,
    HEAD_PROFILE_FAILED,
    CANCELLED,
    NOT_FOLLOWED_ERROR,
    IO_ERROR,
    AUTH_ERROR,
    USERNAME_OR_PASSWORD_ERROE,
    NETWORK_ERROR,
    NO_DATA,
    NO_SINCE_ID,
    OVERTOP,
    NICK_ERROR,
    POPUPWINDOW
}
