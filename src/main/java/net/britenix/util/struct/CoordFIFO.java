package net.britenix.util.struct;

/**
 * Fixed-capacity ring buffer of x/y float pairs. add writes at last, getFirstX and getFirstY read
 * the oldest pair, and removeFirst drops that pair. Both indices wrap to 0 at capacity, and size
 * counts the stored pairs, which is how a full buffer is told apart from an empty one.
 */
public class CoordFIFO {
	// input point index
	int last;
	// valid point counter
	int size;
	// capacity
	short capacity;
	
	//valid first point index
	int first; 
	
	
	float [] xs;
	float [] ys;

	public CoordFIFO(int capacity) {
		super();
		xs = new float[capacity];
		ys = new float[capacity];
		this.capacity = (short) capacity;
	}
	
	public boolean add (float x,float y){
		boolean added = false;
		// When full, add returns false and writes nothing. For example, capacity 3 accepts three
		// adds and rejects the fourth, then accepts one again after a removeFirst.
		if (size != capacity) {
			xs[last] = x;
			ys[last] = y;
			last ++;
			if (last == capacity) {
				last = 0;
			}
			size++;
			added = true;
		}
		return added;
	}
	
	
	public float getFirstX () {
		return xs[first];
	}
	
	public float getFirstY () {
		return ys[first];
	}
	
	/**
	 * Expects at least one stored pair. first moves on to the next oldest slot and wraps to 0, so
	 * the freed slot becomes writable again for add.
	 */
	public void removeFirst (){
		first++;
		if (first == capacity)
			first = 0;
		size--;
	}
	
	 

	public static void main(String[] args) {
		CoordFIFO cf = new CoordFIFO(3);
		
		System.out.println(cf.add(1.0f, 1.0f));
		System.out.println(cf.add(2.0f, 2.0f));
		System.out.println(cf.add(3.0f, 3.0f));
		System.out.println(cf.add(4.0f, 4.0f));
		
		System.out.println(cf.getFirstX());
		cf.removeFirst();
		System.out.println(cf.getFirstX());
		cf.removeFirst();
		System.out.println(cf.add(4.0f, 4.0f));
		System.out.println(cf.getFirstX());
		cf.removeFirst();
		System.out.println(cf.getFirstX());
	}
}
