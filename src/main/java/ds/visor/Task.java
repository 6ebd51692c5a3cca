/*
 * Base for background work. Subclasses run it, update progress, and give a description through
 * getDesc.
 */
package ds.visor;

public abstract class Task implements Runnable {
    protected float progress;
    protected Visor visor;
    
    @Override
    public abstract void run();
    public abstract String getDesc();
    public float getProgress() {
        return progress;
    }
}
