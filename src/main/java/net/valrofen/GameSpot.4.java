package net.valrofen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import java.util.ArrayList;
import java.util.List;
import net.ce.CESoundHandler;
import net.ce.ClientMap;
import net.ce.I18N;
import net.ce.Location;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.valrofen.common.CSTE;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.util.ClientActor;
import net.valrofen.util.GameHelper;
import net.valrofen.util.Movement;

public class GameSpot extends S3DScene
{
	public static Texture ghost;
	Music music;
	Obj3D ground;
	public static Obj3D moveCross, selectedCircle;
	public ClientActor tar;
	public Target target;
	
	public static GameInputController ioCtrller;
	public final Control controls = new Control();
	
	private final static Location tmpLoc = new Location();
	
	public final InfoStamp stamps = new InfoStamp(true);
	public GAnnounce annouce;
	public Anim3D.AnimSentinel mobs = new Anim3D.AnimSentinel(true), loots = new Anim3D.AnimSentinel(true);
	public Anim3D.SelectableSentinel selectableActors = new Anim3D.SelectableSentinel(true);
	public Anim3D.ActionnableSentinel actionnableActors = new Anim3D.ActionnableSentinel(true);
	public Anim3D[] mobTemplates;
	public Fx3D.FXPlayerSentinel fxPlayers = new Fx3D().new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxBonePlayers = new Fx3D().new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxFirePlayers = new Fx3D().new FXPlayerSentinel(true);
	public Obj3D pendingActionnable;
	public long lastRendered;
	
	public BrowsableDialog deathDlg;
	MapDlg mapDlg;
	public boolean lookigShop = false;
	
	FileHandle s;
	public ClientMap gMap;
	public byte[] waterMaps;
	public ChatAndTime chatAnTime;
	public LoopingSnd loopingSnd = LoopingSnd.NONE;
	
	public byte numOfTarget;
	float d;
	StatFrame statFrame;

	public Anim3D getPlayer()
	{
		return getPlayer(Client.instance.playerId).anim;
	}
	
	class ZoneGraph 
	{
		ZoneGraph next;
		Obj3D objs = new Obj3D();
		Obj3D objAlphas = new Obj3D();
		Obj3D objWalkable = new Obj3D();
		Obj3D objAlphaWalkable = new Obj3D();
		Obj3D objAlphaDiscarded = new Obj3D();
		Obj3D objAlphaDiscardedNL = new Obj3D();
		
		public ZoneGraph()
		{
		}
	}

	private ZoneGraph renderObjs(Obj3D root, ZoneGraph zg) 
	{
		while (zg != null)
		{
			// Rendering starts after root, so root itself is not drawn. The same chain is drawn
			// once for each node of zg.
			for (Obj3D o = root.nextObj; o != null; o = o.nextObj)
			{
				o.render(shaders);
			}
			zg = zg.next;
		}
		
		return zg;
	}
	
	private void doSkyBox()
	{
	}

	public G3DScene.GameCam getCam() 
	{
		return cam;
	}
	
	byte currentZone = 1;
	public List<Obj3D> walkables = new ArrayList<>(100);
	public List<Obj3D> road = new ArrayList<>(100);
	
	public List<Obj3D> getWalkablesAround(Anim3D anim) 
	{
		getWalkablesForZone();
		
		List<Obj3D> ret = new ArrayList<>(20);
		
		for (int i = 0; i < walkables.size(); i++)
		{
			Obj3D o = walkables.get(i);

			// Walkable meshes within a 2D distance of 35 count as around the actor.
			if (o.getClient2DDistance(anim) < 35)
			{
				ret.add(o);
			}
		}
		return ret;
	}

	public List<Obj3D> getWalkablesForZone() 
	{
		// The lists fill only while walkables is empty, with the current zone first and then its
		// linked zones. road is filled in the same pass, which is why getRoadForZone calls this
		// method.
		if (walkables.size() == 0)
		{
			addAllWalkable4Zone((short) currentZone);
			
			{
				byte[] zones = gMap.getLinkedZone(currentZone);
				for (byte b : zones)
				{
					short zId = b;
					addAllWalkable4Zone(zId);
				}
			}
		}
		
		return walkables;
	}
	
	public List<Obj3D> getRoadForZone() 
	{
		getWalkablesForZone();
		return road;
	}

	private void addAllWalkable4Zone(short zId) 
	{
		short[] mz = gMap.meshZone[zId];
		for (short mId : mz)
		{
			// the last digit of the mesh's selectable value tells walkable (1, 2) from road (4)
			short w = (short) (gMap.meshes[mId].selectable % 10.0f);
			if (w == 1 || w == 2)
			{
				walkables.add(gMap.meshes[mId]);
			}
			else if (w == 4)
			{
				road.add(gMap.meshes[mId]);
			}
		}
	}
	
	@Override
	public void dispose()
	{
		// Each release step has its own try, so a failure in one step does not stop the ones after
		// it.
		try
		{
			if (loopingSnd != null)
			{
				loopingSnd.stop();
			}
		}
		catch (Exception e)
		{
		}
		
		// The controllers are static or long-lived, so their back-references to this scene are
		// cleared here.
		if (ioCtrller != null)
		{
			ioCtrller.game = null;
		}
		if (NetPlug.gameNetEvtCtrller != null)
		{
			NetPlug.gameNetEvtCtrller.game = null;
		}
		
		System.gc();

		if (gMap != null && gMap.meshes != null)
		{
			for (Obj3D obj : gMap.meshes)
			{
				// Meshes that share the cage texture only free their mesh, so the shared texture
				// stays usable afterwards.
				if (obj.texture != CharacterHall.cage.texture)
	            {
	                obj.dispose();
	            }
	            else
	            {
	                obj.disposeMesh();
	            }
			}
		}
		
		try
		{
			if (moveCross != null)
			{
				moveCross.dispose();
			}
			if (selectedCircle != null)
			{
				selectedCircle.dispose();
			}
			if (ghost != null)
			{
				ghost.dispose();
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			if (music != null)
			{
				music.dispose();
			}
		}
		catch (Exception e)
		{
		}
		
		
		try
		{
			if (ground != null)
			{
				ground.dispose();
			}
		}
		catch (Exception e)
		{
		}

		GameHelper.mobCache.clear();
		
		try 
		{
			// Only the first mobTypes.length - 11 templates are disposed. With 30 types, that is
			// templates 0 to 18. Any exception ends the loop silently.
			int limit = Client.instance.currentGame.mobTypes.length - 10 - 1;
			for (int i = 0; i < limit; i++) 
			{
				Anim3D mob = mobTemplates[i];
				mob.dispose();
			}
		} 
		catch (Exception e) 
		{
		}
		
		ui.dispose();
		super.dispose();
		
		CharacterHall.hotClasses[4].call();
		System.out.println("Correctly disposed");
	}

	public Obj3D getSelectableActors()
	{
		return selectableActors.nextSelectableObj;
	}
	
	public Movement move(float x, float y, ClientActor actor)
	{
		return move(x, y, actor, -1);
	}
	
	public Movement move(float x, float y, final ClientActor actor, float uTurnRot)
	{
		Movement mvt = actor.mvt;

		mvt.dist = actor.anim.rotateTo(x, y); 
		mvt.setPoints(actor.anim.x, actor.anim.z, x, y);
		mvt.startMove(actor.speed);
		mvt.uTurnRotation = uTurnRot;

		if (actor.shop.open)
		{
			if (BuyDialog.currentSeller == actor.id)
			{
				BuyDialog.currentSeller = -1;
			}
			if (actor.id == Client.instance.getPlayerInfo().id)
			{
				controls.unLockSales(actor.shop.getSales());
			}
			((GameSpot) Client.instance.spot()).removeFromActionables(actor.anim.getLinkObj());
			actor.anim.showExtension(0, true);
			if (actor.anim.getExtensions()[1] != null)
			{
				actor.anim.showExtension(1, true);
			}
			actor.shop.close();
		}

		// A nonzero waterMaps entry for the current map is the water height that the splashes are
		// placed at.
		final byte wet = waterMaps[Client.instance.currentGame.info.i18nMap];
		if (wet != 0)
		{
			// Each time a splash ends, this callback starts the next one, until the movement stops
			// or ends. Then it gives back its slot in actor.f.
			actor.cb = new CallBack()
			{
				@Override
				public boolean doWhenEnded() 
				{
					if (actor.mvt.state == Movement.MvtState.STOP || actor.mvt.state == Movement.MvtState.END)
					{
						actor.f--;
						return false;
					}
					Fx3D.FXPlayer p = CharacterHall.splashFX.createPlayerFromPool(actor.anim, actor.anim);
					if (p != null)
					{
						p.setDelay(0.4f);
						// lastRendered is a long, so these divisions are integer ones:
						// (lastRendered % 10 - 5) / 4 runs from -5/4 = -1 to 4/4 = 1, and
						// (lastRendered % 15 - 7) / 6 also gives -1, 0 or 1. The splash lands
						// within one unit of the actor and of the water level.
						p.anim.x += (lastRendered % 10 - 5) / 4;
						p.anim.y = wet + (lastRendered % 15 - 7) / 6;
						if (actor.anim.y > 2)
						{
							p.anim.z = -9;
						}
						p.setSticky(p.anim);
						p.anim.alpha = 1;
						addFxPlayer(fxBonePlayers, p, actor.cb);
					}
					return false;
				}
			}; 
			
			// actor.f counts the splash chains running for this actor. At most 4 are started, and
			// each one releases its slot when its movement stops.
			if (actor.f < 4)
			{
				actor.f++;
				actor.cb.doWhenEnded();
			}
		}
		
		return mvt;
	}
	
	public ClientActor getPlayer(short pId)
	{
		return Client.instance.currentGame.players[pId];
	}
	
	public ClientActor getMob(short id)
	{
		return Client.instance.currentGame.mobs[id];
	}
	
	public ClientActor getCurrentPlayer()
	{
		return Client.instance.currentGame.players[Client.instance.playerId];
	}

	@Override
	protected SGUI getUI()
	{
		return ui;
	}

	public void addStamp(InfoStamp stamp) 
	{
		// The stamp goes in right after the head sentinel, so stamps.next must never be null.
		stamp.next = stamps.next;
		stamp.previous = stamps;
		stamps.next.previous = stamp;
		stamps.next = stamp;
		ui.getRoot().addActorAt(0, stamp);
		// In this game type, the player and teammates get the player's own side colour and
		// everyone else gets the other one. For example, when inBlue, teammates are blue and
		// others red.
		if (Client.instance.currentGame.info.i18nType == 3)
		{
			if (chatAnTime.isTeamMate(stamp.info) 
					|| Client.instance.getPlayerInfo() == stamp.info)
			{
				if (Client.instance.inBlue)
				{
					stamp.info.playerColor = Color.BLUE;
				}
				else
				{
					stamp.info.playerColor = Color.RED;
				}
			}
			else
			{
				if (Client.instance.inBlue)
				{
					stamp.info.playerColor = Color.RED;
				}
				else
				{
					stamp.info.playerColor = Color.BLUE;
				}
			}
		}
	}
	
	public void removeStamp(InfoStamp stamp) 
	{
		stamp.previous.next = stamp.next;
		stamp.next.previous = stamp.previous;
		ui.removeActor(stamp);
	}

	public void removeAllStamps() 
	{
		InfoStamp s = stamps.next;
		// The tail sentinel is the node whose next is null, so it is never removed. removeStamp
		// leaves stamp.next in place, which lets the walk carry on from a node it has just
		// unlinked.
		while (s.next != null)
		{
			removeStamp(s);
			s = s.next;
		}	
	}
	
	public void add2SelectableActors(Anim3D mob) 
	{
		mob.nextSelectableObj = selectableActors.nextSelectableObj;
		mob.previousSelectableObj = selectableActors;
		selectableActors.nextSelectableObj.previousSelectableObj = mob;
		selectableActors.nextSelectableObj = mob;
	}
	
	public void add2Actionables(Obj3D obj) 
	{
		// Actionables are appended just before the tail sentinel, while the other lists here
		// insert right after their head.
		obj.nextActionable = actionnableActors.lastSentinel;
		obj.prevActionable = actionnableActors.lastSentinel.prevActionable;
		actionnableActors.lastSentinel.prevActionable.nextActionable = obj;
		actionnableActors.lastSentinel.prevActionable = obj;
	}
	
	/**
	 * obj must be linked into the list at the moment of the call. Its own links are left
	 * untouched.
	 */
	public void removeFromActionables(Obj3D obj) 
	{
		obj.nextActionable.prevActionable = obj.prevActionable;
		obj.prevActionable.nextActionable = obj.nextActionable;
	}
	
	public void removeFromSelectableActors(Anim3D mob) 
	{
		mob.off = 0;
		// off and both links are cleared so that a removed mob no longer points into the list.
		mob.nextSelectableObj.previousSelectableObj = mob.previousSelectableObj;
		mob.previousSelectableObj.nextSelectableObj = mob.nextSelectableObj;
		mob.nextSelectableObj = null;
		mob.previousSelectableObj = null;
	}

	public void death(short id)
	{
		if (id == Client.instance.playerId)
		{
			CESoundHandler.stopLastEmitted();
			Client.instance.getPlayerInfo().stop();
			deathDlg.show(true, ioCtrller);
		}
	}

	public void clearSelectablesAndMobs() 
	{
		// Both lists are emptied by joining the head straight to the tail sentinel. Nodes that
		// were in them keep their old links.
		selectableActors.nextSelectableObj = selectableActors.lastSentinel;
		selectableActors.lastSentinel.previousSelectableObj = selectableActors;
		mobs.nextAnim = mobs.lastSentinel;
		mobs.lastSentinel.previousAnim = mobs;
	}	
	
	public void add2Mobs(Anim3D mob)
	{
		add2AnimList(mobs, mob);
	}
	
	public void detachFromList(Anim3D currMob)
	{
		currMob.previousAnim.nextAnim = currMob.nextAnim;
		currMob.nextAnim.previousAnim = currMob.previousAnim;
	}

	public void add2AnimList(Anim3D listSentinel, Anim3D mob)
	{
		mob.nextAnim = listSentinel.nextAnim;
		mob.previousAnim = listSentinel;
		listSentinel.nextAnim.previousAnim = mob;
		listSentinel.nextAnim = mob;
	}
	
	public void add2Loots(Anim3D mob)
	{
		add2AnimList(loots, mob);
	}
	
	public void addFxPlayer(Fx3D.FXPlayer sentinel, Fx3D.FXPlayer player)
	{
		// The old first node must point back to the player before sentinel.next is overwritten, or
		// that link is lost.
		sentinel.next.previous = player;
		player.next = sentinel.next;
		player.previous = sentinel;
		sentinel.next = player;
	}

	public void addFxPlayer(Fx3D.FXPlayer sentinel, Fx3D.FXPlayer player, CallBack cb)
	{
		addFxPlayer(sentinel, player);
		player.callback = cb;
	}
	
	public void addFxPlayer(Fx3D.FXPlayer player)
	{
		fxPlayers.next.previous = player;
		player.next = fxPlayers.next;
		player.previous = fxPlayers;
		fxPlayers.next = player;
	}
	
	public void addFxPlayer(Fx3D.FXPlayer player, CallBack cb)
	{
		addFxPlayer(player);
		player.callback = cb;
	}
	
	/**
	 * runeId is used here as a direct index into fxs. The callback overloads pass runeId + 1
	 * instead.
	 */
	public Fx3D.FXPlayer addFxPlayer(byte runeId, Anim3D anim, Anim3D anim2)
	{
		Fx3D.FXPlayer player = CharacterHall.fxs[runeId].createPlayer(anim, anim2);
		player.linkCam(cam);
		addFxPlayer(player);
		return player;
	}
	
	public Fx3D.FXPlayer addFxPlayer(byte runeId, Anim3D anim, Anim3D anim2, CallBack cb)
	{
		// Effect and sound tables are indexed one past the rune id, so rune 0 uses fxs[1] and
		// fxSounds[1].
		byte skId = (byte) (runeId +1);
		CharacterHall.soundHandler.fxSounds[skId].playFromSource(anim2);
		Fx3D.FXPlayer player = addFxPlayer(skId, anim, anim2);
		player.callback = cb;
		return player;
	}

	public Fx3D.FXPlayer addFxPlayer(Fx3D.FXPlayerSentinel sentinel, byte runeId, Anim3D anim, Anim3D anim2, CallBack cb)
	{
		byte skId = (byte) (runeId +1);
		CharacterHall.soundHandler.fxSounds[skId].playFromSource(anim);
		Fx3D.FXPlayer player = CharacterHall.fxs[skId].createPlayer(anim, anim2);
		player.linkCam(cam);
		addFxPlayer(sentinel, player);
		player.callback = cb;
		return player;
	}
	
	public Fx3D.FXPlayer addFxPlayer(Fx3D.FXPlayerSentinel sentinel, byte runeId, Fx3D.FXPlayer player, Anim3D anim, Anim3D anim2, CallBack cb)
	{
		player.linkCam(cam);
		addFxPlayer(sentinel, player);
		player.callback = cb;
		return player;
	}
	
	public Fx3D.FXPlayer addFxPlayerQuiet(byte runeId, Anim3D anim, Anim3D anim2, CallBack cb)
	{
		byte skId = (byte) (runeId +1);
		Fx3D.FXPlayer player = addFxPlayer(skId, anim, anim2);
		player.callback = cb;
		return player;
	}
	
	public void setGhost(short pid) 
	{
		Client.instance.getPlayerInfo(pid).anim.texture = ghost;
		Client.instance.getPlayerInfo(pid).anim.alpha = 1;
	}

	public void warn(String txt, Texture t) 
	{
		annouce.x = Client.instance.getXZoomCenter();
		annouce.y = Client.instance.getYZoomCenter()+ Client.instance.getZoomHeight()/3f;
		annouce.warn(t, txt);
	}
	
	public void annouce(String txt) 
	{
		annouce.x = Client.instance.getXZoomCenter();
		annouce.y = Client.instance.getYZoomCenter()+ Client.instance.getZoomHeight()/3f;
		annouce.addAndReplace(txt);
	}
	
	public void stackAnnouce(String txt) 
	{
		annouce.x = Client.instance.getXZoomCenter();
		annouce.y = Client.instance.getYZoomCenter()+ Client.instance.getZoomHeight()/3f;
		annouce.add(txt, 1);
	}

	public void buildPlayerStamp(short playerId) 
	{
		ClientActor p = Client.instance.currentGame.players[playerId];
		InfoStamp stamp = new InfoStamp(p.user, p, ui);
		stamp.shield = true;
		p.shieldTime = -1;
		addStamp(stamp);
	}

	public void goToSpawn(short mid, short sid) 
	{
		// On map 11, this goes ahead only when mob 0's animIdx is 1. A spawn on the current map is
		// reached directly; other maps open the map dialog, except from map 2 with no current
		// challenge.
		if (Client.instance.currentGame.info.i18nMap != 11 
			|| Client.instance.getMobInfo((short) 0).anim.animIdx == 1)
		{
			if (Client.instance.currentGame.info.i18nMap == mid)
			{
				Client.instance.goToSpawnSpot(sid);
			}
			else if(Client.instance.currentGame.info.i18nMap != 2
					|| Client.instance.character.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap) != 0)
			{
				mapDlg.setMap((byte) mid);
				mapDlg.setSpawnSpot((byte) sid);
				mapDlg.show(true, ioCtrller);
			}
		}
	}

	public synchronized void attack() 
	{
		ClientActor player = Client.instance.getPlayerInfo();
		if (player.statue || player.action == ClientActor.ActorAction.DEAD || player.action == ClientActor.ActorAction.ATTACK)
		{
			return;
		}

		if (pendingActionnable != null)
		{
			ioCtrller.keyHistory.pressed = false;
			Client.instance.stop(player.anim.x, player.anim.z, player.anim.y);
			short mid = pendingActionnable.getActionnablePrimayTarget();
			short sid = pendingActionnable.getActionnableSecondaryTarget();
			// Actionable target ids: 0 opens the shop, 1 to 59 are spawn targets, and 60 or more
			// are sent as a game action.
			if (mid == 0)
			{
				if (!lookigShop)
				{
					Client.instance.lookShop(pendingActionnable.id);
				}
			}
			else if (mid < 60)
			{
				goToSpawn(mid, sid);
			}
			else
			{
				Client.instance.doGameAction((byte) mid);
			}
			return;
		}		
			
		final Anim3D playerAnim = player.anim;
		numOfTarget = 0;

		Obj3D anim;
		tmpLoc.x = playerAnim.x;
		tmpLoc.y = playerAnim.y;
		tmpLoc.z = playerAnim.z;

		final short model = (short) Client.instance.character.equipments[0].clazz;
		
		// The current target is kept only if it is not the player, not a teammate and within
		// attack range. Otherwise the nearest valid actor is picked.
		if (target.info != null && target.info != Client.instance.getPlayerInfo() 
				&& !chatAnTime.isTeamMate(target.info)
				&& target.info.anim.getClient2DDistance(Client.instance.getPlayerInfo().anim) < CSTE.ATTACK_DIST[model])
		{
			anim = target.info.anim;
		}
		else
		{
			anim = findNearest(playerAnim, CSTE.ATTACK_DIST[model]);
		}
		if (anim != null && !player.stamp.shield)
		{
			// Stamina is checked before the 0.2 is taken off, so an attack never drives it below
			// zero. The dash does the same with 0.25.
			if (statFrame.stamina < .2f)
			{
				annouce(I18N.getGUILabel("msg.OOS"));
				return;
			}
			
			byte type = GameHelper.convertObjType2ActorType(anim.type);
			
			statFrame.stamina -= .2f;
			
			short actorId = anim.id;
			playerAnim.rotateTo(anim.x, anim.z);
			ioCtrller.selectActor(actorId, anim.type);

			player.action = ClientActor.ActorAction.ATTACK;
			
			CharacterHall.soundHandler.attacks[Client.instance.character.model].play();

			tar = Client.instance.getActorInfo(type, anim.id);
			playerAnim.lockRun(6, attackCallBack);

			Client.instance.attack(playerAnim.x, playerAnim.z, playerAnim.y, playerAnim.rotation, tar.id, tar.type);
			if (model != 1)
			{
				if (target != null)
				{
					final Fx3D.FXPlayer fxp = CharacterHall.arrowFX.createPlayer(Client.instance.getPlayerInfo().anim, tar.anim);
					if (fxp != null)
					{
						addFxPlayer(fxFirePlayers, fxp);
					}
				}
			}
			else if (target != null && Client.instance.currentGame.info.i18nMap != 11)
			{
				final Fx3D.FXPlayer fxp = CharacterHall.bloodFX.createPlayer(Client.instance.getPlayerInfo().anim, tar.anim);
				if (fxp != null)
				{
					fxp.setDelay(.1f);
					addFxPlayer(fxPlayers, fxp);
				}
			}
		}
		else if (!ioCtrller.dash)
		{
			if (statFrame.stamina < .25f)
			{
				annouce(I18N.getGUILabel("msg.OOS"));
				return;
			}

			player.stop();
			
			Vector3 horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(15), 50);
			float dx = horiz.x - playerAnim.x, dy = horiz.z - playerAnim.z;
			// The dash starts only if the farthest reachable point is more than 5 units away.
			if (Math.sqrt(dx * dx + dy * dy) > 5)
			{
				// Speed is doubled only while moveToLocation starts the dash, and it is restored
				// at the end of this block. The lock callback below runs later.
				final float ospeed = player.speed;
				player.speed *= 2;
				statFrame.stamina -= .25f;
				if (player.model == 1)
				{
					CharacterHall.soundHandler.dashM.play();
				}
				else
				{
					CharacterHall.soundHandler.dashF.play();
				}
				ioCtrller.moveToLocation(horiz, false, true);
				playerAnim.lockRun(7, new CallBack() 
				{
					@Override
					public boolean doWhenEnded() 
					{
						// When the dash ends, the player either stops or keeps running toward a
						// point further out, depending on whether a move key is still held.
						player.stop();
						playerAnim.lock = false;
						ioCtrller.dash = false;
						if (ioCtrller.isNotMoveKeyPushed())
						{
							Client.instance.stop(playerAnim.x, playerAnim.z, playerAnim.y);
							player.action = ClientActor.ActorAction.IDLE;
							playerAnim.run(0, true);
						}
						else
						{
							Vector3 horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(100));
							ioCtrller.moveToLocation(horiz, false, false);
							player.action = ClientActor.ActorAction.MOVE;
							playerAnim.run(5, true);
						}
						return false;
					}
				});
				player.speed = ospeed;
			}
		}
	}

	private Obj3D findNearest(Anim3D playerAnim, float r) 
	{
		Obj3D nearest = null;
		Obj3D actor = getSelectableActors();
		float near = Float.MAX_VALUE;
		// The loop stops at the tail sentinel, whose next is null. Candidates must be within 4
		// units in height, alive and not teammates, and on equal distance the first one found
		// wins.
		while (actor.nextSelectableObj != null) 
		{
			float d = actor.getClient2DDistance(playerAnim);
			ClientActor a = Client.instance.getActorInfo(actor);
			if (d < r 
				&& Math.abs(actor.y - playerAnim.y) < 4 
				&& actor != playerAnim 
				&& !chatAnTime.isTeamMate(a)
				&& a.health > 0
				&& near > d)
			{
				near = d;
				nearest = actor;
			}
			actor = actor.nextSelectableObj;
		}
		return nearest;
	}

}
