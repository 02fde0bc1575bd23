/*
 * Runs a two-team falling-block game on a grid of Tetragon cells drawn with OpenGL ES.
 * onDrawFrame, on the GL thread, merges queued render objects into the drawn list, updates and
 * draws each one, then calls update(), which turns wall-clock time into controller repeat pulses,
 * half-length mini steps (slams and AI moves) and full steps that alternate between team 1 and
 * team -1. fixedStep spawns, moves and settles shapes on the shared tetragons grid and clears
 * columns filled by one team. Key handlers only set flags and make single moves; the step methods
 * consume those flags. The grid is filled only as Tetragon objects pass through onDrawFrame, so
 * that must happen before any step runs.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.zalvetra.console.api.OuyaController;

public class GameRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Points at the most recently constructed renderer; the constructor overwrites it.
	 */
	public static GameRenderer s_instance = null;

	static public float BOARD_WIDTH = 40.0f;
	static public float BOARD_HEIGHT = 40.0f;
	/**
	 * BOARD_WIDTH2 and BOARD_HEIGHT set the orthographic projection's extent in world units, and
	 * the wall and pause button are centred at BOARD_WIDTH2/2.
	 */
	static public float BOARD_WIDTH2 = 71.1f;
	/**
	 * Sizes of the tetragons array. Tetragon x and y are 1-based, so a cell at (x, y) is stored at
	 * [x-1][y-1].
	 */
	static public int GRID_WIDTH = 36;
	static public int GRID_HEIGHT = 11;
	/**
	 * Only gives stepSize its initial value, which the constructor replaces with the configured
	 * speed.
	 */
	static public long MIN_STEP_SIZE = 100;
	/**
	 * Once row destruction has lasted more than this many consecutive fixed steps, the whole grid
	 * and the players' shapes are grayed out.
	 */
	private static int GRAY_OUT_AFTER = 4;
	/**
	 * Static, so every constructor rewrites it for all instances; it is the gap in milliseconds
	 * between repeat pulses of a held direction.
	 */
	private static long DPAD_REPEAT_DELAY = 125;
	/**
	 * Sentinel stored in p1ButtonDown and p2ButtonDown when no direction key is recorded as held;
	 * update() skips repeat pulses while it is set.
	 */
	private static int NO_DIRECTION_PRESSED = 82;
	
	// background color
	private float _red = 0.2f, _green = 0.2f, _blue = 0.2f;
	/**
	 * Defaults until onSurfaceChanged stores the real surface size.
	 */
	private float width = 1920, height = 1080;
	public static Context context;
	
	/**
	 * rotation and translateX are recomputed from the shake and push timers in update(long) and
	 * applied at the start of every frame; both timers count down in milliseconds.
	 */
	private float rotation = 0.0f;
	private float translateX = 0.0f;
	private long shakeTimer = 0;
	private float shakeSize = 5.0f;
	private long pushTimer = 0;
	private float pushSize = 5.0f;
	
	// for updating the world models
	private long lastUpdate_ = 0;
	/**
	 * Milliseconds not yet spent on full steps; miniAccumulator does the same for mini steps, and
	 * both receive the same dt.
	 */
	private long accumulator = 0;
	private long miniAccumulator = 0;
	/**
	 * Flips after every mini step, so each team's slam is only checked on every other mini step.
	 */
	private boolean miniP1Turn = true;
	public long stepSize = 3*MIN_STEP_SIZE;
	public long miniStepSize = stepSize / 2;
	/**
	 * Flips after every full step, even during game over; only the team whose turn it is spawns or
	 * moves.
	 */
	private boolean playerOneTurn = true;
	/**
	 * Recomputed at the start of each fixedStep: true while any shape that is not
	 * player-controlled (loose debris) exists.
	 */
	private boolean processRowDestruction = false;
	/**
	 * Counts consecutive fixed steps with row destruction in progress; comboCounter adds up rows
	 * cleared over the same run and both reset on a step without destruction.
	 */
	private int processingDestructionFor = 0;
	private int comboCounter = 0;
	private boolean p1Down = false;
	private boolean p2Down = false;
	/**
	 * Set by an R1 press or by the AI, and consumed by the next miniStep or fixedStep that drops
	 * that team's shape.
	 */
	private boolean doP1Slam = false;
	private boolean doP2Slam = false;
	/**
	 * Makes the R1 slam edge-triggered: a new slam needs the key released in onKeyUp first.
	 */
	private boolean p1R1Down = false;
	private boolean p2R1Down = false;
	/**
	 * Milliseconds accumulated toward the next repeat pulse for player 0's held direction.
	 */
	private long p1ControlCounter = 0;
	private long p2ControlCounter = 0;
	/**
	 * Key code of player 0's last pressed direction key, or NO_DIRECTION_PRESSED.
	 */
	private int p1ButtonDown = NO_DIRECTION_PRESSED;
	private int p2ButtonDown = NO_DIRECTION_PRESSED;
	/**
	 * Recorded by fixedStep's scan of shapes; the AI may only slam while team -1 has a shape.
	 */
	private boolean hasPlayerOneShape = false;
	private boolean hasPlayerTwoShape = false;
	private boolean gameOver = false;
	/**
	 * 1 or -1 once gameOver is set; it decides which way theEndStep sweeps the grid.
	 */
	private int winningTeam = 0;
	private boolean paused = false;

	// tracking and manipulation of render objects
	private final List<RenderObject> objects;
	/**
	 * Other threads queue objects here through addRenderObject and removeRenderObject, each list
	 * under its own lock, and onDrawFrame merges them into objects once per frame.
	 */
	private final List<RenderObject> toBeAdded;
	private final List<RenderObject> toBeDeleted;

	// the grid
	private Tetragon[][] tetragons;
	
	// a list of shapes on the board
	private final List<Shape> shapes;
	/**
	 * Shapes to settle onto the grid this step; cleared at the start of every fixedStep and by
	 * reset.
	 */
	private final List<Shape> shapesToRemove;
	private final List<Shape> shapesTriggeredPowerUp;
	
	// the background
	private Wall bg_;
	private PauseButton pauseButton_;
	
	// CONFIGURATION OPTIONS
	public boolean lockMovementOnRowDestruction = false; // lock piece movement during row destruction
	/**
	 * When false, slam flags may be set but are never acted on.
	 */
	public boolean megaSlamMode = true; // "slam" mechanic
	public boolean mute = false;
	public boolean useAI = false;
	public boolean doubleAI = false;	
	/**
	 * When true, update() returns at once and the model advances only through explicit
	 * update(long) calls.
	 */
	public boolean manualUpdate = false; // making this true will allow unit tests to manually call update. mediocre solution...
	
	// The AI opponent
	private DuplicityAI wopr;
	


	// constructor
	public GameRenderer()
	{
		s_instance = this;
		objects = new LinkedList<RenderObject>();
		toBeAdded = new ArrayList<RenderObject>();
		toBeDeleted = new ArrayList<RenderObject>();
		// All cells start null and are filled only as Tetragons are merged in onDrawFrame.
		// fixedStep, repaintScreen, theEndStep and reset dereference every cell, so the grid must
		// be fully populated before they run.
		tetragons = new Tetragon[GRID_WIDTH][GRID_HEIGHT];
		shapes = new ArrayList<Shape>();
		shapesToRemove = new ArrayList<Shape>();
		shapesTriggeredPowerUp = new ArrayList<Shape>();
		
		// fill in time
		Calendar t = Calendar.getInstance();
		// Seeds the clock so that the first update's dt is the time since construction.
		lastUpdate_ = t.getTimeInMillis();
		
		bg_ = new Wall(BOARD_WIDTH2/2, BOARD_HEIGHT/2);
		pauseButton_ = new PauseButton(BOARD_WIDTH2/2, BOARD_HEIGHT / 8);
		
		// set the speed of the game
		stepSize = Options.getInstance().getGameSpeed().getTimeStepSize();
		// Mini steps run twice as often as full steps; for example, a stepSize of 300 gives a
		// miniStepSize of 150.
		miniStepSize = stepSize / 2;
		
		// configure minimum gaps between movement pulses
		DPAD_REPEAT_DELAY = Math.min(125, Math.max(60, miniStepSize));
		
		// The AI class
		wopr = new DuplicityAI();
		// A static field on DuplicityAI, so this setting affects every AI instance.
		DuplicityAI.ENABLE_SLAMS = true; // this is just a little awkward. slams should be an option in the AI
		
		// non-one-player games don't use the AI
		useAI = Options.getInstance().getIsSinglePlayer();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Reset the projection matrix
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// horizontal width
		float ratio = width / height;
		float extraSpacePerSide = (BOARD_WIDTH * ratio - BOARD_WIDTH) / 2;
		float left = 0.f - extraSpacePerSide;
		float right = BOARD_WIDTH + extraSpacePerSide;

		// this gives y = 0 at the top, and x = 0 at the left
		gl.glOrthof(0.0f, BOARD_WIDTH2, BOARD_HEIGHT, 0.0f, -10.0f, 10.0f);

		 // viewport = where on the actual screen we want to draw it.
		gl.glViewport(0, 0, (int)width, (int)height);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glClearColor(_red, _green, _blue, 1.0f);
		
		// Textures are lost with the OpenGL context, so force them to be loaded again.
		TexturedRenderObject.preloaded = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// The size is stored so that onSurfaceCreated uses it for the viewport if the context is
		// recreated.
		width = w;
		height = h;
		gl.glViewport(0, 0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glLoadIdentity();
		
		// apply any rotation
		gl.glRotatef(rotation, width / 2.0f, 0.0f, 1.0f);
		gl.glTranslatef(translateX, 0, 0);

		// Update and render all the objects
		synchronized (objects) {

			// Remove any objects pending deletion
			synchronized (toBeDeleted) {
				// Deletions are applied before additions, so an object queued for both in the same
				// frame ends up in the list.
				for (RenderObject o : toBeDeleted) {
					objects.remove(o);
				}
				toBeDeleted.clear();
			}

			// Add any new objects waiting to be added
			synchronized (toBeAdded) {
				for (RenderObject o : toBeAdded) {
					objects.add(o);
					if (o instanceof Tetragon) {
						Tetragon t = (Tetragon) o;
						// Registers each cell in the grid by its 1-based coordinates; this is the
						// only place the grid is filled.
						tetragons[t.x - 1][t.y - 1] = t;
					}
					// Needs the static context to be set before the first frame that adds textured
					// objects.
					if (o instanceof TexturedRenderObject) {
						((TexturedRenderObject)o).preloadTextures(gl, context); 
					}
				}
				toBeAdded.clear();
			}

			// Update and render all the objects
			for (RenderObject o : objects) {
				o.update();
				o.doRender(gl);
			}
			
			// update the model
			update();
		}
	}

	public void addRenderObject(RenderObject obj) {
		synchronized (toBeAdded) {
			toBeAdded.add(obj);
		}
	}
	public void removeRenderObject(RenderObject obj) {
		synchronized (toBeDeleted) {
			toBeDeleted.add(obj);
		}
	}
	
	/**
	 * Update the world model
	 */
	public void update() {
		// Returns before reading the clock, so lastUpdate_ goes stale while manual updating is on.
		if (manualUpdate) {
			return; // disable auto updating for unit tests
		}
		Calendar t = Calendar.getInstance();
		long curMillis = t.getTimeInMillis();
		// While paused, lastUpdate_ keeps moving, so the paused time is never fed into the
		// accumulators after resuming.
		if (paused) {
			lastUpdate_ = curMillis;
			pauseButton_.visible = true;
		} else {
			pauseButton_.visible = false;
			update(curMillis-lastUpdate_);
			lastUpdate_ = curMillis;
			bg_.update();
		}
	}
	
	/**
	 * Updates the model (used to make a fixed time step work properly)
	 * @param dt the number of milliseconds which have passed
	 */
	public void update(long dt) {
		
		// update the millisecond accumulator
		accumulator += dt;
		miniAccumulator += dt;
		
		// Repeat pulses only while a direction is recorded as held. With a 125 ms delay and dt =
		// 300 there are two pulses and 50 ms are carried over.
		if (p1ButtonDown != NO_DIRECTION_PRESSED && !gameOver) {
			p1ControlCounter += dt;
			
			// check for dpad key repeat
			while (p1ControlCounter >= DPAD_REPEAT_DELAY) {
				p1ControlCounter -= DPAD_REPEAT_DELAY;
				updateP1Controls();
			}
		}
		
		if (p2ButtonDown != NO_DIRECTION_PRESSED && !gameOver) {
			p2ControlCounter += dt;
			
			while (p2ControlCounter >= DPAD_REPEAT_DELAY) {
				p2ControlCounter -= DPAD_REPEAT_DELAY;
				updateP2Controls();
			}
		}
		
		// During row destruction the mini steps are still used up but do nothing, so slams and AI
		// moves wait rather than pile up.
		while (miniAccumulator >= miniStepSize) {
			miniAccumulator -= miniStepSize;
			if (gameOver) {
				theEndStep();
			} else if (!processRowDestruction) {
				miniStep();
			}
		}
		
		// update with a fixed time step
		while (accumulator >= stepSize) {
			accumulator -= stepSize;
			if (!gameOver)
				fixedStep();
			playerOneTurn = !playerOneTurn;
		}
		
		if (shakeTimer > 0) {
			// The angle is shakeSize * sin((300 - timer)/3). The timer starts at 300, so the angle
			// starts at 0 and oscillates until the timer runs out.
			rotation = (float)(shakeSize * Math.sin((300-shakeTimer)/3.0));
			shakeTimer -= dt;
		} else {
			rotation = 0;
		}
		
		if (pushTimer > 0) {
			// As the timer goes from 100 to 0 the offset grows from 0 to about 0.84 * pushSize,
			// then snaps back to 0.
			translateX = (float)(pushSize * Math.sin((100-pushTimer)/100.0));
			pushTimer -= dt;
		} else {
			translateX = 0;
		}
	}
	
	/**
	 * Do stuff at the end of the game
	 */
	public void theEndStep() {
		// Each call changes just one cell: the first in sweep order that belongs to the winning
		// team, is falling or shows an icon. It turns to the losing team and fades, and the grid
		// resets once no such cell is left. Setting miniAccumulator to 95% of a mini step ends the
		// loop in update() and brings the next call about 5% of a mini step later (142 of 150 ms
		// leaves 8 ms).
		if (winningTeam == 1) { // destroy grid from left to right
			for (int x = 0; x < GRID_WIDTH; ++x) {
				for (int y = 0; y < GRID_HEIGHT; ++y) {
					Tetragon t = atPosition(x, y);
					if (t.teamId == winningTeam ||
							t.falling ||
							t.showIcon) {
						t.teamId = -winningTeam;
						t.falling = false;
						t.fade = true;
						t.showIcon = false;
						miniAccumulator = (int)(0.95f*miniStepSize);
						return;
					}
				}
			}
		} else { // destroy grid from right to left
			for (int x = GRID_WIDTH - 1; x >= 0; --x) {
				for (int y = 0; y < GRID_HEIGHT; ++y) {
					Tetragon t = atPosition(x, y);
					if (t.teamId == winningTeam ||
							t.falling ||
							t.showIcon) {
						t.teamId = -winningTeam;
						t.falling = false;
						t.fade = true;
						t.showIcon = false;
						miniAccumulator = (int)(0.95f*miniStepSize);
						return;
					}
				}
			}
		}
		reset();
	}
	
	/**
	 * Player 1 controls team -1 and player 0 controls team 1.
	 */
	public void updateP2Controls() { updatePlayerControls(1,-1); }
	
	public void updateP1Controls() { updatePlayerControls(0,1); }
	
	/**
	 * Update for player control reasons
	 */
	public void updatePlayerControls(int playerId, int teamId) {
		// Returns with no change when that player has no controller.
		OuyaController c = OuyaController.getControllerByPlayer(playerId);
		if (c == null)
			return;
		// Runs on repeat pulses and reads the live button state, so releasing every direction
		// stops the movement even before onKeyUp clears the held key.
		if (c.getButton(OuyaController.BUTTON_DPAD_LEFT) ||
			c.getButton(OuyaController.BUTTON_DPAD_RIGHT) ||
			c.getButton(OuyaController.BUTTON_DPAD_DOWN) ||
			c.getButton(OuyaController.BUTTON_DPAD_UP) ) {
			
			// Acts on every player-controlled shape of the team, though normally there is only
			// one.
			for (Shape s : shapes) {
				
				// check for shapes matching the team ID and player ID
				if (!s.isPlayerControlled || s.teamId != teamId) {
					continue;
				}
				
				// check for a press towards the player's falling direction
				if ((c.getButton(OuyaController.BUTTON_DPAD_RIGHT) && playerId == 0) || 
						(c.getButton(OuyaController.BUTTON_DPAD_LEFT) && playerId == 1)) {
					if (s.canMove(tetragons, GRID_WIDTH, GRID_HEIGHT) && !processRowDestruction) {
						s.moveDown();
						// Pitch rises with the shape's y position: y = 5 gives 0.75 + 0.25 = 1.0.
						float rate = 0.75f + s.position.y * 0.05f;
						if (!mute) {
							SFX.play(SFX.SIDE_TICK, 1.0f, 0, rate);
						}
					}
				}
				
				// check for up press
				if (c.getButton(OuyaController.BUTTON_DPAD_UP)) {
					s.strafe(-1, tetragons, GRID_WIDTH, GRID_HEIGHT);
					float rate = 0.75f + s.position.y * 0.05f;
					if (!mute) {
						SFX.play(SFX.SIDE_TICK, 1.0f, 0, rate);
					}
				} else if (c.getButton(OuyaController.BUTTON_DPAD_DOWN)) {
					s.strafe(1, tetragons, GRID_WIDTH, GRID_HEIGHT);
					float rate = 0.75f + s.position.y * 0.05f;
					if (!mute) {
						SFX.play(SFX.SIDE_TICK, 1.0f, 0, rate);
					}
				}
			}
			// Paints the moved shapes onto the grid now, instead of waiting for the next full
			// step.
			repaintScreen();
		}
	}
	
	public void miniStep() {
		// The flag is tested only before the loop, so every movable non-empty team-1 shape, debris
		// included, is dropped in this pass. Each is pushed until blocked while the cells it
		// passes flash. fixedStep clears shapesToRemove first, so a slammed shape is settled by
		// being re-queued as blocked on its team's turn.
		if (miniP1Turn && doP1Slam && megaSlamMode) {
			for (Shape s : shapes) {
				if (s.teamId == 1 && s.canMove(tetragons, GRID_WIDTH, GRID_HEIGHT) && s.points.size() > 0) {
					doP1Slam = false;
					// drop shape instead
					while (s.canMove(tetragons, GRID_WIDTH, GRID_HEIGHT)) {
						flashShape(s);
						s.moveDown();
					}
					shapesToRemove.add(s);
					sidePush(1);
					this.repaintScreen();
				}
			}
		} else if (!miniP1Turn && doP2Slam && megaSlamMode) {
			for (Shape s : shapes) {
				if (s.teamId == -1 && s.canMove(tetragons, GRID_WIDTH, GRID_HEIGHT) && s.points.size() > 0) {
					doP2Slam = false;
					// drop shape instead
					while (s.canMove(tetragons, GRID_WIDTH, GRID_HEIGHT)) {
						flashShape(s);
						s.moveDown();
					}
					shapesToRemove.add(s);
					sidePush(-1);
					this.repaintScreen();
				}
			}
		}
		// Alternates which team's slam the next mini step may perform.
		miniP1Turn = !miniP1Turn;
		// The AI makes at most one move per mini step for team -1's player shape. It may only
		// request a slam during player one's full-step turn while team -1 has a shape, and any
		// pending team -1 slam is cancelled first.
		if (useAI) {
			Shape p2Shape = null;
			for (Shape s : shapes) {
				if (s.teamId == -1 && s.isPlayerControlled) {
					p2Shape = s;
					break;
				}
			}
			if (p2Shape != null) {
				DuplicityAI.GameMove move = wopr.getBestMove(tetragons, p2Shape);
				doP2Slam = false;
				if (move == DuplicityAI.GameMove.MOVE_ROTATE_LEFT) {
					p2Shape.rotateLeft(false, tetragons, GRID_WIDTH, GRID_HEIGHT);
				} else if (move == DuplicityAI.GameMove.MOVE_ROTATE_RIGHT) {
					p2Shape.rotateRight(false, tetragons, GRID_WIDTH, GRID_HEIGHT);
				} else if (move == DuplicityAI.GameMove.MOVE_STRAFE_UP) {
					p2Shape.strafe(-1, tetragons, GRID_WIDTH, GRID_HEIGHT);
				} else if (move == DuplicityAI.GameMove.MOVE_STRAFE_DOWN) {
					p2Shape.strafe(1, tetragons, GRID_WIDTH, GRID_HEIGHT);
				} else if (move == DuplicityAI.GameMove.MOVE_SLAM && playerOneTurn && hasPlayerTwoShape) {
					doP2Slam = true;
				}
				repaintScreen();
			}
			// In double-AI mode team 1 is driven the same way, but its slam has no turn condition.
			if (doubleAI) {
				Shape p1Shape = null;
				for (Shape s : shapes) {
					if (s.teamId == 1 && s.isPlayerControlled) {
						p1Shape = s;
						break;
					}
				}
				if (p1Shape != null) {
					DuplicityAI.GameMove move = wopr.getBestMove(tetragons, p1Shape);
					doP1Slam = false;
					if (move == DuplicityAI.GameMove.MOVE_ROTATE_LEFT) {
						p1Shape.rotateLeft(false, tetragons, GRID_WIDTH, GRID_HEIGHT);
					} else if (move == DuplicityAI.GameMove.MOVE_ROTATE_RIGHT) {
						p1Shape.rotateRight(false, tetragons, GRID_WIDTH, GRID_HEIGHT);
					} else if (move == DuplicityAI.GameMove.MOVE_STRAFE_UP) {
						p1Shape.strafe(-1, tetragons, GRID_WIDTH, GRID_HEIGHT);
					} else if (move == DuplicityAI.GameMove.MOVE_STRAFE_DOWN) {
						p1Shape.strafe(1, tetragons, GRID_WIDTH, GRID_HEIGHT);
					} else if (move == DuplicityAI.GameMove.MOVE_SLAM) {
						doP1Slam = true;
					}
					repaintScreen();
				}
			}
		}
	}
	
	/**
	 * Update the world
	 */
	public void fixedStep() {

		// Generate more shapes if needed (fill the parachute)
		hasPlayerOneShape = false;
		hasPlayerTwoShape = false;
		processRowDestruction = false;
		for (Shape s : shapes) {
			if (s.teamId == 1) {
				hasPlayerOneShape = true;
			} else if (s.teamId == -1) {
				hasPlayerTwoShape = true;
			}
			if (!s.isPlayerControlled) {
				processRowDestruction = true;
			}
		}

		// A team gets a new piece only on its own turn: team 1 at (0, 5) and team -1 at
		// (GRID_WIDTH-2, 5). If the piece cannot be placed the other team wins and the step ends
		// before anything moves.
		if (!hasPlayerOneShape && playerOneTurn) {

			Shape s = new Shape(1, 0, 5);
			s.setToRandomPiece();
			s.isPlayerControlled = true;
			shapes.add(s);

			// check for gameover case
			if (!s.canPlace(tetragons, GRID_WIDTH, GRID_HEIGHT)) {
				gameOver = true;
				winningTeam = -1;
				if (!mute) {
					SFX.play(SFX.END, 1.0f, 0);
				}
				return;
			}
		}
		if (!hasPlayerTwoShape && !playerOneTurn) {

			Shape s = new Shape(-1, GRID_WIDTH - 2, 5);
			s.setToRandomPiece();
			s.isPlayerControlled = true;
			shapes.add(s);

			// check for gameover case
			if (!s.canPlace(tetragons, GRID_WIDTH, GRID_HEIGHT)) {
				gameOver = true;
				winningTeam = 1;
				if (!mute) {
					SFX.play(SFX.END, 1.0f, 0);
				}
				return;
			}
		}

		// Counts how long destruction has lasted; the first step without it resets both this count
		// and the combo.
		if (processRowDestruction) {
			processingDestructionFor ++;
		} else {
			processingDestructionFor = 0;
			comboCounter = 0;
		}
		setSlam();
		
		// clear any shapes that need removing
		shapesToRemove.clear();
		shapesTriggeredPowerUp.clear();
		
		for (Shape s : shapes) {
			s.frozen = false;
			// Only the current team's shapes act. During destruction only debris moves, and player
			// shapes are frozen.
			if ((s.teamId == 1 && playerOneTurn) || (s.teamId == -1 && !playerOneTurn)) {
				if (!processRowDestruction || !s.isPlayerControlled) {
					// A shape that is blocked or empty (its points are cleared when a column it
					// overlaps is destroyed) is settled instead of moved.
					if (!s.canMove(tetragons, GRID_WIDTH, GRID_HEIGHT) || s.points.size() == 0) {
						shapesToRemove.add(s);
					} else {
						s.moveDown();
						if (playerOneTurn) {							
							// Pitch example: a shape at (6, 5) gives 0.75 + 0.25 - 0 = 1.0, while
							// any x with x % 8 == 3 forces 0.25.
							float rate = 0.75f + s.position.y * 0.05f - (s.position.x % 6)*0.1f;
							if (s.position.x % 8 == 3) {
								rate = 0.25f;
							}
							if (!mute) {
								SFX.play(SFX.P1_MOVED, 1.0f, 0, rate);
							}
							// A pending slam applies after the normal one-cell move and sends the
							// shape straight to its blocked position.
							if (doP1Slam && megaSlamMode) {
								doP1Slam = false;
								// drop shape instead
								while (s.canMove(tetragons, GRID_WIDTH, GRID_HEIGHT)) {
									flashShape(s);
									s.moveDown();
								}
								shapesToRemove.add(s);
								sidePush(1);
							}
						} else {
							float rate = 0.75f + s.position.y * 0.05f - (s.position.x % 4)*0.1f;
							if (!mute) {
								SFX.play(SFX.P2_MOVED, 1.0f, 0, rate);
							}
							if (doP2Slam && megaSlamMode) {
								doP2Slam = false;
								// drop shape instead
								while (s.canMove(tetragons, GRID_WIDTH, GRID_HEIGHT)) {
									flashShape(s);
									s.moveDown();
								}
								shapesToRemove.add(s);
								sidePush(-1);
							}
						}
					}
				}
			}
			if (processRowDestruction && s.isPlayerControlled) {
				s.frozen = true;
			}
		}
		
		// clear all falling spots
		for (int x = 0; x < GRID_WIDTH; ++x) {
			for (int y = 0; y < GRID_HEIGHT; ++y) {
				Tetragon t = atPosition(x, y);
				if (t.falling) {
					t.teamId = -t.teamId;
					t.falling = false;
					t.showIcon = false;
				}
				// Grays the whole grid from the fifth consecutive destruction step onward (when
				// GRAY_OUT_AFTER is 4) and clears the gray otherwise.
				if (processingDestructionFor > GRAY_OUT_AFTER) {
					t.grayed = true;
					t.fade = true;
				} else {
					t.grayed = false;
					t.fade = false;
				}
			}
		}
		
		// remove any shapes which need removed
		for (Shape remove : shapesToRemove) {
			int rowsCleared = 0;
			// The true flag paints the shape as settled, and the shape then leaves the active
			// list.
			remove.paintOnGrid(tetragons, GRID_WIDTH, GRID_HEIGHT, true);
			shapes.remove(remove);
			
			// play a sound
			if (remove.teamId == 1) {
				if (!mute) {
					SFX.play(SFX.P1_GENERATED, 1.0f, 0);
				}
			} else {
				if (!mute) {
					SFX.play(SFX.P2_GENERATED, 1.0f, 0);
				}
			}
								
			bg_.flash();
			
			// check for complete rows and set them to be destroyed
			for (Point p : remove.points) {
				int x = p.x + remove.position.x;
				Tetragon tetragonAtPoint = atPosition(x, p.y + remove.position.y);
				if (remove.isPlayerControlled && tetragonAtPoint != null) {
					tetragonAtPoint.flash = true;
					tetragonAtPoint.fade = true;
				}
				boolean solidRow = true;
				for (int y = 0; y < GRID_HEIGHT; ++y) {
					if (atPosition(x, y).teamId != remove.teamId) {
						solidRow = false;
					}
				}
				if (solidRow) {
					rowsCleared++;
					if (!mute) {
						SFX.play(SFX.ROW_DESTROYED, 1.0f, 0);
					}
					shake();
					bg_.bigFlash();
					for (int y = 0; y < GRID_HEIGHT; ++y) {
						Tetragon rowPiece = atPosition(x, y);
						// The cleared column goes to the opposite team, so a clear gains ground
						// for the team that did not fill it.
						rowPiece.teamId = -remove.teamId;
						rowPiece.fade = true;
					}
					// Checks the neighbouring column at x - teamId. If it holds any cell of
					// another team, each unclaimed cell of this team there seeds a new debris
					// shape. The seed and its connected cells are flood-filled into that shape,
					// which starts at the seed's 0-based position.
					boolean rowAboveFallsApart = false;
					for (int y = 0; y < GRID_HEIGHT; ++y) {
						Tetragon rowAbove = atPosition(x - remove.teamId, y);
						if (rowAbove != null && rowAbove.teamId != remove.teamId) {
							rowAboveFallsApart = true;
						}
					}
					if (rowAboveFallsApart) {
						for (int y = 0; y < GRID_HEIGHT; ++y) {
							Tetragon rowAbove = atPosition(x - remove.teamId, y);
							if (rowAbove != null && rowAbove.teamId == remove.teamId && !rowAbove.falling) {
								rowAbove.falling = true;
								Shape fallingShape = new Shape(remove.teamId, rowAbove.x - 1, rowAbove.y - 1);
								addNeighborsToShape(rowAbove, fallingShape);
								shapes.add(fallingShape);
							}
						}
					}
					// Player shapes overlapping the cleared column lose all their points and are
					// removed on their next turn.
					for (Shape collisionShape : shapes) {
						if (remove != collisionShape && collisionShape.isPlayerControlled) {
							boolean shouldRemoveShape = false;
							for (Point shapePoint : collisionShape.points) {
								if (shapePoint.x + collisionShape.position.x == x) {
									shouldRemoveShape = true;
								}
							}
							if (shouldRemoveShape) {
								collisionShape.points.clear();
							}
						}
					}
				}
			}
			
			// The combo builds across settles until a step without destruction. Two rows give a
			// giant shake; three or more also loosen every team cell behind the shape, trigger the
			// strongest shake and add a side slam.
			comboCounter += rowsCleared;
			if (comboCounter >= 2) {
				if (comboCounter >= 3) {
					shakeLooseEverythingAbove(remove.position.x, remove.teamId);
					absurdShake();
				} else {
					giantShake();
				}
				bg_.biggestFlash();
			}
			if (comboCounter >= 3) {
				sideSlam(remove.teamId);
			}
			
		}
		
		// repaint the screen
		for (Shape s : shapes) {
			s.paintOnGrid(tetragons, GRID_WIDTH, GRID_HEIGHT, false);
			if (processingDestructionFor > GRAY_OUT_AFTER & s.isPlayerControlled) {
				grayOutShape(s);
			}
		}
	}
	
	/**
	 * Adds connected tetragons to a shape
	 */
	public void addNeighborsToShape(Tetragon t, Shape s) {
		// Recursive flood fill. The tetragon's 1-based coordinates become 0-based and then
		// relative to the shape's position. Each cell is marked falling before recursing, so no
		// cell is visited twice. Only same-team cells that are not already falling are followed
		// through the four neighbours.
		s.points.add(new Point(t.x-1 - s.position.x, t.y-1 - s.position.y));
		t.falling = true;
		Tetragon up = atPosition(t.x-1, t.y-1-1);
		if (up != null && up.teamId == t.teamId && !up.falling) {
			addNeighborsToShape(up, s);
		}
		Tetragon down = atPosition(t.x-1, t.y-1+1);
		if (down != null && down.teamId == t.teamId && !down.falling) {
			addNeighborsToShape(down, s);
		}
		Tetragon left = atPosition(t.x-1+1, t.y-1);
		if (left != null && left.teamId == t.teamId && !left.falling) {
			addNeighborsToShape(left, s);
		}
		Tetragon right = atPosition(t.x-1-1, t.y-1);
		if (right != null && right.teamId == t.teamId && !right.falling) {
			addNeighborsToShape(right, s);
		}
	}
	
	/**
	 * Causes everything above row to fall down
	 */
	public void slamEverythingAbove(int row, int teamId) {
		// Walks columns away from row in steps of -teamId and turns each unclaimed team cell into
		// a debris shape. For teamId 1 starting at 5, it visits columns 4, 3, 2 and 1.
		while (row > 1 && row < GRID_WIDTH-1) {
			row = row - teamId;
			for (int y = 0; y < GRID_HEIGHT; ++y) {
				Tetragon t = atPosition(row, y);
				if (t != null && t.teamId == teamId && !t.falling) {
					t.falling = true;
					Shape fallingShape = new Shape(t.teamId, row, y);
					addNeighborsToShape(t, fallingShape);
					shapes.add(fallingShape);
				}
			}
		}
	}
	
	/**
	 * Causes everything to be shifted out. dead and dangerous.
	 */
	public void shiftEverything(int teamId) {
		// Walks every column from the far end (x = GRID_WIDTH-1 when teamId is 1). Each cell
		// copies its neighbour at x - teamId unless one of them is falling, a falling cell reverts
		// its team, and the column with no neighbour becomes -teamId. Every shape then moves
		// teamId columns.
		for (int x = (teamId == 1) ? GRID_WIDTH-1 : 0; x >= 0 && x < GRID_WIDTH; x = x - teamId) {
			for (int y = 0; y < GRID_HEIGHT; ++y) {
				Tetragon t = atPosition(x, y);
				Tetragon above = atPosition(x-teamId, y);
				if (above != null) {
					if (t.falling) {
						t.teamId = -t.teamId;
						t.falling = false;
					} else if (!above.falling) {
						if (t.teamId != above.teamId) {
							t.teamId = above.teamId;
						}
					}
				} else {
					t.teamId = -teamId;
				}
			}
		}
		for (Shape s : shapes) {
			s.position.x += teamId;
		}
		repaintScreen();
	}
	
	/**
	 * Causes everything above row to fall down
	 */
	public void shakeLooseEverythingAbove(int row, int teamId) {
		// Does the same as slamEverythingAbove: it walks columns away from row by -teamId and
		// turns every unclaimed cell of the team into falling debris. It is called for combos of
		// three or more.
		while (row > 1 && row < GRID_WIDTH-1) {
			row = row - teamId;
			for (int y = 0; y < GRID_HEIGHT; ++y) {
				Tetragon t = atPosition(row, y);
				if (t != null && t.teamId == teamId && !t.falling) {
					t.falling = true;
					Shape fallingShape = new Shape(t.teamId, row, y);
					addNeighborsToShape(t, fallingShape);
					shapes.add(fallingShape);
				}
			}
		}
	}
	
	/**
	 * Undoes the falling cells in the same way as fixedStep, then repaints all shapes, so moves
	 * made between full steps show at once.
	 */
	public void repaintScreen() {
		// clear all falling spots
		for (int x = 0; x < GRID_WIDTH; ++x) {
			for (int y = 0; y < GRID_HEIGHT; ++y) {
				Tetragon t = atPosition(x, y);
				if (t.falling) {
					t.teamId = -t.teamId;
					t.falling = false;
					t.showIcon = false;
				}
			}
		}
		for (Shape s : shapes) {
			s.paintOnGrid(tetragons, GRID_WIDTH, GRID_HEIGHT, false);
		}
	}
	
	public void setSlam() {
	}
	
	public void shake() {
		// All shakes last 300 ms; only the amplitude differs (2, 3 or 5).
		shakeTimer = 300;
		shakeSize = 2.0f;
	}
	public void giantShake() {
		shakeTimer = 300;
		shakeSize = 3.0f;
	}
	public void absurdShake() {
		shakeTimer = 300;
		shakeSize = 5.0f;
	}
	public void sidePush(int direction) {
		// The push lasts 100 ms and its sign follows the team direction; sideSlam is the same push
		// ten times stronger.
		pushTimer = 100;
		pushSize = 0.2f*direction;
	}
	public void sideSlam(int direction) {
		pushTimer = 100;
		pushSize = 2.0f*direction;
	}
	
	public void flashShape(Shape s) {
		for (Point p : s.points) {
			// Shape points are relative to the shape's position and give 0-based grid coordinates;
			// cells off the grid are skipped.
			Tetragon t = atPosition(s.position.x + p.x, s.position.y + p.y);
			if (t != null) {
				t.fade = true;
				t.flash = true;
			}
		}
	}
	public void grayOutShape(Shape s) {
		for (Point p : s.points) {
			Tetragon t = atPosition(s.position.x + p.x, s.position.y + p.y);
			if (t != null) {
				t.fade = true;
				t.grayed = true;
			}
		}
	}
	public void reset() {
		gameOver = false;
		shapes.clear();
		shapesToRemove.clear();
		// Restarts piece generation and clears the slam flags before the grid is refilled.
		Shape.PIECES_GENERATED = 0;
		p1Down = false;
		p2Down = false;
		doP1Slam = false;
		doP2Slam = false;
		
		int handicap = Options.getInstance().getHandicap().getHandicapValue();
		
		for (int x = 0; x < GRID_WIDTH; ++x) {
			for (int y = 0; y < GRID_HEIGHT; ++y) {
				Tetragon t = atPosition(x, y);
				t.falling = false;
				// Splits the board at column 18 + handicap: with handicap 0, columns 0..17 belong
				// to team -1 and columns 18..35 to team 1.
				if (x < (18+handicap)) {
					t.teamId = -1;
				} else {
					t.teamId = 1;
				}
				t.fade = false;
			}
		}
		startNewGame();
	}
	public void startNewGame() {
		Shape.PIECES_GENERATED = 0;
	}
	
	/**
	 * Takes 0-based coordinates and returns null off the grid, which the neighbour and column
	 * lookups rely on at the edges.
	 */
	public Tetragon atPosition(int x, int y) {
		if(x < 0 || y < 0 || x >= GRID_WIDTH || y >= GRID_HEIGHT) {
			return null;
		}
		return tetragons[x][y];
	}
	
	public void onGenericMotionEvent(MotionEvent event) {
		if (gameOver)
		{
		}
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		//ignore game inputs if game is over
		if (gameOver) return true;

		OuyaController c = OuyaController.getControllerByDeviceId(event.getDeviceId());
		int playerNum = c.getPlayerNum();
		
		// get the appropriate player's shape
		Shape playerShape = null;
		for (Shape s : shapes) {
			if ((playerNum == 0 && s.isPlayerControlled && s.teamId == 1) ||
					(playerNum == 1 && s.isPlayerControlled && s.teamId == -1)) {
				playerShape = s;
			}
		}
		
		// if I have a shape....
		if (playerShape != null && !paused) {
			// rotate...
			if (c.getButton(OuyaController.BUTTON_O)) {
				if (lockMovementOnRowDestruction && processRowDestruction) {
					return true;
				}
				playerShape.rotateLeft(false, tetragons, GRID_WIDTH, GRID_HEIGHT);
				if (playerNum == 0) {
					if (!mute) {
						SFX.play(SFX.P1_ROTATE, 1.0f, 0);
					}
				} else {
					if (!mute) {
						SFX.play(SFX.P2_ROTATE, 1.0f, 0);
					}
				}
			} else if (c.getButton(OuyaController.BUTTON_U) || c.getButton(OuyaController.BUTTON_A)) {
				if (lockMovementOnRowDestruction && processRowDestruction) {
					return true;
				}
				playerShape.rotateRight(false, tetragons, GRID_WIDTH, GRID_HEIGHT);
				if (playerNum == 0) {
					if (!mute) {
						SFX.play(SFX.P1_ROTATE, 1.0f, 0);
					}
				} else {
					if (!mute) {
						SFX.play(SFX.P2_ROTATE, 1.0f, 0);
					}
				}
			} else if (buttonMasked(keyCode, OuyaController.BUTTON_DPAD_DOWN) && !isKeyAlreadyDown(playerNum, keyCode)) {
				if (lockMovementOnRowDestruction && processRowDestruction) {
					return true;
				}
				playerShape.strafe(1, tetragons, GRID_WIDTH, GRID_HEIGHT);
				if (playerNum == 0) {
					p1ControlCounter = 0;
				} else {
					p2ControlCounter = 0;
				}
				if (!mute) {
					float rate = 0.75f + playerShape.position.y * 0.05f;
					SFX.play(SFX.SIDE_TICK, 1.0f, 0, rate);
				}
			} else if (buttonMasked(keyCode, OuyaController.BUTTON_DPAD_UP) && !isKeyAlreadyDown(playerNum, keyCode)) {
				if (lockMovementOnRowDestruction && processRowDestruction) {
					return true;
				}
				playerShape.strafe(-1, tetragons, GRID_WIDTH, GRID_HEIGHT);
				if (playerNum == 0) {
					p1ControlCounter = 0;
				} else {
					p2ControlCounter = 0;
				}
				if (!mute) {
					float rate = 0.75f + playerShape.position.y * 0.05f;
					SFX.play(SFX.SIDE_TICK, 1.0f, 0, rate);
				}
			}
			repaintScreen();
		}
		
		// Slams are edge-triggered per player through the R1-down flags.
		if (playerNum == 0 && keyCode == OuyaController.BUTTON_R1 && !p1R1Down) {
			doP1Slam = true;
			p1R1Down = true;
		} else if (playerNum == 1 && keyCode == OuyaController.BUTTON_R1 && !p2R1Down) {
			doP2Slam = true;
			p2R1Down = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) { // toggle pause on the menu key
			paused = !paused;
		} else if (keyCode == OuyaController.BUTTON_A && paused) {
			return false;
		}
		
		// Records a new held direction and restarts its counter, so the first repeat pulse comes
		// one DPAD_REPEAT_DELAY after the press.
		if ((buttonMasked(keyCode, OuyaController.BUTTON_DPAD_RIGHT) || buttonMasked(keyCode, OuyaController.BUTTON_DPAD_LEFT) || buttonMasked(keyCode, OuyaController.BUTTON_DPAD_DOWN)) || buttonMasked(keyCode, OuyaController.BUTTON_DPAD_UP)) {
			if (playerNum == 0 && keyCode != p1ButtonDown) {
				p1ButtonDown = keyCode;
				p1ControlCounter = 0;
			}
			if (playerNum == 1 && keyCode != p2ButtonDown) {
				p2ButtonDown = keyCode;
				p2ControlCounter = 0;
			}
		}
		return true;
	}
	
	public boolean buttonMasked(int activeKeyCode, int button) {
		return activeKeyCode == button;
	}
	
	/**
	 * True when keyCode is the direction already recorded as held by that player.
	 */
	public boolean isKeyAlreadyDown(int playerId, int keyCode) {
		return (playerId == 0 && buttonMasked(keyCode, p1ButtonDown)) ||
				(playerId == 1 && buttonMasked(keyCode, p2ButtonDown));
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		//ignore game inputs if game is over
		if (gameOver) return true;
		
		// get controller information
		OuyaController c = OuyaController.getControllerByDeviceId(event.getDeviceId());
		final int playerNum = c.getPlayerNum();
		if ((buttonMasked(keyCode, OuyaController.BUTTON_DPAD_RIGHT) || buttonMasked(keyCode, OuyaController.BUTTON_DPAD_LEFT) || buttonMasked(keyCode, OuyaController.BUTTON_DPAD_DOWN)) || buttonMasked(keyCode, OuyaController.BUTTON_DPAD_UP)) {
			if (playerNum == 0) {
				// Only releasing the recorded key stops repeating; releasing an earlier direction
				// while a newer one is held leaves the newer one active.
				if (keyCode == p1ButtonDown) {
					p1ButtonDown = NO_DIRECTION_PRESSED;
					p1ControlCounter = 0;
				}
			}
			if (playerNum == 1) {
				if (keyCode == p2ButtonDown) {
					p2ButtonDown = NO_DIRECTION_PRESSED;
					p2ControlCounter = 0;
				}
			}
		}
		
		// Releasing R1 allows the next press to set a slam again.
		if (playerNum == 0 && keyCode == OuyaController.BUTTON_R1) {
			p1R1Down = false;
		} else if (playerNum == 1 && keyCode == OuyaController.BUTTON_R1) {
			p2R1Down = false;
		}
		return true;
	}
	
	@SuppressWarnings("unused")
	private void setupTest1() {
		// Sets a fixed arrangement of cells; it needs the grid to be populated.
		atPosition(18, 2).teamId = -1;
		atPosition(19, 2).teamId = -1;
		atPosition(20, 2).teamId = -1;
		atPosition(21, 2).teamId = -1;
		atPosition(17, 6).teamId = 1;
		
		atPosition(12, 8).teamId = 1;
		atPosition(12, 9).teamId = 1;
		atPosition(11, 8).teamId = 1;
		atPosition(10, 8).teamId = 1;
	}
}
