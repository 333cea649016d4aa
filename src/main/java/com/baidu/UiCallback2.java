/*
 * Lets a background task report its task id and an integer result.
 */
package com.baidu;

public interface UiCallback2 {
  // 后台任务执行结束后回调
  abstract void toUI(int taskid, int arg);
}
