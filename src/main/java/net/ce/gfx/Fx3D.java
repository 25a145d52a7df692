/*
 * Parses a slash-separated effect script into per-step motion states and shader faders, loads a
 * shared texture and animation template for it, and creates FXPlayer instances that play those
 * steps between a source and a target object. Each player steps through the state rows: setupAnim
 * picks a runner for the row, and play moves the animation with that runner each frame. It renders
 * the animation as a mesh with the row's fader, or as a camera-facing decal, while the animation's
 * end callback advances the rows until they run out. Textures and templates are cached statically
 * by file name, and pooled players go back to their pool through released().
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Pool;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import net.ce.Location;
import net.ce.tool.FSQLoader;
import net.britenix.CallBack;

/**
 * Fx 3D.
 * <p>
 * Loads an effect description (.fx) with its texture and animation, and plays it
 * between two objects through {@link FXPlayer} instances.
 */

public class Fx3D {
  public static Bloom bloom;

  /**
   * Static, so every constructor run that meets a # line overwrites it for all effects; it holds
   * the sound name from the most recently loaded file.
   */
  public static String sndName;
  public static BloomHandler bloomHandler;

  /**
   * Each fader writes u_alpha from the animation's run percent; the constructor picks one per
   * state row from that row's third field (9, 8, 7, otherwise this one).
   */
  public static final Fading NO_FADING       = new Fading() {
    @Override
    public void setup(ShaderProgram current, Anim3D anim) {
      current.setUniformf("u_alpha", 0f);
    }
  };

  public static final Fading FADOUT       = new Fading() {
    @Override
    public void setup(ShaderProgram current, Anim3D anim) {
      current.setUniformf("u_alpha", anim.getAnimRunPercent());
    }
  };
  public static final Fading SMOOTH_FADOUT = new Fading() {
    @Override
    public void setup(ShaderProgram current, Anim3D anim) {
      float f = anim.getAnimRunPercent();
      // Stays 0 during the first half, then runs from -0.25 to 0.25; at a run percent of 0.9 the
      // uniform gets 0.15.
      if (f > .5f) f -= .75f;
      else f = 0;
      current.setUniformf("u_alpha", f);
    }
  };
  public static final Fading HARD_FADOUT = new Fading() {
    @Override
    public void setup(ShaderProgram current, Anim3D anim) {
      float f = anim.getAnimRunPercent();
      // Zero in the first half, then a quarter of the run percent (0.125 to 0.25), written to both
      // u_alpha and u_time.
      if (f < .5f) f = 0;
      else f /= 4f;
      current.setUniformf("u_alpha", f);
      current.setUniformf("u_time", f);
    }
  };

  /**
   * Keyed by the .fx file name without extension, so effects in different folders with the same
   * name share one entry.
   */
  public static final HashMap<String, Texture> textureCache = new HashMap<String, Texture>();
  public static final HashMap<String, Anim3D>  animCache = new HashMap<String, Anim3D>();

  /**
   * Disposes every cached texture and template; Fx3D.dispose skips templates found here, so this
   * is where they are released.
   */
  public static void disposeCache() {
    for (Texture t : textureCache.values()) t.dispose();
    textureCache.clear();
    for (Anim3D a : animCache.values()) a.dispose();
    animCache.clear();
  }

  /**
   * FXPlayer is an inner class and needs an enclosing Fx3D; the static factories below use this
   * instance, whose states, faders and template stay null, so their players rely only on their own
   * play overrides.
   */
  public static final Fx3D fakeSingleton = new Fx3D();
  /**
   * Loader selectors for the constructor: ANIM reads .anim plus .obj, SANIM reads .sanim plus
   * .obj, and any other value reads an .fsq file.
   */
  public static final byte ANIM = 0;
  public static final byte SANIM = 1;
  public static final byte BANIM = 2;
  /**
   * Returns a player that never ends: play always returns false, feeds accumulated frame time to
   * u_t and forces the actor's alpha to 2 before a multi-pass render when the actor is in view.
   */
  public static FXPlayer createBorderPlayer(final Anim3D actor) {
    FXPlayer anim = fakeSingleton.new FXPlayer() {
      @Override
      public boolean play(G3DScene.ShaderCtxt ctxt) {
        elapsed += Gdx.graphics.getDeltaTime();
        ctxt.current.setUniformf("u_t", elapsed);
        actor.alpha = 2;
        if (actor.isInView) {
          actor.renderMultiPass(ctxt);
        }
        return false;
      }
    };
    anim.anim = actor;
    return anim;
  }

  /**
   * Origin coordinates are copied at creation, so later movement of origin does not move the
   * effect's centre. Each frame rebinds the ice texture to unit 1 before every walkable render,
   * matching the u_ice sampler set to 1, and zeroes each walkable's alpha; play always returns
   * false, so the caller decides when to stop it.
   */
  public static FXPlayer createBlessingPlayer(final List<Obj3D> walkables, final Anim3D origin, final Texture ice) {
    final float ox = origin.x, oy = origin.y, oz = origin.z;
    FXPlayer anim = fakeSingleton.new FXPlayer() {
      List<Obj3D> walks = walkables;
      @Override
      public boolean play(G3DScene.ShaderCtxt ctxt) {
        elapsed += Gdx.graphics.getDeltaTime();
        ctxt.current.setUniformf("u_origin", ox, oy, oz);
        ctxt.current.setUniformi("u_ice", 1);
        ctxt.current.setUniformf("u_time", elapsed);
        for (int i=0;i<walks.size();i++) {
          Obj3D o = walks.get(i);
          ice.bind(1);
          o.alpha = 0;
          o.render(ctxt);
        }
        return false;
      }
    };
    anim.anim = origin;
    return anim;
  }

  /**
   * Same behaviour as the blessing player: a fixed origin, the ice texture on unit 1 and an
   * endless play over the walkables.
   */
  public static FXPlayer createIceFieldPlayer(final List<Obj3D> walkables, final Anim3D origin, final Texture ice) {
    final float ox = origin.x, oy = origin.y, oz = origin.z;
    FXPlayer anim = fakeSingleton.new FXPlayer() {
      List<Obj3D> walks = walkables;
      @Override
      public boolean play(G3DScene.ShaderCtxt ctxt) {
        elapsed += Gdx.graphics.getDeltaTime();
        ctxt.current.setUniformf("u_origin", ox, oy, oz);
        ctxt.current.setUniformi("u_ice", 1);
        ctxt.current.setUniformf("u_time", elapsed);
        for (int i=0;i<walks.size();i++) {
          Obj3D o = walks.get(i);
          ice.bind(1);
          o.alpha = 0;
          o.render(ctxt);
        }
        return false;
      }
    };
    anim.anim = origin;
    return anim;
  }

  /**
   * FAKE means the effect is drawn as the animated mesh; a # line with an @ part replaces it with
   * a face decal drawn near the animation's position.
   */
  public GDecal decal = GDecal.FAKE;

  public interface Fading {

    void setup(ShaderProgram current, Anim3D anim);
  }

  /**
   * Set from the digit after a leading $ in the file and only stored here.
   */
  public byte shaderPlayType = ANIM;

  /**
   * A sentinel made with true creates and links a fresh player after itself, so a list starting
   * with it has neighbours for detach to rewire.
   */
  public class FXPlayerSentinel extends FXPlayer {
    public FXPlayerSentinel(boolean firstSentinel) {
      super();
      if (firstSentinel) {
        next = new FXPlayer();
        next.previous = this;
      }
    }
  }
  /**
   * One row per non-# line, six columns: 0 and 1 are the x and z motion ratios or runner codes, 2
   * is alpha, 3 is deformation, 4 is speed and 5 is the fader and glow code.
   */
  public float[][] states;
  public Fading[] faders;
   public boolean front = false;
  
  /**
   * Each pooled player gets its own lightweight copy of the template with shadows off, so
   * animTemplate must be set before the first obtain.
   */
  public final Pool<FXPlayer> fxs = new Pool<FXPlayer>(0) {
    @Override
    protected FXPlayer newObject() {
      FXPlayer f =new FXPlayer();
      f.anim = animTemplate.getNewLightWeightInstance(Anim3D.SHADOW_OFF);
      return f;
    }

  };
  /**
   * Returns null when either end is missing. Otherwise it resets the pooled player and faces it
   * toward the target: -45 when front, or the source's own rotation when both ends are the same
   * object. It then places the player at the source, starts state 0 and sets RELEASER so
   * released() hands the player back to this pool.
   */
  public FXPlayer createPlayerFromPool(final Obj3D from, final Obj3D to) {
    if(from==null||to==null)
      return null;
    FXPlayer f=null;
    f=fxs.obtain();
    f.elapsed = 0f;
    f.from = from;
    f.to = to;
    if (front) {
      f.anim.rotation = -45f;
    } else {
      if(from==to)
        f.anim.rotation = from.rotation;
      else f.anim.rotation = from.getRotationTo(to.x, to.z);
    }
    f.anim.x = from.x;
    f.anim.y = from.y;
    f.anim.z = from.z;
    f.anim.setLooping(false);
    f.ended = false;
    f.setupAnim((short) 0);
    f.terminator=f.RELEASER;

    return f;
  }

  /**
   * Same setup as createPlayerFromPool, but with a fresh player and animation instance on each
   * call; the terminator stays DO_NOTHING, so released() does nothing.
   */
  public FXPlayer createPlayer(final Obj3D from, final Obj3D to) {
    FXPlayer a;
    if(from==null||to==null)
      return null;
    a = new FXPlayer();
    a.from = from;
    a.to = to;
    a.anim = animTemplate.getNewLightWeightInstance(Anim3D.SHADOW_OFF);
    if (front) {
      a.anim.rotation = -45f;
    } else {
      if(from==to)
        a.anim.rotation = from.rotation;
      else  a.anim.rotation = from.getRotationTo(to.x, to.z);
    }
    a.anim.x = from.x;
    a.anim.y = from.y;
    a.anim.z = from.z;
    a.anim.setLooping(false);
    a.ended = false;
    a.setupAnim((short) 0);
    return a;
  }

  public class FXPlayer {

    public Obj3D from, to;
    public Anim3D anim;
    /**
     * Per-row copies of state columns; dzr is always 1, so the vertical leg always covers the full
     * height difference between the two ends.
     */
    public float dxr, dyr, deformed, dzr;
    public short currAnim=0;

    /**
     * Seconds that elapsed must exceed before anything runs or renders.
     */
    public float delay;
    public float elapsed=0;
    public FXRunner runner;
    public final MovingRunner movingRunner= new MovingRunner();
    public final FXRunner staticRunner = new StaticRunner();
    public final FXRunner stickyRunner = new StickyRunner();
    public final FXRunner targetRunner = new TargetRunner();
    public final Location           firstLoc         = new Location();
    public final Location           stickLoc         = new Location();
    public Anim3D                   stick;
    public boolean                  first;
    public G3DScene.GameCam         cam;
    public CallBack                 callback;
    public CallBack                 onNextPlay;
    public boolean                  debug;

    public CallBack terminator= CallBack.DO_NOTHING;
    
    /**
     * Runs when an animation segment ends: a moving player replays the same segment until
     * MovingRunner reaches its goal and advances the row itself, while any other runner moves to
     * the next row at once.
     */
    public CallBack fxCallback=new CallBack() {
      @Override
      public boolean doWhenEnded() {
        if (runner == movingRunner) anim.scheduledRun(currAnim, fxCallback);
        else setupAnim((short) (currAnim + 1));
        return true;
      }
    };


    /**
     * Returns true once the effect is done. Until delay has passed nothing is drawn; after that,
     * onNextPlay fires once, the runner moves anim and the anim is drawn. Once ended, the next
     * call resets the timers instead, so callback fires only in the frame where ended turned true.
     */
    public boolean play(G3DScene.ShaderCtxt ctxt) {
      if (!ended) {
        elapsed += Gdx.graphics.getDeltaTime();

        if (elapsed > delay) {
          if (onNextPlay != null) {
            onNextPlay.doWhenEnded();
            onNextPlay = null;

          }
          runner.run();
          if (decal == GDecal.FAKE) {
            // Off-screen animations are not advanced or drawn; their delta is set to elapsed
            // instead.
            if (anim.isInView) {
              anim.animateAndTransform();
              faders[currAnim].setup(ctxt.current, anim);
              anim.render(ctxt);

            } else anim.delta = elapsed;

          } else {
            float dx = anim.x - cam.position.x;
            float dy = anim.z - cam.position.z;
            float dz = cam.position.y - anim.y;

            float d, x1, y1, z1;
            // Cube root of the squared distance, which is the distance to the power 2/3, so the
            // pull toward the camera grows more slowly than the distance: with dx 8 and the others
            // 0, d is 4 and x1 is 4.
            d = (float) Math.cbrt(dx * dx + dy * dy + dz * dz);

            x1 = 2f * dx / d;
            y1 = 2f * dy / d;
            z1 = 3f * dz / d;
            // Moves the decal from the animation toward the camera by x1 and y1 on the ground
            // plane and raises it by z1 plus 2.
            decal.setPosition(anim.x - x1, anim.y + z1 + 2f, anim.z - y1);
            decal.computeAngle(anim, cam);
            decal.lookAt(cam);
            decal.render(ctxt.current, elapsed);
          }
          if (ended&&callback!=null) {
            callback.doWhenEnded();
          }
        }
      } else {
        elapsed = 0f;
        delay = 0;
      }
      return ended;
    }

    public boolean ended= true;

    public class MovingRunner implements FXRunner {
      float moveTime, time, dX, dY, dZ;

      @Override
      public void run() {
        time+= Gdx.graphics.getDeltaTime();
        
        // Progress is time over moveTime: with dX 10 from x 0, a percent of 0.3 puts anim.x at 3.
        float percent=time/moveTime;
        // Offsets are recomputed each frame from the current from and to positions, so a moving
        // target is tracked, while moveTime keeps the value set in setupAnim.
        movingRunner.dX= dxr*(to.x-from.x);
        movingRunner.dY= dyr*(to.z-from.z);
        movingRunner.dZ= dzr*(to.y-from.y);
        // stop the fx once the target is too far away on the ground plane
        if(Math.sqrt(movingRunner.dY*movingRunner.dY+movingRunner.dX*movingRunner.dX)>55){
          // Only the x and z offsets count here; ending at this point leaves the remaining rows
          // unplayed.
          ended=true;
        } else if (percent>=1) {
          anim.x=from.x+dX;
          anim.z=from.z+dY;
          anim.y=from.y+dZ;
          time=0;
          setupAnim((short) (currAnim+1));
        } else {
          anim.x=from.x+dX*percent;
          anim.z=from.z+dY*percent;
          anim.y=from.y+dZ*percent;
        }
      }
    }

    public class StaticRunner implements FXRunner {

      @Override
      public void run() {

      }
    }

    public class StickyRunner implements FXRunner {
      @Override
      public void run() {
        // On the first run it records both the effect's and the stuck object's positions; after
        // that, the effect moves by the same x and z displacement as stick. With firstLoc.x 5 and
        // stickLoc.x 2, stick moving to 3 gives anim.x 6.
        if (first) {
          first=false;
          firstLoc.x = anim.x;
          firstLoc.z = anim.z;
          
          stickLoc.x = stick.x;
          stickLoc.z = stick.z;
        }
        anim.x = firstLoc.x - (stickLoc.x - stick.x);
        anim.z = firstLoc.z - (stickLoc.z - stick.z);
      }
    }

    public class TargetRunner implements FXRunner {
      @Override
      public void run() {
        // Puts anim back on the target every frame, so it follows a moving target.
        anim.x = to.x;
        anim.y = to.y;
        anim.z = to.z;
      }
    }

    /**
     * Loads row animIdx and picks the runner from its first two columns. A -2 in column 0 snaps to
     * the target and stays there, 0 and 0 stays in place, -1 and -1 follows the target, and
     * anything else moves toward an offset scaled by the ratios. Past the last row it marks the
     * player ended and returns false; the animation segment played has the same index as the row.
     */
    public boolean setupAnim(short animIdx) {
      if (animIdx < states.length) {
        currAnim = animIdx;
        dxr = states[currAnim][0];
        dyr = states[currAnim][1];
        anim.alpha = states[currAnim][2];
        dzr = 1;
        deformed = states[currAnim][3];
        float speed = states[currAnim][4];
        glow = (states[currAnim][5]==1);
        if (states[currAnim][0] == -2) {
          runner = staticRunner;
          anim.x = to.x;
          anim.z = to.z;
          anim.y = to.y;
        } else if (states[currAnim][0] == 0 && states[currAnim][1] == 0) {
          runner = staticRunner;
        } else if (states[currAnim][0] == -1 && states[currAnim][1] == -1) {
          anim.x = to.x;
          anim.z = to.z;
          anim.y = to.y;
          runner = targetRunner;
        } else {
          runner = movingRunner;
          movingRunner.dX= dxr*(to.x-from.x);
          movingRunner.dY=dyr*(to.z-from.z);
          movingRunner.dZ=dzr*(to.y-from.y);
          float dist = (float) Math.sqrt(movingRunner.dX *movingRunner.dX + movingRunner.dY *movingRunner.dY + movingRunner.dZ *movingRunner.dZ);
          // Travel time in seconds from the scaled offset and the row speed: offsets 3, 4 and 0 at
          // speed 10 give 0.5.
          movingRunner.moveTime = dist / speed;

          movingRunner.time = 0;

        }
        anim.scheduledRun(currAnim, fxCallback);
      } else {
        ended = true;
        return false;
      }
      return true;
    }

    public void linkCam(G3DScene.GameCam   cam) {
      this.cam=cam;
    }

    /**
     * Needs both neighbours to be non-null, as a sentinel-started list provides.
     */
    public void detach() {
      previous.next=next;
      next.previous=previous;
    }
    
    public FXPlayer  next;

    /**
     * Chainable; the delay is measured against elapsed, which counts from the player's start.
     */
    public FXPlayer setDelay(float i) {
      this.delay = i;
      return this;
    }

    public FXPlayer  previous;

   /**
    * Adds to the rotation already set by the create methods rather than replacing it.
    */
   public FXPlayer setRot(float r) {
      this.anim.rotation += r;
      return this;
    }

    public boolean glow;

    /**
     * setupAnim assigns a runner for every row, so the sticky runner lasts only until the next row
     * starts; call this after creation.
     */
    public void setSticky(Anim3D anim3D) {
      first=true;
      this.stick = anim3D;
      runner = stickyRunner;
    }
    
    /**
     * Returns this player to the enclosing Fx3D's pool; createPlayerFromPool installs it as the
     * terminator.
     */
    public final CallBack RELEASER = new CallBack() {
      @Override
      public boolean doWhenEnded() {
        fxs.free(FXPlayer.this);
        return false;
      }
    };
    
    public void released() {
      terminator.doWhenEnded();
    }
  }

  public interface FXRunner {
    void run();
  }

  public interface BloomHandler {
    void render();
    void startCapture();
  }

  public Anim3D animTemplate;

  /**
   * Reads the .fx text: an optional $N prefix, then one line per state, with # lines giving the
   * sound name and an optional decal. Builds states and faders from it and fetches or loads the
   * shared texture and animation template; when the file does not exist, every field stays unset.
   */
  public Fx3D(FileHandle fxFile, byte type) throws IOException {
    if (fxFile.exists()) {
      String s = fxFile.readString();
      if (s.startsWith("$")) {
        // Takes the single digit after $ and drops the first three characters, so the prefix is $,
        // one digit and one separator; a file starting with $2 and a newline gives 2.
        shaderPlayType = Byte.parseByte(s.substring(1, 2));
        s = s.substring(3, s.length());
      }
      String[] elems = s.split("\n");
      // Only a trailing # line is left out of the row count; three state lines followed by a sound
      // line give three rows.
      if (elems[elems.length - 1].startsWith("#")) {
        states = new float[elems.length - 1][];
      } else {
        states = new float[elems.length][];
      }
      faders = new Fading[states.length];
      int statesNb = 0;
      String id = fxFile.nameWithoutExtension();
      Texture t = textureCache.get(id);
      if (t == null) {
        // The texture lives beside the .fx file as name.fx.png and is cached under the bare name.
        t = new Texture(Gdx.files.getFileHandle(fxFile.pathWithoutExtension() + ".fx.png", fxFile.type()));
        textureCache.put(id,t);
      }

      for (int i = 0; i < elems.length; i++) {
        if (elems[i].startsWith("#")) {
          // sound name, optionally followed by a decal definition: #snd@WxH-axis
          int didx=elems[i].indexOf("@");
          if(didx==-1) sndName=elems[i].substring(1, elems[i].length());
          else {
            sndName=elems[i].substring(1, didx);
            // Width is read between @ and the first x, height between that x and the first -, and
            // the flags from the letters r, p and y after the -.
            int ix=elems[i].indexOf("x");
            int ax=elems[i].indexOf("-");
            String axis = elems[i].substring(ax, elems[i].length());
            decal = new GFaceDecal(
                Float.parseFloat(elems[i].substring(didx+1, ix)), Float.parseFloat(elems[i].substring(ix+1, ax)),
                t,  axis.contains("r"),  axis.contains("p"),  axis.contains("y")
                                   );
          }
        } else {
          // Fields are slash separated: x ratio, z ratio, fader code, alpha, deformation and
          // speed; 0.5/0.5/9/1/0/20 gives half-way motion with FADOUT, alpha 1 and speed 20.
          String[] line = elems[i].split("/");
          states[statesNb] = new float[6];
          states[statesNb][0] = Float.parseFloat(line[0]);
          states[statesNb][1] = Float.parseFloat(line[1]);
          
          // Column 5 holds the fader code; a value of 1 also turns on glow in setupAnim.
          states[statesNb][5] = Float.parseFloat(line[2]);
          if (states[statesNb][5]==9) faders[statesNb]=FADOUT;
          else if (states[statesNb][5]==8) faders[statesNb]=SMOOTH_FADOUT;
          else if (states[statesNb][5]==7) faders[statesNb]=HARD_FADOUT;
          else faders[statesNb]=NO_FADING;
          
          states[statesNb][2] = Float.parseFloat(line[3]);
          states[statesNb][3] = Float.parseFloat(line[4]);
          states[statesNb++][4] = Float.parseFloat(line[5]);
        }
      }
      // The template is loaded once per name and shared through animCache; a later Fx3D with the
      // same name reuses it even if it asks for another loader type.
      Anim3D a = animCache.get(id);
      if (a == null) {
        switch (type){
          case ANIM:
            a = AnimLoader.loadAnim(t, Gdx.files.getFileHandle(fxFile.pathWithoutExtension() + ".anim", fxFile.type()).read(), Gdx.files.getFileHandle(fxFile.pathWithoutExtension() + ".obj", fxFile.type()).read(), true, true);
            break;
          case SANIM:
            a = SAnim3D.loader.loadAnim(fxFile.name(), t, Gdx.files.getFileHandle(fxFile.pathWithoutExtension() + ".sanim", fxFile.type()).read(), Gdx.files.getFileHandle(fxFile.pathWithoutExtension() + ".obj", fxFile.type()).read(), true, true);
            break;
          default:
            a=FSQLoader.load(Gdx.files.getFileHandle(fxFile.pathWithoutExtension() + ".fsq", fxFile.type()).file().getAbsolutePath());
            break;
        }          
        animCache.put( id,a);
      }

      animTemplate = a;
    }
  }

  /**
   * true selects the .sanim loader and false the .anim one.
   */
  public Fx3D(FileHandle fxFile, boolean sSizeAnim) throws IOException {
    this(fxFile, sSizeAnim?SANIM:ANIM);
  }

  /**
   * Leaves every field unset; fakeSingleton is built this way.
   */
  public Fx3D() {
  }

  public static void init() {
    bloom = new Bloom(480, 320, false);
    GDecal.init();
  }

  public void dispose() {
    // Cached templates are shared and left to disposeCache.
    if (animTemplate != null && !animCache.containsValue(animTemplate)) {
      animTemplate.dispose();
    }
  }


}
