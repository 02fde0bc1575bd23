/*
 * Checks the launcher's four button labels, and that each game button opens GameActivity with the
 * single-player flag set to match. It also checks that the options button opens OptionsActivity
 * and that quit finishes the launcher without starting anything.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherOffersTheGamesOptionsAndQuit() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("New Game", ((Button) main.findViewById(R.id.new_game_button)).getText().toString());
		assertEquals("Single Player", ((Button) main.findViewById(R.id.new_singlePlayerGame_button)).getText().toString());
		assertEquals("Options", ((Button) main.findViewById(R.id.options_button)).getText().toString());
		assertEquals("Quit", ((Button) main.findViewById(R.id.quit_game_button)).getText().toString());

		// Single player is clicked first and the two-player game second, so the shared Options
		// instance is seen with the flag both set and cleared.
		assertEquals(GameActivity.class.getName(), Play.startedBy(R.id.new_singlePlayerGame_button).getComponent().getClassName());
		assertTrue(Options.getInstance().getIsSinglePlayer());
		assertEquals(GameActivity.class.getName(), Play.startedBy(R.id.new_game_button).getComponent().getClassName());
		assertFalse(Options.getInstance().getIsSinglePlayer());
		assertEquals(OptionsActivity.class.getName(), Play.startedBy(R.id.options_button).getComponent().getClassName());

		// Quit finishes the launcher itself rather than opening a screen, so no started activity
		// is left to read.
		main.findViewById(R.id.quit_game_button).performClick();
		assertTrue(main.isFinishing());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
