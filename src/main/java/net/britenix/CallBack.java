package net.britenix;

public interface CallBack {

	/**
	 * Shared no-op; returning false means it is dropped after one call.
	 */
	public static CallBack DO_NOTHING = new CallBack() 
	{
		@Override
		public boolean doWhenEnded() 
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
	public boolean doWhenEnded();
	
}
