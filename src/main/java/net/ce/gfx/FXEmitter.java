/*
 * Spawns players of one Fx3D effect around a target, one every delay seconds, until numOfPlayer
 * have started. play is called with elapsed time; it places a pooled Obj3D at a pseudo-random
 * offset and passes the new player to the subclass through schedulePlayer. Each pooled object
 * returns to the pool when its player ends. Emitters link into a doubly linked list bounded by the
 * two dummies from getSentinel.
 */
package net.ce.gfx;

import net.ce.Location;
import net.britenix.CallBack;
import net.britenix.util.struct.FixObjectPool;

public abstract class FXEmitter
{
	public boolean sticky = false;
	
	public Location stuckPoin = new Location();
	
	FixObjectPool <Obj3D> objPool = new FixObjectPool <Obj3D> (10)
	{
		@Override
		protected Obj3D newInstance()
		{
			return new Obj3D();
		}
	};
	
	private Fx3D fx;
	private byte currentNum;
	private byte numOfPlayer;
	private float t;
	private float delay;
	private float antropy;
	private Obj3D target;
	
	public FXEmitter(){}
	
	public FXEmitter(final Fx3D fx, final Obj3D target, byte numOfPlayer, float delay, float antropy)
	{
		this.fx = fx;
		this.numOfPlayer = numOfPlayer;
		this.delay = delay;
		// Stored times 100, so an entropy of 0.5 gives 50 and spawn distances from 0 up to just
		// under 2.5.
		this.antropy = 100f * antropy;
		this.target = target;
		stuckPoin.setFrom(target);
	}
	
	public static FXEmitter getSentinel()
	{
		final FXEmitter first = new FXEmitter()
		{
			
			@Override
			protected void schedulePlayer(Fx3D.FXPlayer fxp)
			{
			}
		};
		first.next = new FXEmitter()
		{
			@Override
			protected void schedulePlayer(Fx3D.FXPlayer fxp)
			{
			}
		};
		first.next.previous = first;
		return first;
	}
	
	public void reset()
	{
		currentNum = 0;
		t = 0;
	}
	
	protected void count()
	{
		currentNum++;
	}
	
	public boolean play(float dt)
	{
		t += dt;
		if (t > delay)
		{
			t = 0;
			count();
			final double st = System.nanoTime();
			final Obj3D objw = objPool.getInstance();
			// Both values come from the nanosecond clock: d is st modulo antropy divided by 20,
			// and teta, taken modulo 360, goes to cos and sin as radians.
			final double d = st % antropy / 20.0;
			final double teta = st % 360;
			
			if(!sticky)
			{
				objw.x = target.x + (float) (Math.cos(teta) * d);
				objw.y = target.y;
				objw.z = target.z + (float) (Math.sin(teta) * d);
			}
			else
			{
				objw.x = stuckPoin.x + (float) (Math.cos(teta) * d);
				objw.y = stuckPoin.y;
				objw.z = stuckPoin.z + (float) (Math.sin(teta) * d);
			}
			final Fx3D.FXPlayer player = fx.createPlayer(objw, objw);
			if(player != null)
			{
				player.callback = new CallBack()
				{
					@Override
					public boolean doWhenEnded()
					{
						objPool.add(objw);
						return false;
					}
				};
				
				if(fx.front)
					player.anim.rotation = -45;
				else
					player.anim.rotation = (float) teta;
				schedulePlayer(player);
			}
		}
		// Returns whether the spawn count equals numOfPlayer; reset sets the count and the timer
		// back to 0.
		return currentNum == numOfPlayer;
	}
	
	protected abstract void schedulePlayer(final Fx3D.FXPlayer fxp);

	public void terminate()
	{
	}
	
	
	public FXEmitter next, previous;

	/**
	 * Needs non-null neighbours, which the sentinels provide for any node placed between them.
	 */
	public void detach()
	{
		previous.next = next;
		next.previous = previous;
	}
	
}
