/*
 * Picks a speed and level through the options screen, then starts a game and checks the piece
 * timing, the team colours and that reopening the screen shows the same choices. The finally block
 * puts back default and freedom, since both are static state that the other tests share.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.graphics.Color;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * Clicking each radio button fires onCheckedChanged, which stores the choice at once; back
	 * then finishes the screen.
	 */
	private static OptionsActivity choose(int speed, int level) {
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		options.findViewById(speed).performClick();
		options.findViewById(level).performClick();
		options.findViewById(R.id.back_button).performClick();
		assertTrue(options.isFinishing());
		return options;
	}

	@Test
	public void theChosenSpeedAndLevelReachTheNextGame() {
		choose(R.id.speed_onfire, R.id.radio_boxy);
		try {
			Play p = new Play(R.id.new_game_button);
			// On fire, a full step is 100 ms, so player one's first piece comes after 100 ms.
			p.renderer.update(100);
			assertFalse(p.falling(1).isEmpty());
			// Boxy's colours, team -1 then team 1
			assertTrue(p.frame().contains(Color.rgb(199, 121, 102)));
			assertTrue(p.frame().contains(Color.rgb(227, 205, 164)));
			assertFalse(p.frame().contains(Color.rgb(138, 191, 156)));

			// A fresh screen reads the stored speed and level back into its checked buttons.
			OptionsActivity again = Robolectric.buildActivity(OptionsActivity.class).setup().get();
			assertEquals(R.id.speed_onfire, ((RadioGroup) again.findViewById(R.id.gamespeed)).getCheckedRadioButtonId());
			assertEquals(R.id.radio_boxy, ((RadioGroup) again.findViewById(R.id.levels)).getCheckedRadioButtonId());
		} finally {
			choose(R.id.speed_default, R.id.radio_freedom);
		}
		// Back at the default speed, 299 ms is one short of the 300 ms full step, so player one
		// has no piece yet.
		Play p = new Play(R.id.new_game_button);
		p.renderer.update(299);
		assertTrue(p.falling(1).isEmpty());
	}
}
