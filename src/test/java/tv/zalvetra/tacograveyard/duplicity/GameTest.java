/*
 * Plays whole games through Play: controllers moving, turning and slamming their own pieces,
 * pausing, a side losing and the reset, drawing and the wall's flash, a triple column clear, and
 * the texture cache. Each test opens a game from the launcher, so the speed and level held in
 * static state apply; only the pause test clears manualUpdate.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.graphics.Color;
import android.graphics.Point;
import android.media.SoundPool;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tv.zalvetra.console.api.OuyaController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private static final int PLAYER_ONE = 11;
	private static final int PLAYER_TWO = 12;

	private static int minX(List<Point> cells) {
		int min = Integer.MAX_VALUE;
		for (Point p : cells) {
			min = Math.min(min, p.x);
		}
		return min;
	}

	private static List<Integer> ys(List<Point> cells) {
		List<Integer> ys = new ArrayList<Integer>();
		for (Point p : cells) {
			ys.add(p.y);
		}
		Collections.sort(ys);
		return ys;
	}

	/** A square or a single cell looks the same when turned. */
	private static boolean turnsInPlace(List<Point> cells) {
		// falling lists cells by x then y, so for a square such as (4,2),(4,3),(5,2),(5,3) the ys
		// span one row and the fourth cell's x is 4 + 1 = 5.
		return cells.size() == 1 || cells.size() == 4 && ys(cells).get(3) - ys(cells).get(0) == 1 && minX(cells) + 1 == cells.get(3).x;
	}

	@Test
	public void twoControllersMoveRotateAndSlamTheirOwnPieces() {
		Play p = new Play(R.id.new_game_button);
		p.renderer.update(600);
		assertEquals(1, minX(p.falling(1)));
		assertTrue(minX(p.falling(-1)) >= 32);

		// The first controller seen is player one, who falls toward higher x.
		p.key(KeyEvent.ACTION_DOWN, PLAYER_ONE, OuyaController.BUTTON_DPAD_RIGHT);
		// Held for 250 ms, right takes player one from column 1 to 3; held for 125 ms, left takes
		// player two one column lower.
		p.renderer.update(250);
		p.key(KeyEvent.ACTION_UP, PLAYER_ONE, OuyaController.BUTTON_DPAD_RIGHT);
		assertEquals(3, minX(p.falling(1)));
		int twoAt = minX(p.falling(-1));
		p.key(KeyEvent.ACTION_DOWN, PLAYER_TWO, OuyaController.BUTTON_DPAD_LEFT);
		p.renderer.update(125);
		p.key(KeyEvent.ACTION_UP, PLAYER_TWO, OuyaController.BUTTON_DPAD_LEFT);
		assertEquals(twoAt - 1, minX(p.falling(-1)));

		List<Integer> oneYs = ys(p.falling(1));
		// One press moves every falling cell one row: down adds one to each of player one's ys,
		// and up takes one from each of player two's.
		p.press(PLAYER_ONE, OuyaController.BUTTON_DPAD_DOWN);
		List<Integer> twoYs = ys(p.falling(-1));
		p.press(PLAYER_TWO, OuyaController.BUTTON_DPAD_UP);
		for (int i = 0; i < oneYs.size(); ++i) {
			assertEquals(oneYs.get(i) + 1, (int) ys(p.falling(1)).get(i));
		}
		for (int i = 0; i < twoYs.size(); ++i) {
			assertEquals(twoYs.get(i) - 1, (int) ys(p.falling(-1)).get(i));
		}

		List<Point> one = p.falling(1);
		p.press(PLAYER_ONE, OuyaController.BUTTON_O);
		// The check passes if the cells changed, or if the piece looks the same when turned.
		assertTrue(turnsInPlace(one) || !one.equals(p.falling(1)));
		List<Point> two = p.falling(-1);
		p.press(PLAYER_TWO, OuyaController.BUTTON_U);
		assertTrue(turnsInPlace(two) || !two.equals(p.falling(-1)));

		// R1 drops each piece onto its own ground, where it locks: column 17 for player one,
		// column 18 for player two. One at a time, so that neither lands in the other's cells.
		p.press(PLAYER_ONE, OuyaController.BUTTON_R1);
		p.renderer.update(600);
		assertTrue(p.hasLocked(1, 17));
		p.press(PLAYER_TWO, OuyaController.BUTTON_R1);
		p.renderer.update(600);
		assertTrue(p.hasLocked(-1, 18));
		// The pool is private to SFX, so it is read by reflection to see that each player's sound
		// played.
		SoundPool pool = ReflectionHelpers.getStaticField(SFX.class, "pool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.p1gen));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.p2_generated));
	}

	@Test
	public void theMenuKeyStopsTimeAndShowsThePauseSign() throws InterruptedException {
		Play p = new Play(R.id.new_game_button);
		p.renderer.update(600);
		// Cleared so that the frames drawn across the sleeps below are what move the game.
		p.renderer.manualUpdate = false;

		// The menu key from either controller toggles the pause: player one sets it here and
		// player two lifts it below.
		p.press(PLAYER_ONE, KeyEvent.KEYCODE_MENU);
		List<Point> one = p.falling(1);
		List<Point> two = p.falling(-1);
		p.frame();
		// 700 ms is past the default 300 ms step, yet the pieces have not moved and the sign is
		// drawn.
		Thread.sleep(700);
		assertTrue(p.frame().contains(Color.WHITE));
		assertEquals(one, p.falling(1));
		assertEquals(two, p.falling(-1));

		p.press(PLAYER_TWO, KeyEvent.KEYCODE_MENU);
		p.frame();
		assertFalse(p.frame().contains(Color.WHITE));
		Thread.sleep(700);
		p.frame();
		assertNotEquals(one, p.falling(1));
		assertNotEquals(two, p.falling(-1));
	}

	@Test
	public void aSideThatCannotPlaceLosesAndTheBoardResets() {
		Play p = new Play(R.id.new_game_button);
		// Player one's spawn columns are its own ground, so its next piece has no room.
		for (int x = 0; x < 2; ++x) {
			for (int y = 0; y < GameRenderer.GRID_HEIGHT; ++y) {
				p.renderer.atPosition(x, y).teamId = 1;
			}
		}
		p.renderer.update(300);
		assertTrue(p.falling(1).isEmpty());

		// The sweep turns the loser's cells over one at a time, then a new round starts.
		boolean swept = false;
		// Runs at most 1000 steps of 150 ms, until (0, 0) leaves team 1; swept records whether
		// (17, 10), team -1 at the start, showed team 1 on the way.
		for (int i = 0; i < 1000 && p.renderer.atPosition(0, 0).teamId == 1; ++i) {
			p.renderer.update(150);
			swept |= p.renderer.atPosition(17, 10).teamId == 1;
		}
		assertTrue(swept);
		// Every cell is back to the opening layout with no handicap: team -1 below column 18, team
		// 1 from it on.
		for (int x = 0; x < GameRenderer.GRID_WIDTH; ++x) {
			for (int y = 0; y < GameRenderer.GRID_HEIGHT; ++y) {
				assertEquals(x < 18 ? -1 : 1, p.renderer.atPosition(x, y).teamId);
			}
		}
		p.renderer.update(600);
		assertFalse(p.falling(1).isEmpty());
	}

	@Test
	public void drawsTheBoardInTeamColoursAndFlashesTheWallWhenAPieceLocks() {
		Play p = new Play(R.id.new_game_button);
		assertEquals(1, Collections.frequency(p.calls, "glGenTextures"));
		List<Integer> drawn = p.frame();
		// The wall is drawn first, so its colour is the first entry of each frame.
		int wall = drawn.get(0);
		assertTrue(drawn.contains(Color.rgb(138, 191, 156)));
		assertTrue(drawn.contains(Color.rgb(242, 237, 167)));
		// One draw for the wall and one per cell: 1 + 36 × 11 = 397.
		assertEquals(1 + GameRenderer.GRID_WIDTH * GameRenderer.GRID_HEIGHT, drawn.size());

		p.renderer.update(300);
		p.press(PLAYER_ONE, OuyaController.BUTTON_R1);
		p.renderer.update(600);
		int flashed = p.frame().get(0);
		assertTrue(Color.red(flashed) > Color.red(wall));
		// The empty body only draws frames; the loop stops once the wall is back at its base
		// colour, or after 100 frames.
		for (int i = 0; i < 100 && p.frame().get(0) != wall; ++i) {
		}
		assertEquals(wall, (int) p.frame().get(0));
	}

	@Test
	public void threeColumnsClearedAtOnceShakeLooseTheTilesBehindThem() {
		Play p = new Play(R.id.new_game_button);
		p.renderer.update(300);
		// Columns 15 to 17 lack only row 5, and a lone tile of player one's stands at (10, 2).
		for (int x = 15; x < 18; ++x) {
			for (int y = 0; y < GameRenderer.GRID_HEIGHT; ++y) {
				p.renderer.atPosition(x, y).teamId = y == 5 ? -1 : 1;
			}
		}
		p.renderer.atPosition(10, 2).teamId = 1;
		// Player one's falling shape is remade as three cells along x, one for each column's gap.
		List<Shape> shapes = ReflectionHelpers.getField(p.renderer, "shapes");
		for (Shape s : shapes) {
			if (s.teamId == 1) {
				s.points.clear();
				for (int x = 0; x < 3; ++x) {
					s.points.add(new Point(x, 0));
				}
			}
		}
		p.press(PLAYER_ONE, OuyaController.BUTTON_R1);
		// Runs up to ten 150 ms steps, until (15, 0) leaves team 1, which is when the columns
		// clear.
		for (int i = 0; i < 10 && p.renderer.atPosition(15, 0).teamId == 1; ++i) {
			p.renderer.update(150);
		}
		assertEquals(-1, p.renderer.atPosition(15, 0).teamId);

		// The lone tile falls through the cleared columns and locks against column 18.
		for (int i = 0; i < 40 && (p.renderer.atPosition(17, 2).teamId != 1 || p.renderer.atPosition(17, 2).falling); ++i) {
			// Each pass checks that row 2 holds exactly one team-1 cell below column 18, so the
			// tile is neither lost nor doubled.
			int tiles = 0;
			for (int x = 0; x < 18; ++x) {
				tiles += p.renderer.atPosition(x, 2).teamId == 1 ? 1 : 0;
			}
			assertEquals(1, tiles);
			p.renderer.update(300);
		}
		assertEquals(1, p.renderer.atPosition(17, 2).teamId);
	}

	@Test
	public void loadingAnUncachedTextureKeepsTheCachedOnes() {
		Play p = new Play(R.id.new_game_button);
		int bomb = TexturedRenderObject.TEXTURE_CACHE.get(TexturedRenderObject.ICON_BOMB)[0];
		TexturedRenderObject icon = new TexturedRenderObject(TexturedRenderObject.ICON_BOMB);
		icon.loadTexture(p.gl, p.activity);
		icon.textureResourceId = android.R.drawable.star_on;
		icon.loadTexture(p.gl, p.activity);
		assertEquals(bomb, TexturedRenderObject.TEXTURE_CACHE.get(TexturedRenderObject.ICON_BOMB)[0]);
		assertNotEquals(bomb, TexturedRenderObject.TEXTURE_CACHE.get(android.R.drawable.star_on)[0]);
	}
}
