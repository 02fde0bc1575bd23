/*
 * Models a falling piece on a two-team grid of Tetragon cells. points holds cell offsets relative
 * to position, and every grid test adds the two together and reads grid[x][y] through atPosition,
 * which returns null off the board. x is the fall axis, stepped by teamId, and y is the sideways
 * axis used by strafe and rotation bumps. A caller fills the shape with setStandardPiece or
 * setToRandomPiece, checks canPlace and canMove before calling moveDown, and writes the shape into
 * the grid with paintOnGrid. A cell blocks movement when it is off the board, a locked cell of the
 * shape's own team, or a falling cell of another team.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class Shape
{
    public boolean killSwitch = false;
    /**
     * paintOnGrid copies hasPowerUp and powerUpIcon onto the cell at position only.
     */
    public boolean hasPowerUp = false;
    public Integer powerUpIcon = TexturedRenderObject.ICON_BOMB;
	public boolean frozen;
	/**
	 * When set, a rotation that hits the board edge may shift the piece one step in y instead of
	 * being undone.
	 */
	public boolean isPlayerControlled;
    /**
     * Stays -1 until setStandardPiece runs. The value 3 (the square) turns both rotations into
     * no-ops.
     */
    private int pieceId_;
	public Point position;
	/**
	 * The list is final, but rotations change its Points in place and setStandardPiece clears and
	 * refills it.
	 */
	public final List<Point> points;
	/**
	 * Its sign sets the fall direction for moveDown and canMove, and also which way piece cells
	 * extend in x.
	 */
	public int teamId;
	public boolean isSquare_ = false;

    // prevents falling pieces from freezing other faller pieces
    private static boolean passThroughFallers = true;

	public Shape(int teamId, int x, int y)
	{
		this.teamId = teamId;
		this.position = new Point(x,y);

        pieceId_ = -1;

        points =  new ArrayList<Point>();
	}

    /**
     * Turns every offset (a,b) into (b,-a); for example (0,1) becomes (1,0). Unless force is set,
     * it then checks the new cells. If they are blocked, it either bumps the piece one step in y
     * or undoes the turn with rotateRight.
     */
    public void rotateLeft(boolean force, Tetragon[][] grid, int width, int height) {
        if (pieceId_ != 3) {
            for(final Point item : points) {
                item.y *= -1;
                Point temp = new Point(item.x, item.y);
                // cos(PI/2) is a tiny nonzero value rather than 0. Rounding gives back exact
                // integers where a plain cast could truncate 0.9999 down to 0.
                item.x = (int)Math.round(temp.x * Math.cos(Math.PI / 2) - temp.y * Math.sin(Math.PI / 2));
                item.y = (int)Math.round(temp.x * Math.sin(Math.PI / 2) + temp.y * Math.cos(Math.PI / 2));
                item.y *= -1;
            }


            if (!force) {
                boolean collided = false;
                boolean tryBumping = false;
                int bumpDirection = 0;
                // The loop stops at the first blocking point, so only that point decides whether
                // and which way to bump.
                for(Point item : points) {
                    int x = item.x + position.x;
                    int y = item.y + position.y;
                    Tetragon below = atPosition(grid, x, y, width, height);
                    if (below == null || (below.teamId == teamId && !below.falling) || (below.teamId != teamId && below.falling && passThroughFallers))
                    {
                        // we have a collision

                        collided = true;

                        // if we're close to the edge of the area, this is a "bump" type of collision.
                        if (below == null) {
                            tryBumping = true; // let's not go crazy with bumping
                            // Only y below 0 bumps toward +1. A point past height, or off the
                            // board in x, gives -1.
                            if (y < 0) {
                                bumpDirection = 1;
                            } else {
                                bumpDirection = -1;
                            }
                        }
                        break;
                    }
                }


                // Shapes not controlled by a player keep collided true here and are always undone
                // on any collision.
                if (tryBumping && isPlayerControlled) {
                    collided = false;
                    // The retry keeps the new rotation and tests every point shifted by
                    // bumpDirection in y, against the same blocking rule.
                    for(Point item : points) {
                        int x = item.x + position.x;
                        int y = item.y + position.y + bumpDirection;
                        Tetragon below = atPosition(grid, x, y, width, height);
                        if (below == null || (below.teamId == teamId && !below.falling) || (below.teamId != teamId && below.falling && passThroughFallers))
                        {
                            collided = true;
                            break;
                        }
                    }
                }

                if (collided) {
                    // Passing force true undoes the turn without collision checks, so the two
                    // rotation methods cannot call each other back and forth.
                    rotateRight(true, grid, width, height);
                }
                else {
                    // bumpDirection is nonzero here only after a bump retry succeeded, so position
                    // moves only in that case.
                    if (bumpDirection != 0) {
                        position.y += bumpDirection;
                    }
                }
            }
        }
    }

	/**
	 * Turns every offset (a,b) into (-b,a), the exact inverse of rotateLeft; for example (1,0)
	 * goes back to (0,1). The collision, bump and undo steps mirror rotateLeft.
	 */
	public void rotateRight(boolean force, Tetragon[][] grid, int width, int height)
	{
        if (pieceId_ != 3) {
            for(Point item : points) {
                item.y *= -1;
                Point temp = new Point(item.x, item.y);

                item.x = (int)Math.round(temp.x * Math.cos(Math.PI / 2) + temp.y * Math.sin(Math.PI / 2));
                item.y = (int)Math.round(-temp.x * Math.sin(Math.PI / 2) + temp.y * Math.cos(Math.PI / 2));
                item.y *= -1;
            }

            if (!force) {
                boolean collided = false;
                boolean tryBumping = false;
                int bumpDirection = 0;
                for(Point item : points) {
                    int x = item.x + position.x;
                    int y = item.y + position.y;
                    Tetragon below = atPosition(grid, x, y, width, height);
                    if (below == null || (below.teamId == teamId && !below.falling) || (below.teamId != teamId && below.falling && passThroughFallers))
                    {
                        // we have a collision

                        collided = true;

                        // if we're close to the edge of the area, this is a "bump" type of collision.
                        if (below == null) {
                            tryBumping = true; // let's not go crazy with bumping
                            if (y < 0) {
                                bumpDirection = 1;
                            } else {
                                bumpDirection = -1;
                            }
                        }
                        break;
                    }
                }


                if (tryBumping && isPlayerControlled) {
                    collided = false;
                    for(Point item : points) {
                        int x = item.x + position.x;
                        int y = item.y + position.y + bumpDirection;
                        Tetragon below = atPosition(grid, x, y, width, height);
                        if (below == null || (below.teamId == teamId && !below.falling) || (below.teamId != teamId && below.falling && passThroughFallers))
                        {
                            collided = true;
                            break;
                        }
                    }
                }

                if (collided) {
                    rotateLeft(true, grid, width, height);
                }
                else {
                    if (bumpDirection != 0) {
                        position.y += bumpDirection;
                    }
                }
            }
        }
	}

	/**
	 * Moves the piece dir steps in y only if every shifted point is clear. If any point blocks, it
	 * does not move at all. An empty points list always moves.
	 */
	public void strafe(int dir, Tetragon[][] grid, int width, int height)
	{
		boolean canStrafe = true;
        for(Point item : points) {
            int x = item.x + position.x;
            int y = item.y + position.y + dir;
            Tetragon below = atPosition(grid, x, y, width, height);
            if (below == null || (below.teamId == teamId && !below.falling) || (below.teamId != teamId && below.falling && passThroughFallers))
            {
                canStrafe = false;
                break;
            }
        }
        if (canStrafe) {
            position.y += dir;
        }
	}


    /**
     * Replaces all offsets with a fixed layout for pieceId. Cells off the y line sit at x =
     * teamId, so each piece extends toward its fall direction. Any id outside 0 to 8 gets the same
     * layout as 0.
     */
    public void setStandardPiece(final int pieceId)
    {
    	
        points.clear();
        pieceId_ = pieceId;
        if (pieceId == 0)
        {
            points.add(new Point(0, 0));
            points.add(new Point(0, -1));
            points.add(new Point(0, 1));
            points.add(new Point(teamId, 0));
        }
        else if (pieceId == 1)
        {
            points.add(new Point(0, 0));
            points.add(new Point(0, -1));
            points.add(new Point(0, 1));
            points.add(new Point(teamId, 1));
        }
        else if (pieceId == 2)
        {
            points.add(new Point(teamId, 0));
            points.add(new Point(teamId, -1));
            points.add(new Point(teamId, 1));
            points.add(new Point(0, 1));
        }
        else if (pieceId == 3)
        {
            points.add(new Point(0, 0));
            points.add(new Point(0, 1));
            points.add(new Point(teamId, 0));
            points.add(new Point(teamId, 1));

            isSquare_ = true;
        }
        else if (pieceId == 4) {
        	// A straight line of four cells along y only, from -2 to 1.
        	points.add(new Point(0, -2));
        	points.add(new Point(0, -1));
        	points.add(new Point(0, 0));
        	points.add(new Point(0, 1));
        }
        else if (pieceId == 5) {
        	
        	points.add(new Point(0, 1));
        	points.add(new Point(0, 0));
        	points.add(new Point(teamId, 0));
        	points.add(new Point(teamId, -1));

        }
        else if (pieceId == 6) {
        	
        	points.add(new Point(0, -1));
        	points.add(new Point(0, 0));
            points.add(new Point(teamId, 0));
            points.add(new Point(teamId, 1));
        }
        else if (pieceId == 7) {

        	// Piece 7 has three cells and piece 8 has one, so not every piece has four points.
        	points.add(new Point(0, -1));
        	points.add(new Point(0, 0));
            points.add(new Point(teamId, 0));
        }
        else if (pieceId == 8) {

        	points.add(new Point(0, 0));
        }
        else
        {
            points.add(new Point(0, 0));
            points.add(new Point(0, -1));
            points.add(new Point(0, 1));
            points.add(new Point(teamId, 0));
        }
    }

    /**
     * A single counter shared by all shapes, increased once per setToRandomPiece call.
     */
    public static int PIECES_GENERATED = 0;

    public void setToRandomPiece()
    {
    	
    	int setSize = 8;
    	if(PIECES_GENERATED > 50) {
			setSize = 9;
		}
    	// A value from 0 to 10 is reduced modulo setSize. With 8 pieces, ids 0 to 2 come up twice
    	// as often as the rest, since 8, 9 and 10 fold onto them. After 51 pieces, id 8 (the
    	// single cell) can appear too, and ids 0 and 1 get the doubled share.
    	int pieceId = (int)((Math.random()*11))%setSize;
  
        setStandardPiece(pieceId);
        PIECES_GENERATED++;
    }

	/**
	 * Writes the shape's team and state into the cells it covers, skipping points that fall off
	 * the board. makePerm false marks the cells as falling. makePerm true marks them locked and
	 * freshly locked.
	 */
	public void paintOnGrid(Tetragon[][] grid, int width, int height, boolean makePerm) {
		for (Point item : points) {
			int x = item.x + position.x;
			int y = item.y + position.y;

			Tetragon t = atPosition(grid, x, y, width, height);
			if (t != null)
			{
				t.teamId = teamId;
                t.falling = !makePerm;
                t.freshlyLocked = makePerm;
                t.frozen = frozen;
                // Clears any gray flag, so a repainted cell shows its normal colour again.
                t.grayed = false;
			}
		}

        if (points.size() > 0) {
            // The power-up icon goes on the cell at position, which is the piece's (0,0) offset
            // when that offset is present.
            Tetragon root = atPosition(grid, position.x, position.y, width, height);
            if (root != null) {
                root.showIcon = hasPowerUp;
                root.iconId = powerUpIcon;
            }
        }
	}

	/**
	 * Checks every cell one step further in the fall direction, x plus teamId, with the same
	 * blocking rule as strafe and rotation. An empty shape reports false, so it can never move.
	 */
	public boolean canMove(Tetragon[][] grid, int width, int height) {
		
		for(final Point item : points) {
            int x = item.x + position.x + teamId;
            int y = item.y + position.y;
            Tetragon below = atPosition(grid, x, y, width, height);
            if (below == null || (below.teamId == teamId && !below.falling) || (below.teamId != teamId && below.falling && passThroughFallers))
            {
                return false;
            }
		}
		
		return points.size() > 0;
	}

	public void moveDown() {
		// Steps the piece one cell toward x plus teamId with no checks. Callers must confirm
		// canMove first.
		position.offset(teamId, 0);
	}

	/**
	 * Fails if any on-board cell already carries this team's id, falling or not. Points off the
	 * board never cause a failure here.
	 */
	public boolean canPlace(Tetragon[][] grid, int width, int height) {
        for(final Point item : points) {
			int x = item.x + position.x;
			int y = item.y + position.y;
            Tetragon t = atPosition(grid, x, y, width, height);
            if (t != null && t.teamId == teamId) {
                return false;
            }
        }

        return true;
    }
	/**
	 * The grid is indexed [x][y], with width bounding x and height bounding y. Any point outside
	 * those bounds gives null, which every caller treats as blocked or skipped.
	 */
	private Tetragon atPosition(Tetragon[][] grid, int x, int y, int width, int height) {
        if (x < 0 || y < 0 || x >= width || y >= height)
        {
        	return null;
        }
        return grid[x][y];
    }
}
