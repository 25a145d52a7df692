package net.valrofen;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;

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

		// class right and left
		Harness.click(hall.nextClazz);
		Harness.await(() -> Client.instance.character.model == 1 && Harness.text("Mage") != null);
		Harness.click(hall.prevClazz);
		Harness.await(() -> Client.instance.character.model == 0 && Harness.text("Warrior") != null);
		// skin, then the three stats: moving one spreads the change over the others
		List<Slider> sliders = new ArrayList<Slider>();
		for (Actor a : Harness.actors(Harness.stage().getRoot()))
			if (a instanceof Slider)
				sliders.add((Slider) a);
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
