package tv.zalvetra.tacograveyard.duplicity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DuplicityAITest {

	@Test
	public void theComputerPlaysTeamTwoAndSlams() {
		Play p = new Play(R.id.new_singlePlayerGame_button);
		p.renderer.update(600);
		assertTrue(p.falling(-1).size() > 0);
		// Falling a cell every other full step would take over 9 s to reach column 18.
		for (int i = 0; i < 20 && !p.hasLocked(-1, 18); ++i) {
			p.renderer.update(150);
		}
		assertTrue(p.hasLocked(-1, 18));
	}

	/**
	 * A board as a new round lays it, but that the column beside team's ground is its own except
	 * for rows 0 to 3, and a shaft at row 0 runs three columns deeper into the ground. A pocket at
	 * row 10, shut in behind that column, keeps the shaft's columns from ever being completed.
	 */
	private static Tetragon[][] gapAndShaft(int team) {
		Tetragon[][] grid = new Tetragon[GameRenderer.GRID_WIDTH][GameRenderer.GRID_HEIGHT];
		for (int x = 0; x < GameRenderer.GRID_WIDTH; ++x) {
			for (int y = 0; y < GameRenderer.GRID_HEIGHT; ++y) {
				grid[x][y] = new Tetragon(x < 18 ? -1 : 1, x + 1, y + 1);
			}
		}
		int column = team == 1 ? 17 : 18;
		for (int y = 4; y < GameRenderer.GRID_HEIGHT; ++y) {
			grid[column][y].teamId = team;
		}
		for (int x = column + team; x != column + 4 * team; x += team) {
			grid[x][0].teamId = -team;
			grid[x][10].teamId = -team;
		}
		return grid;
	}

	@Test
	public void completingAColumnBeatsFallingDeeperAndASquareNeverTurns() {
		DuplicityAI wopr = new DuplicityAI();
		for (int team = -1; team <= 1; team += 2) {
			Tetragon[][] grid = gapAndShaft(team);
			// A line along y at row 5 fills rows 0 to 3 from row 2, which completes the column;
			// turned, it would fall deeper down the shaft and complete nothing.
			int start = team == 1 ? 5 : 30;
			Shape line = new Shape(team, start, 5);
			line.setStandardPiece(4);
			line.isPlayerControlled = true;
			assertEquals(DuplicityAI.GameMove.MOVE_STRAFE_UP, wopr.getBestMove(grid, line));
			line.position.y = 2;
			DuplicityAI.ENABLE_SLAMS = false;
			assertEquals(DuplicityAI.GameMove.MOVE_NONE, wopr.getBestMove(grid, line));
			DuplicityAI.ENABLE_SLAMS = true;
			assertEquals(DuplicityAI.GameMove.MOVE_SLAM, wopr.getBestMove(grid, line));

			// A square turned round would sit a row further back and slip past a cell in its way;
			// the renderer never turns a square, so it is not asked to.
			grid[start + team][4].teamId = team;
			Shape square = new Shape(team, start, 5);
			square.setStandardPiece(3);
			square.isPlayerControlled = true;
			assertEquals(DuplicityAI.GameMove.MOVE_SLAM, wopr.getBestMove(grid, square));
		}
	}
}
