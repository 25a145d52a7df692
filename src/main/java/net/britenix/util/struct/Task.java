package net.britenix.util.struct;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Task is a kind of container that is the object that process a certain amount of data.<br>
 * Thread pools reuse threads for efficiency, but tasks allow you to also reuse the storage (memory)
 * and do not invoke the garbage collector indirectly. <br>
 * This supposes that you do not stress all the pools all the time because a too big of a pool that
 * you don't reuse is just a waste of memory and may generate a too big of garbage collection
 * activity.
 */
public abstract class Task {
    
    /**
     * True while the task sits idle. Scheduling clears it, and the worker thread sets it back
     * after doIt.
     */
    AtomicBoolean free = new AtomicBoolean(true);

    /**
     * The execution Method.
     */
    abstract void doIt();


}
