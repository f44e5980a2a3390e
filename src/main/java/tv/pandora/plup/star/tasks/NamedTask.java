/*
 * A named unit of work for TaskQueue, whose worker calls onPrepared, then run, then onCompleted on
 * it.
 */
package tv.pandora.plup.star.tasks;

public abstract class NamedTask
{
    private String name = "none";

    public NamedTask(String name)
    {
        super();
        // This name is what isFirstTask compares against.
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void onPrepared()
    {
        // Override this
    }

    public void onCompleted()
    {
        // Override this
    }

    public abstract void run();

    @Override
    public String toString()
    {
        return name;
    }
}
