/*
 * Effect emitter for weather. When built with a game, it replaces the game's looping sound with a
 * looping rain sound whose elapsed time starts at 8. run sets running and registers the emitter
 * with the game, terminate clears the flag, and each FX player it schedules is handed to the game.
 */
package net.valrofen;

import net.ce.CESoundHandler;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.Obj3D;

public class Weather extends FXEmitter {
    
    public boolean running = false;
    private GameSpot game;
    CESoundHandler.CESound s;
    
    public Weather(CESoundHandler.CESound sound, GameSpot game, Fx3D FX, Obj3D casterObj, byte playerId, float sec, float delta) {
        super(FX, casterObj, playerId, sec, delta);
        this.game = game;
        this.s = sound;
        game.loopingSnd = new LoopingSnd(CharacterHall.soundHandler.rain, 4f);
        game.loopingSnd.elapsed = 8f;
    }
    
    public Weather() {}
    
    @Override
    protected void schedulePlayer(Fx3D.FXPlayer fxp) {
        game.addFxPlayer(fxp);
    }
    
    public void run() {
        running = true;
        game.registerEmitter(this);
    }
    
    @Override
    public void terminate() {
        running = false;
        super.terminate();
    }
    
}
