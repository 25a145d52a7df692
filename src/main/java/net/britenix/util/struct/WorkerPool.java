/*
 * Round-robin pool of size ThreadedPoolQueues, each depth tasks deep and each naming the next
 * queue's index. Callers take a task with getFreeTask, which spins until the current queue returns
 * a free task, fill it, then call submit to schedule it and move qIdx to the next queue.
 */
package net.britenix.util.struct;

public abstract class WorkerPool<T extends Task> {
    
    int qIdx = 0;
    protected int size;
    protected ThreadedPoolQueue<T> pool[];

    public WorkerPool(int size, int depth) {
	this.size = size;
	pool = new ThreadedPoolQueue[size];
	for (int i = 0; i < size - 1; i++) {
	    createNewQueue(depth, i, i + 1);
	}
	// The last queue links back to 0, closing the ring. For example, size 3 links queues 0→1, 1→2
	// and 2→0.
	createNewQueue(depth, size - 1, 0);
    }

    public void start() {
	for (int i = 0; i < size; i++) {
	    pool[i].start();
	}
    }

    private void createNewQueue(int depth, int idx, final int nextQIdx) {
	pool[idx] = new ThreadedPoolQueue<T>(depth, nextQIdx) {

	    @SuppressWarnings("synthetic-access")
	    @Override
	    T newInstance() {
		return newTask();
	    }

	};
    }

    public T getFreeTask() {
	T task = null;
	while (task == null) {
	    task = pool[qIdx].getNextAvailable();
	}
	return task;
    }

    public void submit() {
	pool[qIdx].schedule();
	qIdx = pool[qIdx].nextQIdx;
    }

    protected abstract T newTask();
}
