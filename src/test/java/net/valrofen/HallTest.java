package net.valrofen;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;

import net.ce.I18N;
import net.valrofen.util.ClientActor;

import org.junit.Test;

/** A new account: the hall loads the game's assets, then the character creator sends the character and joins map 11. */
public class HallTest {

	@Test
	public void hallLoadsThenTheCreatorEntersMap11() throws Exception {
		Harness.start();
		Harness.login("hallie", "secret", true);
		Harness.await(() -> Client.instance.spot() instanceof CharacterHall);
		CharacterHall hall = (CharacterHall) Client.instance.spot();
		// one loading step a frame, each shown as the progress of the loading screen
		List<Float> seen = new ArrayList<Float>();
		long end = System.currentTimeMillis() + 20000;
		while (hall.loadingStep != CharacterHall.COMPLETE && System.currentTimeMillis() < end) {
			float p = hall.loadingStep / CharacterHall.COMPLETE;
			if (p > 0 && p < 1 && (seen.isEmpty() || seen.get(seen.size() - 1) != p))
				seen.add(p);
			Thread.sleep(2);
		}
		assertTrue(seen.toString(), seen.size() > 10);
		for (int i = 1; i < seen.size(); i++)
			assertTrue(seen.get(i) > seen.get(i - 1));
		// the last step runs the server's hot class 2, which sets the skill helper
		Harness.await(() -> Client.instance.skillHelper != null);

		// class right and left, once the hall's first frame has laid its buttons out
		Harness.await(() -> hall.nextClazz != null && hall.nextClazz.x > 0);
		Harness.click(hall.nextClazz);
		Harness.await(() -> Client.instance.character.model == 1 && Harness.text("Mage") != null);
		Harness.click(hall.prevClazz);
		Harness.await(() -> Client.instance.character.model == 0 && Harness.text("Warrior") != null);
		// skin, then the three stats: moving one spreads the change over the others
		List<Slider> sliders = sliders();
		assertEquals(4, sliders.size());
		slide(sliders.get(0), 0.99f);
		Harness.await(() -> Client.instance.character.skin == 1);
		slide(sliders.get(1), 0.8f);
		Harness.await(() -> sliders.get(1).getValue() == 16);
		assertEquals(7, sliders.get(2).getValue(), 0);
		assertEquals(7, sliders.get(3).getValue(), 0);
		// the dice: a skin, and stats of the same sum
		Harness.click(hall.random);
		Harness.await(() -> sliders.get(1).getValue() <= 12);
		assertEquals(30, sliders.get(1).getValue() + sliders.get(2).getValue() + sliders.get(3).getValue(), 0);

		// Enter sends the character and joins map 11
		Harness.click(hall.go);
		Harness.await(() -> Client.instance.spot() instanceof GameSpot && ((GameSpot) Client.instance.spot()).initCompleted);
		assertEquals(11, Client.instance.currentGame.info.i18nMap);
		assertEquals(sliders.get(1).getValue() + 40, Client.instance.character.speed, 0);
		assertEquals(sliders.get(2).getValue(), Client.instance.character.health, 0);
		assertEquals(sliders.get(3).getValue(), Client.instance.character.mental, 0);
		Harness.stop();
	}

	@Test
	public void aNewCharacterRespawnsOnItsFirstMap() throws Exception {
		Harness.start(Harness.updatedHome());
		Harness.login("shorey", "secret", true);
		Harness.await(() -> Client.instance.spot() instanceof CharacterHall && Client.instance.skillHelper != null);
		CharacterHall hall = (CharacterHall) Client.instance.spot();
		List<Slider> sliders = sliders();
		slide(sliders.get(2), 0.01f); // no defense: 55 health
		Harness.await(() -> sliders.get(2).getValue() == 0);
		Harness.click(hall.go);
		Harness.await(() -> Client.instance.spot() instanceof GameSpot && ((GameSpot) Client.instance.spot()).initCompleted);
		GameSpot game = (GameSpot) Client.instance.spot();

		// the new character, on map 11, fights the mob there until it dies
		ClientActor p = Client.instance.getPlayerInfo();
		Harness.await(() -> p.shieldTime > 0);
		Harness.await(() -> !p.stamp.shield, 10000);
		InGameTest.strikeUntilDead(game, p);
		// it respawns where a new character starts: spawn point 1 of map 2
		Harness.await(() -> I18N.getGUILabel("gui.button.respawn").contentEquals(game.deathDlg.choice1.getText()), 8000);
		Harness.click(game.deathDlg.choice1);
		Harness.await(() -> Client.instance.spot() != game && Client.instance.spot() instanceof GameSpot
				&& ((GameSpot) Client.instance.spot()).initCompleted);
		assertEquals(2, Client.instance.currentGame.info.i18nMap);
		Harness.await(() -> Math.hypot(Client.instance.getPlayerInfo().anim.x - 30, Client.instance.getPlayerInfo().anim.z - 20) < 0.1);
		Harness.stop();
	}

	/** The skin slider, then the three stats: speed, defense, attack. */
	static List<Slider> sliders() {
		List<Slider> sliders = new ArrayList<Slider>();
		for (Actor a : Harness.actors(Harness.stage().getRoot()))
			if (a instanceof Slider)
				sliders.add((Slider) a);
		return sliders;
	}

	/** Touches a slider at this fraction of its width. */
	static void slide(Slider s, float at) throws Exception {
		float x = s.width * at, y = s.height / 2;
		for (Actor a = s; a.parent != null; a = a.parent) {
			x += a.x;
			y += a.y;
		}
		Harness.touch(s.getStage(), x, y);
	}
}
