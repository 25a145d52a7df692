/*
 * PoolQueue with a worker thread that runs scheduled tasks in ring order. Process calls doIt on
 * each non-free task at the consumer slot, marks the task free again, advances, and exits once the
 * consumer index reaches the producer index.
 */
package net.britenix.util.struct;

public abstract class ThreadedPoolQueue<T extends Task> extends PoolQueue<T> {

    protected boolean wakeUp = false;
    protected boolean sleep = false;

    final int nextQIdx;
    Process process;

    ThreadedPoolQueue(int capacity, int newtQIdx) {
	super(capacity, newtQIdx);
	this.nextQIdx = newtQIdx;
	process = new Process();
    }


    void start() {
	process.start();
    }

    class Process extends Thread {

	@SuppressWarnings("synthetic-access")
	@Override
	public void run() {
	    while (true) {
		if (!queue.get(consummerIdx).free.get()) {
		    queue.get(consummerIdx).doIt();
		    queue.get(consummerIdx).free.set(true);
		    consummerIdx++;
		    if (consummerIdx == capacity) {
			consummerIdx = 0;
		    }

		}
		if (producerIdx == consummerIdx) {
		    break;
		}
	     }
	  }
	}


    @Override
    T getNextAvailable() {
	// Equal indices mean the worker has drained the queue or may be about to exit. join waits for
	// the old thread to end before a new Process is started for the tasks scheduled next.
	if (producerIdx == consummerIdx) {
	    try {
		process.join();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	    process = new Process();
	    process.start();
	}
	return super.getNextAvailable();
    }
    
    @Override
    abstract T newInstance();
}
