package net.britenix.util.struct;

/**
 * To be honest, for this use we will tolerate concurrent modification
 * errors...
 */
public abstract class RollingList<T> {
    protected Node last;
    protected long time;

    /**
     * Sets up the element buffer and timestamp.
     * 
     * @param size
     * @param time
     */
    public RollingList(int size, long time) {
	// Builds size nodes before last. The oldest has no previous, and last is a sentinel that never
	// holds a value.
	this.time = time;
	last = new Node();
	Node ip =last;
	for (int i=0;i<size;i ++){
	    ip.previous = new Node();
	    ip.previous.next = ip;
	    ip = ip.previous;
	}
    }

    /**
     * Sets up a single self-linked node with a zero time window.
     */
    public RollingList() {
	last = new Node();
	time = 0L;
	last.next = last;
	last.previous = last;
    }

    /**
     * Adds a new event to the list.
     * 
     * @param value
     * @param currentTime
     * @return false if an equal value was added within the time window, true otherwise.
     */
    public boolean add(T value, long currentTime) {
	// Scans back from the newest entry while entries are inside the time window; an equal value
	// there rejects the add.
	Node ip = last.previous;
	while(true){
	    if (currentTime - ip.timestamp < time) {
		if (rEquals(value, ip.adress)) {
		    return false;
		} 
		if (ip.previous == null) {
		    break;
		}
		ip = ip.previous;
	    } else {
		break;
	    }
	}
	
	

	/*
         * Fresh and rolling buffer updates. Get the last one, link it as fresh first...
	 */
	ip.adress = value;
	// The node where the scan stopped, either the first outside the window or the oldest, is
	// reused as the newest.
	ip.timestamp = currentTime;


	// Unlinks ip first. ip.next is never null, because the scan starts below the sentinel.
	ip.next.previous = ip.previous;
	if (ip.previous != null) {
	    ip.previous.next = ip.next;
	}

	ip.previous = last.previous;
	last.previous = ip;
	if (ip.previous != null) {
	    ip.previous.next = ip;
	}
	ip.next = last;

	return true;
    }

    /**
     * Implement this method in the concrete instance to tell whether two values are equal.
     * 
     * @param first
     * @param second
     */
    public abstract boolean rEquals(T first, T second);

    protected class Node{
	public T adress;
	public Node next;
	public Node previous;
	public long timestamp;
    }
}
