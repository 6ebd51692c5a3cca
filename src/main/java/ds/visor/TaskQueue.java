/*
 * An EventQueue that wraps each Task in an InvocationEvent with src as its source and posts it, so
 * run executes when that event is dispatched.
 */
package ds.visor;

import java.awt.EventQueue;
import java.awt.event.InvocationEvent;

public class TaskQueue extends EventQueue {
    Object src;
    
    public TaskQueue(Object src) {
        super();
        this.src = src;
    }
    
    public void put(Task task) {
        postEvent(new InvocationEvent(src, task));
    }
}
