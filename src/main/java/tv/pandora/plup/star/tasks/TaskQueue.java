/*
 * Runs NamedTasks one after another on a single daemon worker thread fed from a linked list used
 * as a deque. Producers call addLast or addFirst, which wake the worker; the worker takes the
 * head, runs its hooks and body, and waits on the list's monitor while the list is empty. The list
 * also serves as the lock guarding both itself and current. Tasks only run after start has been
 * called, and stop ends the loop and waits for the thread to finish.
 */
package tv.pandora.plup.star.tasks;

import java.util.LinkedList;

public class TaskQueue
{
    LinkedList<NamedTask> tasks = new LinkedList<NamedTask>();
    
    boolean stopped = true;
    NamedTask current = null;
    
    private Thread worker = new Thread()
    {
        @Override public void run()
        {
            while (!stopped)
            {
                synchronized (tasks)
                {
                    // poll returns null on an empty list, which sends the loop to the waiting
                    // branch.
                    current = tasks.poll();
                }
                
                if (current != null)
                {
                    // A RuntimeException from any hook or from run is swallowed so the worker
                    // keeps going, and onCompleted is then skipped.
                    try
                    {
                        current.onPrepared();
                        current.run();
                        current.onCompleted();
                    }
                    catch (RuntimeException e)
                    {
                    }
                    
                    synchronized (tasks)
                    {
                        current = null;
                    }
                }
                else
                {
                    try
                    {
                        synchronized (tasks)
                        {
                            // Checking again under the lock prevents sleeping after a task was
                            // added, or stop signalled, since the poll.
                            if (tasks.isEmpty() && !stopped)
                                tasks.wait();
                        }
                    }
                    catch (InterruptedException e1)
                    {
                    }
                }
            }
        }
    };
    
    String threadName;

    public TaskQueue(String name)
    {
        this.threadName = name;
    }

    public void addLast(final NamedTask t)
    {
        synchronized (tasks)
        {
            tasks.addLast(t);
            tasks.notify();
        }
    }

    public void addFirst(final NamedTask t)
    {
        synchronized (tasks)
        {
            tasks.addFirst(t);
            tasks.notify();
        }
    }
    
    public boolean isFirstTask(final String taskName)
    {
        synchronized (tasks)
        {
            if (current != null && current.getName().equals(taskName))
                return true;
            
            // Index 0 is the next task to run, and addFirst puts a task there.
            if (tasks.size() > 0 && tasks.get(0).getName().equals(taskName))
                return true;
            
            return false;
        }
    }

    public void start()
    {
        stopped = false;
        if (!worker.isAlive())
        {
            worker.setDaemon(true);
            worker.setName(threadName);
            worker.start();
        }
    }

    public void stop()
    {
        stopped = true;
        synchronized (tasks)
        {
            tasks.notify();
        }
        try
        {
            worker.join();
        }
        catch (InterruptedException e1)
        {
        }

        tasks.clear();
    }
}
