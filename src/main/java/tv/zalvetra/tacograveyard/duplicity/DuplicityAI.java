package tv.zalvetra.tacograveyard.duplicity;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * The computer opponent. It tries every placement a shape can reach by turning and strafing,
 * drops each one along the fall axis on copies, and answers the single move that brings the shape
 * nearer the best landing. Neither the grid nor the shape is changed.
 */
public class DuplicityAI {

	public static boolean ENABLE_SLAMS = false;

	public enum GameMove {
		MOVE_NONE,
		MOVE_ROTATE_LEFT,
		MOVE_ROTATE_RIGHT,
		MOVE_STRAFE_UP,
		MOVE_STRAFE_DOWN,
		MOVE_SLAM
	}

	public GameMove getBestMove(Tetragon[][] grid, Shape shape) {
		// A shape whose points were cleared by a destroyed column has nowhere to go.
		if (shape.points.isEmpty()) {
			return GameMove.MOVE_NONE;
		}
		int width = grid.length;
		int height = grid[0].length;

		int[] bestScore = null;
		int bestTurns = 0;
		int bestY = shape.position.y;
		// Turns 0, 1 and 2 are left turns and 3 is one right turn, as the moves below make them.
		int turnsToTry = shape.isSquare_ ? 1 : 4;
		for (int turns = 0; turns < turnsToTry; ++turns) {
			Shape probe = copy(shape);
			if (!turn(probe, turns, grid, width, height)) {
				continue;
			}
			// Ties keep the first placement found: fewest turns, then the lowest y.
			while (strafed(probe, -1, grid, width, height)) {
			}
			do {
				int[] score = rate(grid, probe, width, height);
				if (bestScore == null || isBetter(score, bestScore)) {
					bestScore = score;
					bestTurns = turns;
					bestY = probe.position.y;
				}
			} while (strafed(probe, 1, grid, width, height));
		}

		if (bestTurns == 3) {
			return GameMove.MOVE_ROTATE_RIGHT;
		} else if (bestTurns > 0) {
			return GameMove.MOVE_ROTATE_LEFT;
		} else if (bestY < shape.position.y) {
			return GameMove.MOVE_STRAFE_UP;
		} else if (bestY > shape.position.y) {
			return GameMove.MOVE_STRAFE_DOWN;
		}
		return ENABLE_SLAMS ? GameMove.MOVE_SLAM : GameMove.MOVE_NONE;
	}

	/**
	 * Rates where the shape comes to rest when dropped from here: {columns completed, how deep its
	 * cells land, minus the open cells shut in beneath them}, higher being better.
	 */
	private int[] rate(Tetragon[][] grid, Shape shape, int width, int height) {
		Shape drop = copy(shape);
		while (drop.canMove(grid, width, height)) {
			drop.moveDown();
		}
		boolean[][] landed = new boolean[width][height];
		for (Point p : drop.points) {
			landed[p.x + drop.position.x][p.y + drop.position.y] = true;
		}

		int columns = 0;
		int depth = 0;
		int shutIn = 0;
		boolean[] counted = new boolean[width];
		for (Point p : drop.points) {
			int x = p.x + drop.position.x;
			int y = p.y + drop.position.y;
			depth += x * drop.teamId;
			int beneath = x + drop.teamId;
			if (beneath >= 0 && beneath < width && !landed[beneath][y] && lockedTeam(grid[beneath][y]) != drop.teamId) {
				shutIn++;
			}
			if (!counted[x]) {
				counted[x] = true;
				boolean solid = true;
				for (int row = 0; row < height; ++row) {
					if (!landed[x][row] && lockedTeam(grid[x][row]) != drop.teamId) {
						solid = false;
					}
				}
				if (solid) {
					columns++;
				}
			}
		}
		return new int[] { columns, depth, -shutIn };
	}

	/**
	 * A falling cell shows its shape's team over the cell's own, which is the other team.
	 */
	private static int lockedTeam(Tetragon t) {
		return t.falling ? -t.teamId : t.teamId;
	}

	private static boolean isBetter(int[] score, int[] than) {
		for (int i = 0; i < score.length; ++i) {
			if (score[i] != than[i]) {
				return score[i] > than[i];
			}
		}
		return false;
	}

	/**
	 * Turns the shape as the renderer would for that many turns; false when a turn is refused.
	 */
	private static boolean turn(Shape shape, int turns, Tetragon[][] grid, int width, int height) {
		for (int i = 0; i < (turns == 3 ? 1 : turns); ++i) {
			List<Point> before = new ArrayList<Point>();
			for (Point p : shape.points) {
				before.add(new Point(p));
			}
			if (turns == 3) {
				shape.rotateRight(false, grid, width, height);
			} else {
				shape.rotateLeft(false, grid, width, height);
			}
			if (before.equals(shape.points)) {
				return false;
			}
		}
		return true;
	}

	private static boolean strafed(Shape shape, int dir, Tetragon[][] grid, int width, int height) {
		int y = shape.position.y;
		shape.strafe(dir, grid, width, height);
		return shape.position.y != y;
	}

	private static Shape copy(Shape shape) {
		Shape copy = new Shape(shape.teamId, shape.position.x, shape.position.y);
		copy.isPlayerControlled = shape.isPlayerControlled;
		for (Point p : shape.points) {
			copy.points.add(new Point(p));
		}
		return copy;
	}
}
