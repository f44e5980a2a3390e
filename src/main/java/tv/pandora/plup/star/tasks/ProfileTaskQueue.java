/*
 * Runs submitted Runnables one at a time, in order, on a single worker thread named profile that
 * is created on first use.
 */
package tv.pandora.plup.star.tasks;

public class ProfileTaskQueue
{
    static TaskQueue queue; 
    
    public static void add(final Runnable r)
    {
        if (queue == null)
            queue = new TaskQueue("profile");
        
        // Each add calls start, which launches the thread only once.
        queue.start();
        queue.addLast(new NamedTask("profile")
        {
            @Override public void run()
            {
                r.run();
            }            
        });
    }
}
