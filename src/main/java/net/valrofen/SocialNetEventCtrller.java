/*
 * Holds three bounded queues of social events (voice, avatars and messages) and runs each event
 * through the Processor stored in it. EventQ.process takes events from the front while the time
 * passed in is past the queue's last processed time plus its delay. After each event, whether or
 * not its processor threw, the event is removed, its data is cleared and it goes back to the
 * shared eventPool. The processors update CharacterHall.avatars, the game's target, info bar and
 * recipient grid, or start voice playback, so game must be set before any event is processed.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.Pixmap;

import net.ce.gfx.GTexture;
import net.britenix.util.struct.FastBoundedQueue;
import net.britenix.util.struct.FixObjectPool;
import net.valrofen.util.VoIP;

public class SocialNetEventCtrller {
	/**
	 * EventQ.process compares an event id with this constant by reference, so only an event given
	 * this exact object skips the timestamp update.
	 */
	public static final String STOP = "<stop>";
	
	public static class SocialEvent
	{
		String id;
		byte[] data;
		String to;
		String from;
		String text;

		Processor processor;
		
		SocialEvent next;
		
		public SocialEvent()
		{
			
		}
	}
	
	public class EventQ extends FastBoundedQueue<SocialEvent> {
		
		private long delay;

		private long lastProcessed;

		public EventQ(int size, long delay)
		{
			super(size);
			this.delay = delay;
		}
		
		/**
		 * Because lastProcessed becomes now after an event whose id is not STOP, the loop ends
		 * after that event even when the delay is 0. With delay 8000 and lastProcessed 10000, a
		 * call at 17000 runs nothing, and a call at 18001 runs one event.
		 */
		public void process(long now) {
			SocialEvent evt = (SocialEvent) getFirst();
			while(evt != null && now > lastProcessed + delay)
			{
				try {
					evt.processor.process(evt);
					
					if(evt.id != STOP)
						lastProcessed = now;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// In finally, so a processor that throws still has its event removed and
					// cannot block the queue.
					removeFirst();

					evt.data = null;
					
					eventPool.add(evt);

					evt = (SocialEvent) getFirst();
				}
			}
		}
	}
	
	protected final EventQ voiceQ = new EventQ(10, 0);
	protected final EventQ avatarsQ = new EventQ(10, 0); 
	protected final EventQ msgsQ = new EventQ(10, 8000); 
	GameSpot game;
	
	/**
	 * Fixed pool of 10 that creates empty events; processed events are returned here.
	 */
	public final FixObjectPool<SocialEvent> eventPool = new FixObjectPool<SocialEvent>(10) {
		
		@Override
		protected SocialEvent newInstance() {
			
			return new SocialEvent();
		}
	};
	
	interface Processor
	{
		void process(SocialEvent evt);
	}
	
	public final Processor avatarProc = new Processor() {
		
		@Override
		public void process(SocialEvent evt) {
			
			// Empty data is ignored. Otherwise the bytes are decoded into a Pixmap and the texture
			// is stored under the event id before it is pushed to the target, the info bar and,
			// when open, the recipient grid.
			if(evt.data.length > 0)
			{
				Pixmap px = new Pixmap(evt.data, 0, evt.data.length);
				GTexture gArcher = new GTexture(px, Pixmap.Format.RGBA8888, false);
				CharacterHall.avatars.put(evt.id, gArcher);
				
				gArcher.use();
				game.target.update(gArcher, evt.id);
				game.infoBar.update(gArcher, evt.id);
				if(RecipientGrid.instance != null)
					RecipientGrid.instance.update(gArcher, evt.id);
			}
		}
	};
	
	public final Processor stopProc = new Processor() {
		
		@Override
		public void process(SocialEvent evt) {
			
			// Clears the message shown on the info bar.
			game.infoBar.cleanMsg();
		}
	};
	
	public final Processor voiceProc = new Processor() {
		
		@Override
		public void process(SocialEvent evt) {
			// Voice data is dropped when VoIP is not available.
			if(VoIP.instance.available)
				VoIP.instance.new Player(evt.data).start();
		}
	};
	
	public final Processor msgProc = new Processor() {
		
		final StringBuilder sb = new StringBuilder();

		@Override
		public void process(SocialEvent evt) {
			// One builder is reused across events and emptied first. An "online" text shows the
			// sender and plays a sound; a recipient of "<>" shows only the sender; otherwise, for
			// sender A and recipient B, it shows "A to B".
			sb.delete(0, sb.length());
			if("online".equals(evt.text))
			{
				sb.append(evt.from);
				CharacterHall.soundHandler.online.play();
			}
			else if(evt.to.equals("<>"))
				sb.append(evt.from);
			else
				sb.append(evt.from).append(" to ").append(evt.to);
			game.infoBar.message(evt.from, sb.toString(), evt.text);
		}
	};
	
	public final Processor clearProc = new Processor() {
		
		@Override
		public void process(SocialEvent evt) {
			// Frees every stored avatar texture before emptying the map, so no texture is left
			// without an entry.
			for(GTexture g : CharacterHall.avatars.values())
			{
				if(g != null)
					g.free();
			}
			CharacterHall.avatars.clear();
		}
	};
	
	public final Processor removeProc = new Processor() {
		
		@Override
		public void process(SocialEvent evt) {
			// Removes one avatar by event id and frees its texture if one was stored.
			GTexture g = CharacterHall.avatars.remove(evt.id);
			if(g != null)
				g.free();
		}
	};
	
	
}
