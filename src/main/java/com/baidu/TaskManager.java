/*
 * Keeps all tasks by integer key in a static SparseArray and lets at most four run at once, while
 * later keys wait in a FIFO queue. register() starts or queues a task. unregister() removes one
 * and, when a running task leaves, starts the head of the queue. The shared collections are
 * touched only by synchronized static methods, and each is set to null when it empties.
 */
package com.baidu;

import android.util.SparseArray;

import java.util.ArrayList;

public class TaskManager
{
    private static SparseArray<Task> tasks;
    private static ArrayList<Integer> queue;
    
    public TaskManager()
    {
        super();
    }

    public static void dispatchResult(int i, ConfirmDialog confirmDialog)
    {
        Task task = getTask(i);
        if(task != null)
            task.dispatchResult(confirmDialog);
    }

    static synchronized void register(int i, Task task)
    {
        if(task == null)
            return;
        SparseArray sparsearray;
        if(tasks == null)
            sparsearray = new SparseArray(4);
        else
            sparsearray = tasks;
        tasks = sparsearray;
        tasks.put(i, task);
        // The size counts queued tasks too, so with four present a fifth is queued; re-registering
        // an existing key replaces it without growing the size and starts it.
        if(tasks.size() <= 4)
        {
            task.start();
            return;
        }
        ArrayList arraylist;
        if(queue == null)
            arraylist = new ArrayList();
        else
            arraylist = queue;
        queue = arraylist;
         
        Integer integer = Integer.valueOf(i);
        queue.add(integer);
    }

    static synchronized void unregister(int i, Task task)
    {
        if(tasks == null)
            return;      
        Task task1 = (Task)tasks.get(i);
        // Only the instance stored under the key can remove it, so a stale task can't evict its
        // replacement.
        if(task1 != task)
            return;
        tasks.remove(i);
        if(queue != null)
        {
            // A queued task leaving frees no slot; a running one does, so the oldest queued task
            // starts.
            if(queue.contains(Integer.valueOf(i)))
            {
                queue.remove(Integer.valueOf(i));
            } else
            {
                int index = ((Integer)queue.get(0)).intValue();
                Task nexttask = (Task)tasks.get(index);
                nexttask.start();
                queue.remove(0);
            }
            ArrayList arraylist;
            if(queue.size() == 0)
                arraylist = null;
            else
                arraylist = queue;
            queue = arraylist;
        }
        
        SparseArray sparsearray;
        if(tasks.size() == 0)
            sparsearray = null;
        else
            sparsearray = tasks;
        tasks = sparsearray;
    }

    /**
     * Top 8 bits come from the byte and the low 24 from the int: makeKey(2, 0x01234567) gives
     * 0x02234567.
     */
    public static int makeKey(byte byte0, int i)
    {
        int j = i & 0xffffff;
        int k = byte0 << 24;
        return k | j;
    }

    public static synchronized Task getTask(int i)
    {
        Task task;
        if(tasks == null)
            task = null;
        else
            task = (Task)tasks.get(i);
        return task;
    }

    public static boolean hasTask(int i)
    {
        boolean flag;
        if(getTask(i) != null)
            flag = true;
        else
            flag = false;
        return flag;
    }

    public static void cancelTask(int i)
    {
        Task task = getTask(i);
        if(task != null)
            task.cancel();
    }
}
