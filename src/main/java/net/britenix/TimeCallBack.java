package net.britenix;

public interface TimeCallBack {

	/**
	 * Shared no-op that ignores the elapsed time and is dropped after one call.
	 */
	public static TimeCallBack DO_NOTHING = new TimeCallBack() 
	{
		@Override
		public boolean doWhenEnded(long passedTimeMs) 
		{
			return false;
		}
	};
	
	/**
	 * Callback for reusability stuff.
	 * Allows to run background callbacks (usually for an animator).
	 * 
	 * @return keepcallback : true if this callback will be called again, false otherwise (it will be forgotten)
	 */
	public boolean doWhenEnded(long passedTimeMs);
	
}
