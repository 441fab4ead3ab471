/*
 * Runs the menu and loading screens as a state machine keyed by the static state number.
 * updateState calls one update method per frame for the current state. On its first call after a
 * change (entering) that method builds a SceneNode tree under Game.root, and later calls react to
 * selection and actionPending, which dispatchKey sets from key codes. changeState pushes the state
 * being left and its selection onto stateStack for most screens, and popState restores them, so
 * back keys return to earlier menus. render paints the background, the tree, and extra sprites for
 * the trophy (8) and level-grid (16) screens. Starting a level hands control to Game.hud through
 * TextRenderer.setHost.
 */
package unnamed;

import TeddyFactory.TeddyFactoryMain;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ScreenState implements GameHost, Drawable {
	/**
	 * loadTables fills these ten arrays in declaration order from stream 82. xPositions and
	 * yPositions give the tile position of each level, indexed from zero, and the cursor sits at
	 * that position plus (8, 6).
	 */
	public static int[] xPositions;
	public static int[] yPositions;
	/**
	 * Read from the same stream as the positions, between yPositions and slotX.
	 */
	public static int[] widths;
	public static int[] heights;
	/**
	 * Positions of the five trophy slots; render draws slotSprite at each one, and placeIcon
	 * centres a trophy icon on it.
	 */
	public static int[] slotX;
	public static int[] slotY;
	/**
	 * Positions of the five iconSprites on the level grid; iconX and iconY are read once and
	 * applied when each sprite is created.
	 */
	public static int[] iconX;
	public static int[] iconY;
	/**
	 * Positions of the four markerSprites on the level grid, one per marker frame.
	 */
	public static int[] markerX;
	public static int[] markerY;
	/**
	 * Which of the three timed splashes of loading stage 1 is current; being static, it keeps its
	 * value across instances and re-entries.
	 */
	public static int splashStep;
	/**
	 * True while the suspended screen (26) is shown; pauseGame does not suspend again while it is
	 * set.
	 */
	public boolean paused;
	/**
	 * State left by the last changeState or popState; the level-end screens compare it with 26 so
	 * that resuming from a suspend does not repeat their scoring or restart work.
	 */
	public static int previousState;
	/**
	 * Current screen number, dispatched by updateState; states 0 and 1 are loading, 2 is the
	 * title, and states from 2 up are pushed onto the stack on leaving, except 16, 20 and 21.
	 */
	public static int state;
	/**
	 * State that initLoading switches to once setup is done.
	 */
	public int startState;
	/**
	 * Set by every state change; each update method builds its scene only while this is true and
	 * clears it at once.
	 */
	public boolean entering;
	/**
	 * Set when the typing screen (25) finishes; updateStartLevel then starts the game instead of
	 * showing it again.
	 */
	public boolean storySeen;
	/**
	 * Back stack of (state, selection) pairs with room for 13 entries, -1 marking unused slots;
	 * only entries below stackDepth are valid.
	 */
	public int[][] stateStack;
	public int stackDepth;
	/**
	 * Target of goToReturnState after name entry; it starts at the title (2), and updateWarning
	 * sets it to the game-mode screen (5).
	 */
	public int returnState;
	/**
	 * Text id per grade, indexed by Game.grade, so grades 0..9 map to the ten entries.
	 */
	public static final int[] gradeTexts;
	/**
	 * Milliseconds each loading splash stays on screen, added to currentTime to form deadline.
	 */
	public short loadDelay;
	public long deadline;
	/**
	 * Loading sub-stage 0..6 used by updateLoading; render also uses it to paint a white
	 * background until the music prompt (stage 3) is reached.
	 */
	public int loadStage;
	/**
	 * Answer to the music prompt of loading stage 3; applied through Game.setAudioEnabled when
	 * loading ends.
	 */
	public boolean musicOn;
	/**
	 * Content group made by openScene that every screen builder adds its rows to; clearScene sets
	 * it back to null.
	 */
	public SceneNode scene;
	/**
	 * Tiled background built lazily by ensureBackground and dropped by clearScene.
	 */
	public TileLayer background;
	/**
	 * Two-entry label lists used by buildChoices; their length must match selectionLimit (2) on
	 * the game-mode, statistics and intro screens.
	 */
	public static final int[] levelProgressTexts;
	public static final int[] introTexts;
	/**
	 * Seven title menu labels, shown one at a time in sceneLabel; the index is the selection that
	 * updateTitle acts on.
	 */
	public static final int[] titleTexts;
	/**
	 * Labels of the five pause rows, in the order updatePause tests selection; entry 0 is reused
	 * alone on the suspended screen.
	 */
	public static final int[] pauseTexts;
	/**
	 * Labels of the three option rows, in the order updateOptions tests selection.
	 */
	public static final int[] optionTexts;
	/**
	 * Selection marker nodes, one per row of the current menu; updateSelectionSprites flips the
	 * marker at previousSelection off and the one at selection on, so both indices must be filled.
	 */
	public static SceneNode[] buttons;
	public static SceneNode sceneLabel;
	public static SceneNode musicToggle;
	public static SceneNode sfxToggle;
	public static SceneNode scrollArea;
	/**
	 * Number of items cycled by the horizontal codes 64 and 4096; zero means those keys leave
	 * selection alone.
	 */
	public static int selectionLimit;
	/**
	 * Number of items cycled by the vertical codes 256 and 1024; zero disables them the same way.
	 */
	public static int selectionLimitAlt;
	public static int selection;
	public static int previousSelection;
	/**
	 * Confirm flag set by the codes 512, 65536 and 2097152, read and cleared by the update
	 * methods; every key event and state change also clears it.
	 */
	public static boolean actionPending;
	/**
	 * -1 or +1 after a left or right code and 0 after any other key event; scrollText multiplies
	 * it by the scroll step.
	 */
	public static int direction;
	/**
	 * Trophy icons, one for each of the five low bits of Game.trophyMask, drawn by render only on
	 * the trophy screen.
	 */
	public static AnimatedSprite icon1;
	public static AnimatedSprite icon2;
	public static AnimatedSprite icon3;
	public static AnimatedSprite icon4;
	public static AnimatedSprite icon5;
	/**
	 * Text input node of the name-entry screen (21); dispatchKey forwards keys to it while that
	 * state is active.
	 */
	public SceneNode panel;
	/**
	 * One tile sprite per level, created by buildLevelGrid and cleared by clearScene.
	 */
	public Sprite[] levelTiles;
	/**
	 * Level-grid cursor, created when loading ends and moved by dispatchKey and buildLevelGrid; it
	 * is drawn only in state 16.
	 */
	public static Sprite cursor;
	public Sprite[] iconSprites;
	/**
	 * Grid decorations created once per instance by buildLevelGrid and kept across clearScene.
	 */
	public Sprite[] markerSprites;
	/**
	 * False until buildLevelGrid has placed every sprite; render draws no grid sprites and no
	 * overlay in state 16 while it is false.
	 */
	public boolean boardActive;
	/**
	 * When set, drawn eight times along the top edge at 22-pixel steps on the trophy screen.
	 */
	public Sprite tileProto;
	/**
	 * Shelf slot sprite and its overlay, created on the first trophy visit and reused; render
	 * places the overlay at slot 4 shifted by (6, 1).
	 */
	public Sprite slotSprite;
	public Sprite slotOverlay;
	/**
	 * Zero-based level under the grid cursor; the confirm stores it plus one as
	 * Game.selectedLevel.
	 */
	public int cursorIndex;
	/**
	 * Hint presets: a hint index, the unlocked-level count that selects the preset, then (kind,
	 * text id) pairs. presetOne holds seven pairs after its two header values, and the others hold
	 * one each.
	 */
	public static final int[] presetOne;
	public static final int[] presetTwo;
	public static final int[] presetThree;
	public static final int[] presetFour;
	/**
	 * Root of the hint screen built by buildHintBox.
	 */
	public SceneNode tempScene;
	public boolean confirmed;
	/**
	 * Preset picked by matchPreset, walked pair by pair by advanceStep.
	 */
	public int[] currentPreset;
	/**
	 * Index of the hint pair on screen; it drops below zero when the back key is pressed on the
	 * first pair.
	 */
	public int presetStep;
	/**
	 * Hint layout nodes: advanceStep adds the kind image to hintFrame and the text to hintBox.
	 */
	public SceneNode hintFrame;
	public SceneNode hintBase;
	public SceneNode hintBox;
	/**
	 * State entered after the last hint pair; updateLevelGrid sets it to 16.
	 */
	public int hintReturnState;
	/**
	 * Loading counts: progress counts preload steps and totalSteps is the length of menuImages, so
	 * the bar shows progress * 100 / totalSteps percent. updateTyping reuses progress as its
	 * character count.
	 */
	public int progress;
	public int totalSteps;
	/**
	 * Fill rectangle whose width setProgress changes; null until buildProgressBar runs.
	 */
	public SceneNode progressBar;
	/**
	 * Number of splashes already added to the root; a splash is built only when this equals
	 * splashStep, so each one is added once.
	 */
	public int splashIndex;
	/**
	 * Layout unit set to 48 by initLoading; builders divide it for label widths and value offsets.
	 */
	public int scale;
	/**
	 * Image id lists passed one step at a time to TextRenderer.preloadNext, each ending in -1; the
	 * typing screen uses levelImages and loading uses menuImages.
	 */
	public static byte[] levelImages;
	public static byte[] menuImages;

	static {
		splashStep = 0;
		previousState = 0;
		state = 0;
		gradeTexts = new int[]{80, 81, 82, 83, 84, 85, 86, 87, 88, 89};
		levelProgressTexts = new int[]{52, 53};
		introTexts = new int[]{54, 55};
		titleTexts = new int[]{56, 58, 59, 57, 61, 60, 62};
		pauseTexts = new int[]{69, 61, 63, 64, 62};
		optionTexts = new int[]{63, 64, 65};
		// Five marker slots, enough for the largest menu, the pause menu.
		buttons = new SceneNode[]{null, null, null, null, null};
		sceneLabel = null;
		musicToggle = null;
		sfxToggle = null;
		scrollArea = null;
		selectionLimit = 0;
		selectionLimitAlt = 0;
		selection = 0;
		previousSelection = 0;
		actionPending = false;
		direction = 0;
		icon1 = null;
		icon2 = null;
		icon3 = null;
		icon4 = null;
		icon5 = null;
		cursor = null;
		presetOne = new int[]{0, 0, 0, 93, 0, 94, 0, 95, 1, 96, 0, 97, 1, 98, -1, 99};
		presetTwo = new int[]{1, 10, 1, 100};
		presetThree = new int[]{2, 20, 1, 101};
		presetFour = new int[]{3, 30, 2, 102};
		levelImages = new byte[]{0, 43, 17, 18, 19, 45, 44, 28, 41, 27, 26, 47, 46, 48, 49, 21, 25, 48, 49, 21, 29, 50, 51, 42, 16, 40, 39, 15, 14, 69, 74, 72, 70, 73, 71, 20, -1};
		menuImages = new byte[]{0, 61, 52, 55, 24, 36, 38, 35, 31, 30, 34,
				58, 59, 23, 22, 60, 56, 20, 54, 53, 37, 57, 33, 32, 62, 63, 64,
				69, 74, 70, 72, 71, 73, -1};
	}

	/**
	 * Every field is reset here, so each new instance starts with an empty stack and no hints or
	 * story shown.
	 */
	public ScreenState(int startState) {
		this.paused = false;
		this.startState = 1;
		this.entering = true;
		this.storySeen = false;
		this.stateStack = new int[][]{{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
		this.stackDepth = 0;
		this.returnState = 2;
		this.loadDelay = 1500;
		this.deadline = 0L;
		this.loadStage = 0;
		this.musicOn = false;
		this.scene = null;
		this.background = null;
		this.panel = null;
		this.levelTiles = new Sprite[Game.LEVELS];
		this.iconSprites = null;
		this.markerSprites = null;
		this.boardActive = false;
		this.tileProto = null;
		this.slotSprite = null;
		this.slotOverlay = null;
		this.cursorIndex = 0;
		this.tempScene = null;
		this.confirmed = false;
		this.currentPreset = presetOne;
		this.presetStep = 0;
		this.hintFrame = null;
		this.hintBase = null;
		this.hintBox = null;
		this.hintReturnState = 0;
		this.progress = 0;
		this.totalSteps = 0;
		this.progressBar = null;
		this.splashIndex = 0;
		this.scale = 0;
		// state is below 2 at this point, so nothing is pushed; the next updateState runs
		// initLoading, which then switches to the startState assigned on the following line.
		this.changeState(0);
		this.startState = startState;
	}

	/**
	 * Restarts through state 0. If the current state is 2 or above and is not 16, 20 or 21,
	 * changeState first pushes it.
	 */
	public final void setStartState(int startState) {
		this.changeState(0);
		this.startState = startState;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public final int passThrough(int value) {
		return value;
	}

	/**
	 * Maps directions to the internal codes (up 256, down 1024, left 64, right 4096), with
	 * vertical winning when both are set. State 21 keeps the raw key code for the text input.
	 * Every call, releases included, clears actionPending and direction, so a confirm is seen only
	 * if an update runs before the next key event.
	 */
	public final void handleDirectionKey(int keyCode, boolean pressed, int vertical, int horizontal) {
		actionPending = false;
		direction = 0;
		if (pressed) {
			if (state != 21) {
				if (vertical == -1) {
					keyCode = 256;
				} else if (vertical == 1) {
					keyCode = 1024;
				} else if (horizontal == -1) {
					keyCode = 64;
				} else if (horizontal == 1) {
					keyCode = 4096;
				}
			}
			dispatchKey(keyCode);
		}
	}

	/**
	 * Called once per frame; state 13 and unknown states do nothing.
	 */
	public final void updateState() {
		System.out.println("mstate::" + state);
		switch (state) {
		case 0:
			initLoading();
			break;
		case 1:
			updateLoading();
			break;
		case 2:
			updateTitle();
			break;
		case 3:
			updateHelp();
			break;
		case 4:
			updateAbout();
			break;
		case 5:
			updateGameMode();
			break;
		case 6:
			updateExit();
			break;
		case 7:
			updateOptions();
			break;
		case 8:
			updateTrophies();
			break;
		case 9:
			updateIntro();
			break;
		case 10:
			updateResetProfile();
			break;
		case 11:
			updateLevelStats();
			break;
		case 12:
			updateProgressStats();
			break;
		case 13:
		default:
			break;
		case 14:
			updateStatistics();
			break;
		case 15:
			updateStartLevel();
			break;
		case 16:
			updateLevelGrid();
			break;
		case 17:
			updateLevelDone();
			break;
		case 18:
			updateTimeUp();
			break;
		case 19:
			updateLevelResult();
			break;
		case 20:
			updateWarning();
			break;
		case 21:
			updateNameEntry();
			break;
		case 22:
			updateHints();
			break;
		case 23:
			this.updatePause();
			// While the pause menu is up, Game.hud is still advanced by the frame time.
			if (Game.hud != null) {
				Game.hud.update(TeddyFactoryMain.frameTime);
			}
			break;
		case 24:
			updateQuitLevel();
			break;
		case 25:
			updateTyping();
			break;
		case 26:
			updateSuspended();
		}

	}

	/**
	 * Stops sounds on every call. It switches to the suspended screen only when not already
	 * suspended and not loading or paused; changeState pushes the interrupted state, and
	 * updateSuspended pops back to it.
	 */
	public final void pauseGame() {
		Game.stopSounds();
		System.gc();
		if (!this.paused && state != 26 && state != 1 && state != 23) {
			TeddyFactoryMain.suspended = true;
			this.changeState(26);
		}

	}

	/**
	 * Only stops sounds; the current state is left as it is.
	 */
	public final void restartGame() {
		Game.stopSounds();
	}

	/**
	 * Draws one frame on a fixed 240x320 area: clear, background, scene tree, per-state sprites,
	 * then the overlay.
	 */
	public final void render(Graphics graphics) {
		if (state < 2 && this.loadStage < 3) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(43775);
		}

		graphics.fillRect(0, 0, 240, 320);
		// After loading, a scene that is not ready shows only the waiting text; builders set
		// Game.sceneReady when their tree is complete.
		if (state > 1 && !Game.sceneReady) {
			renderSplash(graphics);
			return;
		}

		if (this.background != null) {
			this.background.draw(graphics);
		}

		if (Game.root != null) {
			Game.root.draw(graphics);
		}

		// Trophy screen extras are drawn after the tree. The slots come before the icons, so the
		// icons appear on top of them.
		if (state == 8) {
			if (this.tileProto != null) {
				for (int index = 0; index < 8; ++index) {
					this.tileProto.setPosition(index * 22, 0);
					this.tileProto.draw(graphics);
				}
			}

			if (this.slotSprite != null) {
				for (int index = 0; index < 5; ++index) {
					this.slotSprite.setPosition(slotX[index], slotY[index]);
					this.slotSprite.draw(graphics);
				}
			}

			if (this.slotOverlay != null) {
				this.slotOverlay.setPosition(slotX[4] + 6, slotY[4] + 1);
				this.slotOverlay.draw(graphics);
			}

			if (icon1 != null) {
				icon1.draw(graphics);
			}

			if (icon2 != null) {
				icon2.draw(graphics);
			}

			if (icon3 != null) {
				icon3.draw(graphics);
			}

			if (icon4 != null) {
				icon4.draw(graphics);
			}

			if (icon5 != null) {
				icon5.draw(graphics);
			}
		}

		// Level grid order is tiles, then icons, then markers, then the cursor, so the cursor is
		// drawn above everything else.
		if (state == 16) {
			if (!this.boardActive) {
				return;
			}

			for (int index = 0; index < Game.LEVELS; ++index) {
				if (this.levelTiles[index] != null) {
					this.levelTiles[index].draw(graphics);
				}
			}

			for (int index = 0; index < 5; ++index) {
				if (this.iconSprites[index] != null) {
					this.iconSprites[index].draw(graphics);
				}
			}

			for (int index = 0; index < 4; ++index) {
				if (this.markerSprites[index] != null) {
					this.markerSprites[index].draw(graphics);
				}
			}

			if (cursor != null) {
				cursor.draw(graphics);
			}
		}

		// The overlay is drawn only after loading and only when the root has at least one child.
		if (Game.root != null && Game.root.getChild(0) != null && state > 1) {
			Game.overlay().draw(graphics);
		}

	}

	/**
	 * Centres text 118 in font 1 at y 160: for a 100-pixel-wide text, x = (240 - 100) / 2 = 70.
	 */
	public static void renderSplash(Graphics graphics) {
		TextRenderer.selectFont(1);
		int width = TextRenderer.textWidthWithFont(ResourceLoader.getText(118), 1, true);
		TextRenderer.drawText(graphics, ResourceLoader.getText(118), (240 - width) / 2, 160, 0);
	}

	// Keys that are not consumed here go to the text input panel of state 21.
	private final void dispatchKey(int keyCode) {
		int x;
		int y;
		// Each case handles one internal code. States that cycle selection call
		// updateSelectionSprites right after, so the markers follow.
		switch (keyCode) {
		// Left: in state 21 the text panel gets the key, otherwise the selection steps back within
		// selectionLimit. direction is set even with no limit, which lets help and about pages
		// scroll.
		case 64:
			if (!actionPending) {
				if (state == 21) {
					this.panel.handleKey(keyCode);
				} else if (selectionLimit > 0) {
					previousSelection = selection;
					selection = TextRenderer.positiveMod(selection - 1, selectionLimit);
					updateSelectionSprites();
				}

				direction = -1;
			}
			return;
		// Up: on the grid it moves the cursor one level back and stops at zero; on menus it steps
		// back within selectionLimitAlt.
		case 256:
			if (!actionPending) {
				if (state == 21) {
					break;
				}

				if (state == 16) {
					if (this.cursorIndex > 0) {
						--this.cursorIndex;
						x = xPositions[this.cursorIndex] + 8;
						y = yPositions[this.cursorIndex] + 6;
						cursor.setPosition(x, y);
					}
					return;
				}

				if (selectionLimitAlt > 0) {
					previousSelection = selection;
					selection = TextRenderer.positiveMod(selection - 1, selectionLimitAlt);
					updateSelectionSprites();
				}
			}
			return;
		// Select: outside name entry this only flags a confirm.
		case 512:
			if (state == 21) {
				break;
			}
			actionPending = true;
			return;
		// Down: on the grid the cursor moves forward only while cursorIndex is below both
		// Game.unlockedLevels and 29. With three levels unlocked it can reach index 3, the first
		// locked level.
		case 1024:
			if (!actionPending) {
				if (state == 21) {
					break;
				}

				if (state == 16) {
					if (this.cursorIndex < Game.unlockedLevels && this.cursorIndex < 29) {
						++this.cursorIndex;
						x = xPositions[this.cursorIndex] + 8;
						y = yPositions[this.cursorIndex] + 6;
						cursor.setPosition(x, y);
					}
					return;
				}

				if (selectionLimitAlt > 0) {
					previousSelection = selection;
					selection = TextRenderer.positiveMod(selection + 1, selectionLimitAlt);
					updateSelectionSprites();
				}
			}
			return;
		// Right mirrors left with the step going forward and direction +1.
		case 4096:
			if (!actionPending) {
				if (state == 21) {
					this.panel.handleKey(keyCode);
				} else if (selectionLimit > 0) {
					previousSelection = selection;
					selection = TextRenderer.positiveMod(selection + 1, selectionLimit);
					updateSelectionSprites();
				}

				direction = 1;
			}
			return;
		// Confirm in every state, including name entry, where it accepts the typed name.
		case 65536:
			actionPending = true;
			return;
		// Left soft key: at the music prompt it answers with music on and advances loading to
		// stage 4. It also confirms in every state.
		case 2097152:
			if (state == 1 && this.loadStage == 3) {
				this.musicOn = true;
				++this.loadStage;
			}

			actionPending = true;
			return;
		// Right soft key: answers the music prompt with music off, otherwise acts as back. From
		// the title it opens exit and from the pause menu it resumes. On the suspended screen it
		// confirms, and the grid, options, statistics, help and result screens go to the title.
		// Hints step back one pair, and the remaining states pop the stack, except 0, 1 and 25.
		case 4194304:
			if (state == 1 && this.loadStage == 3) {
				this.musicOn = false;
				++this.loadStage;
			} else if (state == 2) {
				TextRenderer.menuState = 6;
				this.changeState(6);
			} else if (state == 23) {
				this.clearScene();
				Game.saveSettings();
				--this.stackDepth;
				Game.hud.resume();
				TextRenderer.setHost(Game.hud);
			} else if (state == 26) {
				actionPending = true;
			} else if (state == 16) {
				this.changeState(2);
			} else if (state == 17) {
				// After the last level, back is ignored on the level-done screen, so only the
				// confirm leaves it.
				if (Game.unlockedLevels < Game.LEVELS) {
					this.changeState(2);
				}
			} else if (state != 18 && state != 19) {
				if (state == 22) {
					this.advanceStep(-1);
				} else if (state == 7) {
					this.changeState(2);
				} else if (state == 14) {
					this.changeState(2);
				} else if (state == 3) {
					this.changeState(2);
				} else if (state != 1 && state != 25 && state != 0) {
					this.popState();
				}
			} else {
				this.changeState(2);
			}
			return;
		// Any other code goes to the text panel only on the name screen after it has been built.
		default:
			if (state == 21 && !this.entering) {
				break;
			}
			return;
		}

		this.panel.handleKey(keyCode);
	}

	/**
	 * The title screen swaps sceneLabel text instead of moving markers. The listed states move the
	 * marker from previousSelection to selection, and the others ignore selection.
	 */
	private static void updateSelectionSprites() {
		SceneNode[] group;
		switch (state) {
		case 2:
			sceneLabel.setContent(titleTexts[selection]);
			return;
		case 5:
			group = buttons;
			break;
		case 6:
			group = buttons;
			break;
		case 7:
			group = buttons;
			break;
		case 9:
			group = buttons;
			break;
		case 10:
			System.out.println("mSelectionID:" + selection);
			// $FALL-THROUGH$
		case 24:
			group = buttons;
			break;
		case 14:
			group = buttons;
			break;
		case 20:
			group = buttons;
			break;
		case 23:
			group = buttons;
			break;
		default:
			return;
		}

		group[previousSelection].setSelected(false);
		buttons[selection].setSelected(true);
	}

	/**
	 * Pushes the state being left with its selection, unless that state is loading, the grid, the
	 * warning or name entry, or the 13-entry stack is full. Popping therefore skips those screens.
	 * Selection and both limits reset, and entering makes the new state build its scene.
	 */
	private final void changeState(int newState) {
		if (state >= 2 && state != 20 && state != 21 && state != 16 && this.stackDepth < this.stateStack.length) {
			++this.stackDepth;
			this.stateStack[this.stackDepth - 1][0] = state;
			this.stateStack[this.stackDepth - 1][1] = selection;
		}

		previousState = state;
		state = newState;
		this.entering = true;
		actionPending = false;
		selectionLimit = 0;
		selectionLimitAlt = 0;
		selection = 0;
	}

	/**
	 * Used after name entry to go to returnState, pushing name entry is skipped since state 21 is
	 * never pushed.
	 */
	private final void goToReturnState() {
		this.changeState(this.returnState);
	}

	/**
	 * Restores the top stack entry. The caller must ensure stackDepth is at least 1, because an
	 * empty stack indexes entry -1 and throws. Unlike changeState, selection keeps the restored
	 * value so the rebuilt menu highlights the row that was chosen.
	 */
	private final void popState() {
		previousState = state;
		TextRenderer.menuState = state;
		state = this.stateStack[this.stackDepth - 1][0];
		selection = this.stateStack[this.stackDepth - 1][1];
		--this.stackDepth;
		this.entering = true;
		actionPending = false;
		selectionLimit = 0;
		selectionLimitAlt = 0;
	}

	/**
	 * Game setup runs once, guarded by Game.setupDone, so returning to state 0 through
	 * setStartState skips it and only re-reads scale and startState.
	 */
	private final void initLoading() {
		if (this.entering) {
			this.entering = false;
			if (!Game.setupDone) {
				if (!Game.started) {
					Game.started = true;
				}

				Game.init();
				Game.loadData();
				Game.textBank = 0;
				ResourceLoader.loadTexts(Game.textBank);
				Game.setupDone = true;
			}

			this.scale = 48;
			this.changeState(this.startState);
		}
	}

	/**
	 * Reads a 16-bit count and then that many signed 16-bit values; with DataInputStream these are
	 * big-endian. A count of zero gives an empty array.
	 */
	private static int[] readShortArray(DataInputStream stream) throws Exception {
		int[] values = new int[stream.readShort()];

		for (int index = 0; index < values.length; ++index) {
			values[index] = stream.readShort();
		}

		return values;
	}

	/**
	 * The reads must follow the stream's order. Any exception is swallowed, so arrays not yet
	 * reached keep their earlier value, which is null on the first run.
	 */
	private static void loadTables() {
		try {
			Assets.tableData = ResourceLoader.loadResource(81);
			DataInputStream stream = ResourceLoader.openStream(82);
			xPositions = readShortArray(stream);
			yPositions = readShortArray(stream);
			widths = readShortArray(stream);
			heights = readShortArray(stream);
			slotX = readShortArray(stream);
			slotY = readShortArray(stream);
			iconX = readShortArray(stream);
			iconY = readShortArray(stream);
			markerX = readShortArray(stream);
			markerY = readShortArray(stream);
			stream.close();
		} catch (Exception ignored) {
		}

	}

	private final void updateLoading() {
		if (this.entering) {
			this.entering = false;
			this.loadStage = 0;
			this.progress = 0;
			this.totalSteps = 0;
			int count = 0;

			// menuImages ends at -1, the only byte whose low 8 bits are 255. Its 33 entries before
			// that become totalSteps.
			while ((menuImages[count] & 255) != 255) {
				++count;
			}

			this.totalSteps += count;
		}

		// Stage 0 preloads. Stage 1 shows three timed splashes, and stage 2 a fourth followed by
		// the music prompt. Stage 3 waits for a soft key, stage 4 builds the progress screen, and
		// stage 5 keeps reading. Each false return from preloadNext during the waits counts one
		// step.
		switch (this.loadStage) {
		// Runs in one frame: preloads the splash images and tables, then sets sceneReady so render
		// draws the splashes.
		case 0:
			TextRenderer.preloadImage(12);
			TextRenderer.preloadImage(13);
			Game.preload();
			loadTables();
			TextRenderer.preloadImage(65);
			TextRenderer.preloadImage(67);
			TextRenderer.preloadImage(68);
			this.splashIndex = 0;
			this.loadStage = 1;
			Game.sceneReady = true;
			break;
		case 1:
			// splashStep is static, so the splash position survives re-entering this state. Each
			// splash is added once, when splashIndex catches up, and stays for loadDelay (1500
			// ms).
			switch (splashStep) {
			case 0:
				if (this.splashIndex == 0) {
					this.splashIndex = 1;
					// Each splash ends loadDelay after it appears, 1500 ms with the default.
					this.deadline = TeddyFactoryMain.currentTime + this.loadDelay;
					Game.resetRoot();
					SceneNode.addImage(Game.root, 67);
				}
				break;
			case 1:
				if (this.splashIndex == 1) {
					this.splashIndex = 2;
					this.deadline = TeddyFactoryMain.currentTime + this.loadDelay;
					Game.resetRoot();
					SceneNode.addImage(Game.root, 68);
				}
				break;
			case 2:
				if (this.splashIndex == 2) {
					this.splashIndex = 3;
					this.deadline = TeddyFactoryMain.currentTime + this.loadDelay;
					Game.resetRoot();
					SceneNode.addImage(Game.root, 65);
				}
			}

			if (TeddyFactoryMain.currentTime >= this.deadline) {
				switch (splashStep) {
				case 0:
					++splashStep;
					break;
				case 1:
					++splashStep;
					break;
				case 2:
					// After the third splash, its three images are released and image 66 is
					// preloaded for the stage-2 splash.
					TextRenderer.releaseImage(65);
					TextRenderer.releaseImage(68);
					TextRenderer.releaseImage(67);
					TextRenderer.preloadImage(66);
					++splashStep;
					this.loadStage = 2;
				}
			} else if (!TextRenderer.preloadNext(menuImages)) {
				++this.progress;
			}
			break;
		case 2:
			if (this.splashIndex == 3) {
				this.splashIndex = 4;
				this.deadline = TeddyFactoryMain.currentTime + this.loadDelay;
				Game.resetRoot();
				SceneNode.addImage(Game.root, 66);
			}

			if (TeddyFactoryMain.currentTime >= this.deadline) {
				TextRenderer.releaseImage(66);
				Game.resetRoot();
				// Builds the music prompt: title text 74 and a line with texts 47 and 48. The two
				// soft-key codes in dispatchKey answer it.
				SceneNode group = SceneNode.addGroup(Game.root, true);
				SceneNode title = SceneNode.addChild(group);
				SceneNode.addText(title, 74, 16);
				SceneNode answers = SceneNode.addLine(group, false);
				SceneNode.addText(answers, 47, 0);
				SceneNode.addChild(answers);
				SceneNode.addText(answers, 48, 0);
				this.loadStage = 3;
			} else if (!TextRenderer.preloadNext(menuImages)) {
				++this.progress;
			}
			break;
		case 3:
			if (!TextRenderer.preloadNext(menuImages)) {
				++this.progress;
			}
			break;
		case 4:
			// Builds the logo-and-bar screen only when preloading has not already reached
			// totalSteps, so a fast load goes to the title without it.
			if (this.progress < this.totalSteps) {
				this.openScene(-1, true);
				SceneNode.addImage(this.scene, 61);
				SceneNode.addChild(this.scene);
				buildProgressBar(this.scene);
				SceneNode.addChild(this.scene);
				Game.overlay();
				Game.setSoftKeys(false, false);
			}

			this.loadStage = 5;
			break;
		case 5:
			if (!TextRenderer.preloadNext(menuImages)) {
				++this.progress;
			} else {
				// Stage 6 matches no case, so nothing further is preloaded.
				this.loadStage = 6;
			}
		}

		// totalSteps is 33, so 20 steps give 20 * 100 / 33 = 60 percent. Leaving needs both 100
		// percent and a music answer (stage above 3).
		int percent = this.progress * 100 / this.totalSteps;
		this.setProgress(percent);
		if (percent >= 100 && this.loadStage > 3) {
			// The grid cursor is created here, so buildLevelGrid depends on loading having
			// finished. Sound is switched on only when music was chosen; otherwise it keeps its
			// value.
			cursor = new Sprite(20);
			Game.setAudioEnabled(this.musicOn);
			if (this.musicOn) {
				Game.soundEnabled = true;
			}

			this.changeState(2);
		}

	}

	/**
	 * Entering the title empties the whole back stack, so the title is always the bottom screen.
	 */
	private final void updateTitle() {
		if (this.entering) {
			this.stackDepth = 0;

			for (int index = 0; index < this.stateStack.length; ++index) {
				this.stateStack[index][0] = -1;
				this.stateStack[index][1] = -1;
			}

			this.entering = false;
			this.buildTitle();
			selectionLimit = 0;
			// Seven items, one per titleTexts entry, moved with the vertical codes.
			selectionLimitAlt = 7;
			// Sound 5 plays on entry only when both audio flags are on.
			if (Game.audioEnabled && Game.soundEnabled) {
				Game.playSound(5);
			}
		}

		if (actionPending) {
			actionPending = false;
			switch (selection) {
			case 0:
				// The first choice makes a profile with a fixed default name when none exists,
				// then goes to the intro screen either way.
				if (!Game.hasProfile) {
					Game.playerName = "玩家";
					Game.saveProfile();
					Game.writeSave(true);
					this.changeState(9);
				} else {
					this.changeState(9);
				}
				break;
			// The other title choices open trophies (8), options (7), statistics (14), about (4),
			// help (3) and exit (6).
			case 1:
				this.changeState(8);
				break;
			case 2:
				this.changeState(7);
				break;
			case 3:
				this.changeState(14);
				break;
			case 4:
				this.changeState(4);
				break;
			case 5:
				this.changeState(3);
				break;
			case 6:
				TextRenderer.menuState = 6;
				this.changeState(6);
			}

		}
	}

	private final void updateHelp() {
		if (this.entering) {
			this.entering = false;
			buildTextPage(5, 1);
			selectionLimit = 0;
			selectionLimitAlt = 0;
		} else if (direction != 0) {
			scrollText();
		}

	}

	private final void updateAbout() {
		if (this.entering) {
			this.entering = false;
			buildTextPage(20, 0);
			selectionLimit = 0;
			selectionLimitAlt = 0;
		} else if (direction != 0) {
			scrollText();
		}

	}

	private final void updateGameMode() {
		if (this.entering) {
			this.entering = false;
			buildChoices(30, levelProgressTexts);
			selectionLimit = 2;
			selectionLimitAlt = 0;
		}

		// Choice 0 opens the level grid in choose-level mode. Choice 1 starts a level straight
		// away with that mode off.
		if (actionPending) {
			actionPending = false;
			switch (selection) {
			case 0:
				Game.chooseLevel = true;
				this.changeState(16);
				break;
			case 1:
				Game.chooseLevel = false;
				this.changeState(15);
			}

		}
	}

	private final void updateExit() {
		if (this.entering) {
			this.entering = false;
			buildQuestion(54, 76);
			selectionLimit = 0;
			selectionLimitAlt = 2;
		}

		// Yes (0) saves, clears the scene, drops the session, turns audio off and quits through
		// ResourceLoader; no (1) pops back.
		if (actionPending) {
			switch (selection) {
			case 0:
				Game.writeSave(false);
				this.clearScene();
				Game.session = null;
				Game.setAudioEnabled(false);
				ResourceLoader.quit();
				break;
			case 1:
				this.popState();
				break;
			default:
				break;
			}

			actionPending = false;
		}

	}

	private final void updateOptions() {
		if (this.entering) {
			this.entering = false;
			buildOptions();
			selectionLimit = 3;
			selectionLimitAlt = 0;
		}

		// The three horizontal choices are music toggle, sound toggle and the reset-profile
		// question (10).
		if (actionPending) {
			actionPending = false;
			if (selection == 0) {
				toggleAudio();
			} else if (selection == 1) {
				toggleSound();
			} else if (selection == 2) {
				this.changeState(10);
			}

		}
	}

	private final void updateStatistics() {
		if (this.entering) {
			this.entering = false;
			selectionLimit = 2;
			selectionLimitAlt = 0;
			buildChoices(8, levelProgressTexts);
		}

		// Choice 0 opens the level statistics (11) and choice 1 the progress statistics (12).
		if (actionPending) {
			actionPending = false;
			switch (selection) {
			case 0:
				this.changeState(11);
				break;
			case 1:
				this.changeState(12);
			}

		}
	}

	/**
	 * Has no confirm handling; the back key pops out of it.
	 */
	private final void updateTrophies() {
		if (this.entering) {
			this.entering = false;
			selectionLimit = 0;
			selectionLimitAlt = 0;
			this.buildTrophyShelf();
		}

	}

	/**
	 * Page 0 shows stats 0..4. Confirms are swallowed, and only back leaves.
	 */
	private final void updateLevelStats() {
		if (this.entering) {
			this.entering = false;
			buildStatPage(9, 0);
			selectionLimit = 0;
			selectionLimitAlt = 0;
		}

		if (actionPending) {
			actionPending = false;
		}

	}

	private final void updateProgressStats() {
		if (this.entering) {
			// Page 1 shows stats 5..9, again left only through the back key.
			buildStatPage(10, 1);
			this.entering = false;
			selectionLimit = 0;
			selectionLimitAlt = 0;
		}

		if (actionPending) {
			actionPending = false;
		}

	}

	private final void updateIntro() {
		if (this.entering) {
			this.entering = false;
			selectionLimit = 2;
			selectionLimitAlt = 0;
			this.buildChoices(7, introTexts);
		}

		// Choice 0 goes to game mode. Choice 1 resets the player to the default name, saves, and
		// opens the warning (20).
		if (actionPending) {
			actionPending = false;
			switch (selection) {
			case 0:
				this.changeState(5);
				break;
			case 1:
				Game.playerName = "玩家";
				Game.saveProfile();
				Game.writeSave(true);
				this.changeState(20);
			}

		}
	}

	private final void updateResetProfile() {
		if (this.entering) {
			this.entering = false;
			selectionLimit = 0;
			selectionLimitAlt = 2;
			this.buildQuestion(13, 79);
		}

		// The profile is deleted only on yes (0) with a profile present; the stack is popped
		// either way.
		if (actionPending) {
			if (Game.hasProfile && selection == 0) {
				Game.deleteProfile();
				Game.writeSave(false);
			}

			actionPending = false;
			this.popState();
		}

	}

	/**
	 * Entry draws an empty coloured page. Each later frame preloads one levelImages step and
	 * rebuilds the page with one more character of text 45. The count wraps by the text length:
	 * with 10 characters, progress 10 shows one character again.
	 */
	private final void updateTyping() {
		if (this.entering) {
			this.entering = false;
			this.clearScene();
			this.scene = SceneNode.addBox(Game.root, 0);
			SceneNode.addRect(this.scene, 240, 320, 39147);
			this.progress = 0;
			Game.sceneReady = true;
			Game.setSoftKeys(false, false);
		} else if (TextRenderer.preloadNext(levelImages)) {
			this.storySeen = true;
			this.scene.getChild(1).text = ResourceLoader.getText(45);
			this.changeState(15);
		} else {
			this.clearScene();
			this.scene = SceneNode.addBox(Game.root, 0);
			SceneNode.addRect(this.scene, 240, 320, 39147);
			Game.sceneReady = true;
			String fullText = ResourceLoader.getText(45);
			String shownText = fullText.substring(0, this.progress % fullText.length() + 1);
			SceneNode.addString(this.scene, shownText, 16).setFont(2);
			++this.progress;
		}

	}

	private final void updateStartLevel() {
		if (this.entering) {
			this.entering = false;
			Game.stopSounds();
			// The typing screen (25) runs once per instance: it sets storySeen and comes back
			// here. Handing over to Game.hud empties the menu stack.
			if (this.storySeen) {
				this.clearScene();
				this.stackDepth = 0;
				if (Game.hud == null) {
					Game.hud = new HudState();
				} else {
					Game.hud.reset();
				}

				TextRenderer.setHost(Game.hud);
			} else {
				TextRenderer.menuState = 25;
				this.changeState(25);
			}
		}

	}

	/**
	 * The first preset whose level count equals Game.unlockedLevels wins; presetOne matches when
	 * none are unlocked. With no match, currentPreset is left null and false is returned.
	 */
	private final boolean matchPreset() {
		int unlocked = Game.unlockedLevels;
		this.currentPreset = null;
		if (unlocked == presetOne[1]) {
			this.currentPreset = presetOne;
			return true;
		} else if (unlocked == presetTwo[1]) {
			this.currentPreset = presetTwo;
			return true;
		} else if (unlocked == presetThree[1]) {
			this.currentPreset = presetThree;
			return true;
		} else if (unlocked == presetFour[1]) {
			this.currentPreset = presetFour;
			return true;
		} else {
			return false;
		}
	}

	private final void updateLevelGrid() {
		if (this.entering) {
			this.entering = false;
			this.boardActive = false;
			// An unshown hint diverts to the hint screen, which returns here afterwards.
			// updateHints is called at once so the first hint is built in this same frame. Hint
			// indices outside 0..3 count as shown.
			if (this.matchPreset()) {
				int hintIndex = this.currentPreset[0];
				boolean shown = hintIndex >= 0 && hintIndex < 4 ? Game.hintsShown[hintIndex] : true;
				if (!shown) {
					this.hintReturnState = 16;
					this.changeState(22);
					this.updateHints();
					return;
				}
			}

			this.buildLevelGrid();
			Game.setSoftKeys(true, true);
			selectionLimit = 0;
			selectionLimitAlt = 0;
		}

		// The cursor is zero-based but Game.selectedLevel is one-based: cursorIndex 4 selects
		// level 5.
		if (actionPending) {
			actionPending = false;
			int level = this.cursorIndex + 1;
			if (level >= 1 && level <= Game.LEVELS) {
				Game.selectedLevel = level;
			}

			this.changeState(15);
		}

	}

	/**
	 * Coming back from a suspend (26) skips selecting, recording and resetting the level, so the
	 * result is not counted twice.
	 */
	private final void updateLevelDone() {
		if (this.entering) {
			this.entering = false;
			System.out.println(previousState + ":" + 26);
			if (previousState != 26) {
				Game.selectLevel(Game.selectedLevel);
				Game.updateRecord(true);
				Game.resetLevel();
			}

			this.buildLevelDone();
			// When every level is unlocked the soft keys change, and dispatchKey ignores back
			// here, so the confirm to the grid is the only way out.
			if (Game.unlockedLevels == Game.LEVELS) {
				Game.setSoftKeys(true, false);
			}

			selectionLimit = 0;
			selectionLimitAlt = 0;
		}

		if (actionPending) {
			actionPending = false;
			this.changeState(16);
		}

	}

	private final void updateTimeUp() {
		if (this.entering) {
			this.entering = false;
			// After a suspend the level is not restarted again. The confirm returns to the grid.
			if (previousState != 26) {
				Game.restartLevel();
			}

			this.buildTimeUp();
			selectionLimit = 0;
			selectionLimitAlt = 0;
		}

		if (actionPending) {
			actionPending = false;
			this.changeState(16);
		}

	}

	private final void updateLevelResult() {
		if (this.entering) {
			this.entering = false;
			// updateRecord reports whether a new record was set, and that picks the result
			// message. The confirm starts another level directly with choose-level mode off.
			boolean newRecord = Game.updateRecord(false);
			Game.computeScore();
			this.buildResultBox(newRecord);
			selectionLimit = 0;
			selectionLimitAlt = 0;
		}

		if (actionPending) {
			actionPending = false;
			Game.chooseLevel = false;
			this.changeState(15);
		}

	}

	private final void updateWarning() {
		if (this.entering) {
			this.entering = false;
			buildQuestion(13, 75);
			selectionLimit = 0;
			selectionLimitAlt = 2;
		}

		// Yes (0) saves and goes to name entry with returnState 5, so accepting the name leads to
		// game mode; no (1) pops back.
		if (actionPending) {
			actionPending = false;
			switch (selection) {
			case 0:
				Game.writeSave(true);
				this.returnState = 5;
				this.changeState(21);
				break;
			case 1:
				this.popState();
			}

		}
	}

	private final void updateNameEntry() {
		if (this.entering) {
			this.entering = false;
			this.buildNamePanel();
			selectionLimit = 0;
			selectionLimitAlt = 0;
		}

		// The panel gets key 0 every frame, whether or not a key is pressed.
		this.panel.handleKey(0);
		if (actionPending) {
			actionPending = false;
			// Both limits are zero here and changeState reset selection, so a confirm takes the
			// typed name, saves the profile and moves to returnState.
			switch (selection) {
			case 0:
				Game.playerName = this.panel.getInput();
				Game.saveProfile();
				Game.writeSave(true);
				this.goToReturnState();
				break;
			default:
				this.popState();
			}
		}

	}

	/**
	 * Entry shows pair 0 of currentPreset. Each later confirm advances one pair, and back steps
	 * one pair back through dispatchKey.
	 */
	private final void updateHints() {
		if (this.entering) {
			this.entering = false;
			selectionLimit = 0;
			selectionLimitAlt = 0;
			this.presetStep = 0;
			this.advanceStep(0);
			Game.setSoftKeys(true, true);
			this.confirmed = false;
		}

		if (!this.confirmed) {
			this.confirmed = true;
		}

		if (actionPending && this.confirmed) {
			actionPending = false;
			this.advanceStep(1);
		}

	}

	// Presets hold a hint index, a level count, then pairs of (kind, text id).
	private final void advanceStep(int delta) {
		// Pair count is (length - 2) >> 1: presetOne has 16 entries, so 7 pairs with steps 0..6.
		// Back before the first pair pops the stack instead.
		this.presetStep += delta;
		if (this.presetStep < 0) {
			this.popState();
		} else if (this.presetStep < this.currentPreset.length - 2 >> 1) {
			// Pair offset is 2 + 2 * step; step 3 reads kind and text at offsets 8 and 9.
			int entry = 2 + (this.presetStep << 1);
			// Kind 2 uses image 38 and blinking text. Kinds 0 and 1 show frame 0 or 1 of image 36
			// on opposite sides of a spacer in hintFrame. Any other kind gets image 37 and no
			// extra image.
			SceneNode hint = this.buildHintBox(this.currentPreset[entry] == 2 ? 38 : 37);
			if (this.currentPreset[entry] == 1) {
				SceneNode.addChild(this.hintFrame);
				SceneNode.addImage(this.hintFrame, 36).getSprite().setFrame(1);
			} else if (this.currentPreset[entry] == 0) {
				SceneNode.addImage(this.hintFrame, 36).getSprite().setFrame(0);
				SceneNode.addChild(this.hintFrame);
			}

			SceneNode hintLine = SceneNode.addText(hint, this.currentPreset[entry + 1], 272);
			if (this.currentPreset[entry] == 2) {
				hintLine.setBlink(50);
			}

		} else {
			int hintIndex;
			// After the last pair the hint is marked shown, so updateLevelGrid skips it next time.
			// Control then moves to hintReturnState.
			if ((hintIndex = this.currentPreset[0]) >= 0 && hintIndex <= 4) {
				Game.hintsShown[hintIndex] = true;
			}

			this.changeState(this.hintReturnState);
		}
	}

	/**
	 * The five horizontal choices are resume, about (4), music toggle, sound toggle and quit level
	 * (24).
	 */
	private final void updatePause() {
		if (this.entering) {
			this.entering = false;
			System.gc();
			this.buildPauseMenu();
			selectionLimit = 5;
			selectionLimitAlt = 0;
		}

		if (actionPending) {
			actionPending = false;
			// Resume discards the menu scene, saves settings, drops one stack entry and hands
			// drawing and input back to Game.hud; the back key does the same.
			if (selection == 0) {
				this.clearScene();
				Game.saveSettings();
				--this.stackDepth;
				Game.hud.resume();
				TextRenderer.setHost(Game.hud);
			} else if (selection == 1) {
				this.changeState(4);
			} else if (selection == 2) {
				toggleAudio();
			} else if (selection == 3) {
				toggleSound();
			} else if (selection == 4) {
				this.changeState(24);
			}

		}
	}

	/**
	 * Either confirm or back resumes: the suspended flag and paused are cleared, settings are
	 * saved, and the pop returns to the interrupted screen.
	 */
	private final void updateSuspended() {
		if (this.entering) {
			this.entering = false;
			this.buildSuspended();
			this.paused = true;
		}

		if (actionPending) {
			actionPending = false;
			TeddyFactoryMain.suspended = false;
			this.paused = false;
			Game.saveSettings();
			this.popState();
		}

	}

	/**
	 * One-row variant of the pause menu holding pauseTexts[0], with its marker selected.
	 */
	private final void buildSuspended() {
		this.openScene(22, true);
		SceneNode.addChild(this.scene);
		SceneNode box = SceneNode.addBox(this.scene, 0);
		SceneNode.addChild(this.scene);
		SceneNode list = SceneNode.addGroup(buildFrame(box, 1, 13, 3, 56575, 39147), true);
		list.setWidth(this.scale / 2);
		SceneNode row = SceneNode.addLine(list, false);
		buttons[0] = SceneNode.addImage(row, 53);
		buttons[0].setSelected(false);
		SceneNode.addText(row, pauseTexts[0], 0);
		SceneNode.addChild(row);
		buttons[0].setSelected(true);
	}

	/**
	 * Flips Game.audioEnabled and shows label 49 for on or 50 for off. Both settings and the save
	 * file are written. musicToggle must exist, so this runs only from options or the pause menu.
	 */
	private static void toggleAudio() {
		boolean enabled;
		if (Game.audioEnabled) {
			musicToggle.setContent(50);
			enabled = false;
		} else {
			musicToggle.setContent(49);
			enabled = true;
		}

		Game.setAudioEnabled(enabled);
		Game.saveSettings();
		Game.writeSave(false);
	}

	/**
	 * Same flip for Game.soundEnabled, with labels 67 on and 68 off; only settings are saved.
	 */
	private static void toggleSound() {
		boolean enabled;
		if (!Game.soundEnabled) {
			sfxToggle.setContent(67);
			enabled = true;
		} else {
			sfxToggle.setContent(68);
			enabled = false;
		}

		Game.soundEnabled = enabled;
		Game.saveSettings();
	}

	private final void updateQuitLevel() {
		if (this.entering) {
			this.entering = false;
			buildQuestion(13, 76);
			selectionLimit = 0;
			selectionLimitAlt = 2;
		}

		// Yes (0) saves, ends the hud game, clears the in-game and suspended flags and returns to
		// the title, which empties the stack; no (1) pops back.
		if (actionPending) {
			switch (selection) {
			case 0:
				Game.writeSave(false);
				Game.hud.end();
				Game.inGame = false;
				Game.saveSettings();
				TeddyFactoryMain.suspended = false;
				this.changeState(2);
				break;
			case 1:
				this.popState();
			}

			actionPending = false;
		}

	}

	private final void clearScene() {
		// Static node references are cleared with the tree. buildChoices and buildQuestion only
		// create buttons that are null, so stale entries would point into the discarded scene.
		// render shows the waiting text until a builder sets sceneReady again.
		Game.sceneReady = false;
		Game.resetRoot();
		// Dropping background makes ensureBackground rebuild it for the next scene.
		this.background = null;
		this.scene = null;
		sceneLabel = null;

		for (int index = 0; index < buttons.length; ++index) {
			buttons[index] = null;
		}

		musicToggle = null;
		sfxToggle = null;
		scrollArea = null;
		icon1 = null;
		icon2 = null;
		icon3 = null;
		icon4 = null;
		icon5 = null;
		this.panel = null;
		this.tempScene = null;
		// Level tiles are dropped, but iconSprites, markerSprites, cursor and the shelf sprites
		// stay and are reused by the next grid or shelf.
		if (this.levelTiles != null) {
			for (int index = 0; index < Game.LEVELS; ++index) {
				this.levelTiles[index] = null;
			}
		}

		if (state == 15) {
			this.background = null;
		}

		System.gc();
	}

	/**
	 * Every menu page comes from here: a fresh tree with background, a vertical layout, an
	 * optional header and a content group in scene. A titleId of -1 leaves out the header, and
	 * withIcon adds image 54 behind the title.
	 */
	private final void openScene(int titleId, boolean withIcon) {
		this.clearScene();
		this.ensureBackground();
		SceneNode base = SceneNode.addBox(Game.root, 3);
		SceneNode layout = SceneNode.addGroup(base, true);
		if (titleId != -1) {
			SceneNode header = SceneNode.addGroup(layout, true);
			SceneNode titleBox = SceneNode.addBox(header, 1);
			if (withIcon) {
				SceneNode.addImage(titleBox, 54);
			}

			SceneNode.addText(titleBox, titleId, 16).setFont(2);
		}

		this.scene = SceneNode.addGroup(layout, true);
		this.scene.setSpacing(Game.menuSpacing());
		Game.setSoftKeys(true, true);
	}

	/**
	 * Logo image 61, then a selector row: arrow frame 0, label box, arrow frame 1. sceneLabel is
	 * rebuilt on each visit since clearScene nulls it, and it shows the item at selection, which
	 * can be a restored value.
	 */
	private final void buildTitle() {
		this.openScene(-1, true);
		SceneNode.addImage(this.scene, 61);
		SceneNode.addChild(this.scene);
		SceneNode selector = SceneNode.addLine(this.scene, true);
		SceneNode.addChild(this.scene);
		SceneNode.addChild(selector);
		SceneNode.addImage(selector, 23).getSprite().setFrame(0);
		SceneNode labelBox = SceneNode.addBox(selector, 0);
		SceneNode.addImage(labelBox, 54);
		if (sceneLabel == null) {
			sceneLabel = SceneNode.addText(labelBox, titleTexts[0], 16);
		}

		sceneLabel.setContent(titleTexts[selection]);
		SceneNode.addImage(selector, 23).getSprite().setFrame(1);
		SceneNode.addChild(selector);
	}

	/**
	 * Puts text textId in a scroll area framed 1% and 13% in from the screen edges. The arrow
	 * images 22 go to the scroll area with the down arrow first. Only the right soft key is shown.
	 */
	private final void buildTextPage(int titleId, int textId) {
		this.openScene(titleId, true);
		SceneNode.addChild(this.scene);
		SceneNode box = SceneNode.addBox(this.scene, 0);
		scrollArea = SceneNode.addScrollArea(buildFrame(box, 1, 13, 3, 56575, 39147), true);
		SceneNode content = SceneNode.addGroup(scrollArea, true);
		content.setAnchor(17);
		SceneNode.addText(content, textId, 256);
		SceneNode arrows = SceneNode.addLine(this.scene, true);
		SceneNode upArrow = SceneNode.addImage(arrows, 22);
		upArrow.getSprite().setFrame(0);
		SceneNode downArrow = SceneNode.addImage(arrows, 22);
		downArrow.getSprite().setFrame(1);
		scrollArea.setArrows(downArrow.getSprite(), upArrow.getSprite());
		Game.setSoftKeys(false, true);
		SceneNode.addChild(this.scene);
	}

	/**
	 * One row per text id, each with a marker from buttons, so textIds may hold at most five
	 * entries. The marker at selection starts selected.
	 */
	private final void buildChoices(int titleId, int[] textIds) {
		this.openScene(titleId, true);
		SceneNode.addChild(this.scene);
		SceneNode box = SceneNode.addBox(this.scene, 0);
		SceneNode.addChild(this.scene);
		buildFrame(box, 1, 30, 3, 56575, 39147);
		SceneNode list = SceneNode.addGroup(box, false);
		if (textIds != null) {
			for (int index = 0; index < textIds.length; ++index) {
				SceneNode row = SceneNode.addLine(list, false);
				if (buttons[index] == null) {
					buttons[index] = SceneNode.addImage(row, 53);
				}

				if (index == selection) {
					buttons[index].setSelected(true);
				} else {
					buttons[index].setSelected(false);
				}

				SceneNode.addText(row, textIds[index], 0);
				SceneNode.addChild(row);
			}
		}

	}

	/**
	 * Message textId above an answer line laid out as marker, text 47, spacer, text 48, marker.
	 * Selection 0 is the left answer, which callers treat as yes.
	 */
	private final void buildQuestion(int titleId, int textId) {
		this.openScene(titleId, true);
		SceneNode.addChild(this.scene);
		SceneNode box = SceneNode.addBox(this.scene, 0);
		SceneNode.addChild(this.scene);
		SceneNode content = SceneNode.addGroup(buildFrame(box, 1, 13, 3, 56575, 39147), true);
		SceneNode message = SceneNode.addGroup(content, true);
		SceneNode answers = SceneNode.addLine(content, true);
		SceneNode.addChild(message);
		SceneNode.addText(message, textId, 272);
		SceneNode.addChild(message);
		SceneNode.addChild(answers);
		if (buttons[0] == null) {
			buttons[0] = SceneNode.addImage(answers, 53);
		}

		SceneNode.addText(answers, 47, 16);
		SceneNode.addChild(answers);
		SceneNode.addText(answers, 48, 16);
		if (buttons[1] == null) {
			buttons[1] = SceneNode.addImage(answers, 53);
		}

		SceneNode.addChild(answers);
		buttons[0].setSelected(false);
		buttons[1].setSelected(false);
		buttons[selection].setSelected(true);
	}

	/**
	 * Shows the current and target scores, the grade text and the level rating. Label widths use
	 * scale / 5 and icon widths scale / 6, which are 9 and 8 with scale 48.
	 */
	private final void buildLevelDone() {
		this.openScene(11, true);
		SceneNode.addChild(this.scene);
		SceneNode firstBox = SceneNode.addBox(this.scene, 0);
		SceneNode.addImage(firstBox, 31);
		SceneNode firstRow = SceneNode.addLine(firstBox, false);
		SceneNode firstIcon = SceneNode.addImage(firstRow, 30);
		firstIcon.setWidth(this.scale / 6);
		firstIcon.getSprite().setFrame(0);
		SceneNode.addText(firstRow, 77, 0).setWidth(this.scale / 5);
		SceneNode.addChild(firstRow);
		SceneNode.addString(firstRow, Integer.toString(Game.currentScore), 0).setOffset(this.scale / 5);
		SceneNode.addChild(this.scene);
		SceneNode secondBox = SceneNode.addBox(this.scene, 0);
		SceneNode.addImage(secondBox, 31);
		SceneNode secondRow = SceneNode.addLine(secondBox, false);
		SceneNode secondIcon = SceneNode.addImage(secondRow, 30);
		secondIcon.setWidth(this.scale / 6);
		secondIcon.getSprite().setFrame(1);
		SceneNode.addText(secondRow, 78, 0).setWidth(this.scale / 5);
		SceneNode.addChild(secondRow);
		SceneNode.addString(secondRow, Integer.toString(Game.targetScore), 0).setOffset(this.scale / 5);
		// Game.grade must lie in 0..9, the range of gradeTexts.
		int gradeText = gradeTexts[Game.grade];
		SceneNode.addChild(this.scene);
		SceneNode gradeBox = SceneNode.addBox(this.scene, 0);
		SceneNode.addImage(gradeBox, 35);
		SceneNode gradeLabel = SceneNode.addText(gradeBox, gradeText, 0);
		gradeLabel.setAnchor(33);
		gradeLabel.setMargins(0, 0, 0, 12);
		SceneNode.addChild(this.scene);
		SceneNode ratingBox = SceneNode.addBox(this.scene, 0);
		SceneNode.addImage(ratingBox, 34);
		// Ratings are stored from zero, hence selectedLevel minus one. Ratings 2 and 0 move or
		// widen the image to fit their frame.
		int rating = Game.levelRating(Game.selectedLevel - 1);
		SceneNode ratingImage = SceneNode.addImage(ratingBox, 58);
		ratingImage.getSprite().setFrame(rating);
		if (rating == 2) {
			ratingImage.setOffset(98);
		} else if (rating == 0) {
			ratingImage.setWidth(115);
		}

		SceneNode.addChild(this.scene);
	}

	private final void buildTimeUp() {
		this.openScene(23, true);
		SceneNode.addChild(this.scene);
		SceneNode box = SceneNode.addBox(this.scene, 0);
		SceneNode.addChild(this.scene);
		SceneNode content = SceneNode.addGroup(buildFrame(box, 1, 13, 1, 56575, 39147), true);
		// Below the top grade the screen shows texts 103 and 104 with the reached grade; at the
		// top grade it shows text 2 alone. The answers 70 and 71 are plain text with no markers.
		if (Game.grade != Game.topGrade) {
			SceneNode.addText(content, 103, 272);
			SceneNode.addChild(content);
			SceneNode.addText(content, 104, 16);
			SceneNode gradeBox = SceneNode.addBox(content, 0);
			SceneNode.addImage(gradeBox, 60);
			SceneNode.addText(gradeBox, gradeTexts[Game.grade], 0);
		} else {
			SceneNode.addText(content, 2, 272);
		}

		SceneNode.addChild(content);
		SceneNode answers = SceneNode.addLine(content, false);
		SceneNode.addText(answers, 70, 0);
		SceneNode.addChild(answers);
		SceneNode.addText(answers, 71, 0);
	}

	/**
	 * Shows total score and time, with widths and offsets of scale / 2 (24). The message is text 4
	 * after a new record and 105 otherwise. The score string is also stored in HudState.scoreText.
	 */
	private final void buildResultBox(boolean newRecord) {
		this.openScene(53, true);
		SceneNode.addChild(this.scene);
		SceneNode box = SceneNode.addBox(this.scene, 0);
		SceneNode.addChild(this.scene);
		SceneNode content = SceneNode.addGroup(buildFrame(box, 1, 13, 3, 56575, 39147), true);
		SceneNode.addChild(content);
		SceneNode scoreBox = SceneNode.addBox(content, 3);
		SceneNode.addImage(scoreBox, 59);
		SceneNode scoreRow = SceneNode.addLine(scoreBox, true);
		SceneNode.addText(scoreRow, 106, 0).setWidth(this.scale / 2);
		SceneNode.addChild(scoreRow);
		HudState.scoreText = Integer.toString(Game.totalScore);
		SceneNode.addString(scoreRow, HudState.scoreText, 0).setOffset(this.scale / 2);
		SceneNode.addChild(content);
		SceneNode.addChild(content);
		SceneNode timeBox = SceneNode.addBox(content, 3);
		SceneNode.addImage(timeBox, 59);
		SceneNode timeRow = SceneNode.addLine(timeBox, true);
		SceneNode.addText(timeRow, 107, 0).setWidth(this.scale / 2);
		SceneNode.addChild(timeRow);
		SceneNode.addString(timeRow, HudState.timeText, 0).setOffset(this.scale / 2);
		SceneNode.addChild(content);
		SceneNode.addChild(content);
		if (newRecord) {
			SceneNode.addText(content, 4, 272);
		} else {
			SceneNode.addText(content, 105, 272);
		}

		SceneNode.addChild(content);
		SceneNode answers = SceneNode.addLine(content, false);
		SceneNode.addText(answers, 70, 0);
		SceneNode.addChild(answers);
		SceneNode.addText(answers, 71, 0);
	}

	/**
	 * Three rows in optionTexts order, with the current music and sound labels. Any error is
	 * printed and swallowed, which can leave a part-built scene.
	 */
	private final void buildOptions() {
		try {
			this.openScene(15, true);
			SceneNode.addChild(this.scene);
			SceneNode box = SceneNode.addBox(this.scene, 0);
			SceneNode.addChild(this.scene);
			SceneNode list = SceneNode.addGroup(buildFrame(box, 1, 13, 8, 56575, 39147), true);
			SceneNode audioRow = SceneNode.addLine(list, false);
			buttons[0] = SceneNode.addImage(audioRow, 53);
			buttons[0].setSelected(false);
			SceneNode.addText(audioRow, optionTexts[0], 0);
			if (Game.audioEnabled) {
				musicToggle = SceneNode.addText(audioRow, 49, 0);
			} else {
				musicToggle = SceneNode.addText(audioRow, 50, 0);
			}

			SceneNode.addText(audioRow, 72, 0);
			SceneNode.addChild(audioRow);
			SceneNode soundRow = SceneNode.addLine(list, false);
			buttons[1] = SceneNode.addImage(soundRow, 53);
			buttons[1].setSelected(false);
			SceneNode.addText(soundRow, optionTexts[1], 0);
			if (Game.soundEnabled) {
				sfxToggle = SceneNode.addText(soundRow, 67, 0);
			} else {
				sfxToggle = SceneNode.addText(soundRow, 68, 0);
			}

			SceneNode.addText(soundRow, 72, 0);
			SceneNode.addChild(soundRow);
			SceneNode resetRow = SceneNode.addLine(list, false);
			buttons[2] = SceneNode.addImage(resetRow, 53);
			buttons[2].setSelected(false);
			SceneNode.addText(resetRow, optionTexts[2], 0);
			SceneNode.addChild(resetRow);
			buttons[selection].setSelected(true);
		} catch (Throwable error) {
			System.out.println(new StringBuffer().append("error:").append(error.toString()).toString());
			error.printStackTrace();
		}

	}

	/**
	 * Label width and value offset are scale / 4, so 12 with scale 48. ensureBackground does
	 * nothing after its first build apart from setting sceneReady.
	 */
	private final void addLabelValue(SceneNode parent, String label, int value) {
		this.ensureBackground();
		SceneNode.addImage(parent, 59);
		SceneNode row = SceneNode.addLine(parent, true);
		SceneNode.addString(row, label, 0).setWidth(this.scale / 4);
		SceneNode.addChild(row);
		SceneNode.addString(row, Integer.toString(value), 0).setOffset(this.scale / 4);
	}

	private final void buildStatPage(int titleId, int page) {
		this.openScene(titleId, true);
		SceneNode.addChild(this.scene);
		// Page 0 lists stats 0..4 and page 1 stats 5..9. A value index outside 0..10 shows -1, but
		// statNames is indexed without that check.
		int first = 5 * page;

		for (int offset = 0; offset < 5; ++offset) {
			SceneNode box = SceneNode.addBox(this.scene, 0);
			SceneNode.addChild(this.scene);
			int statIndex = first + offset;
			this.addLabelValue(box, Game.statNames[first + offset],
					statIndex >= 0 && statIndex <= 10 ? Game.statValues[statIndex] : -1);
		}

		Game.setSoftKeys(false, true);
	}

	/**
	 * Draws its own coloured base instead of the tiled background, plus eight shelf images 62 and
	 * title text 17.
	 */
	private final void buildTrophyShelf() {
		this.clearScene();
		SceneNode base = SceneNode.addBox(Game.root, 3);
		SceneNode.addRect(base, 240, 320, 1616086);
		SceneNode shelf = SceneNode.addGroup(base, true);
		shelf.setAnchor(20);
		SceneNode topRow = SceneNode.addLine(shelf, false);
		SceneNode.addChild(shelf);
		SceneNode.addLine(shelf, false);

		for (int index = 0; index < 8; ++index) {
			SceneNode.addImage(SceneNode.addGroup(topRow, false), 62);
		}

		if (this.slotSprite == null) {
			this.slotSprite = new Sprite(63);
		}

		if (this.slotOverlay == null) {
			this.slotOverlay = new Sprite(64);
		}

		SceneNode titleBox = SceneNode.addBox(base, 3);
		SceneNode titleGroup = SceneNode.addGroup(titleBox, true);
		SceneNode.addText(titleGroup, 17, 16).setFont(2);
		SceneNode.addChild(titleGroup);
		// clearScene at the top nulls icon1..icon5, so each visit creates a new icon for every set
		// bit of Game.trophyMask. Game.trophyBit holds that bit while the AnimatedSprite is built.
		byte mask = Game.trophyMask;
		if ((mask & 1) != 0 && icon1 == null) {
			Game.trophyBit = 1;
			icon1 = new AnimatedSprite(107);
		}

		if (icon1 != null) {
			this.placeIcon(icon1, 0);
		}

		if ((mask & 2) != 0 && icon2 == null) {
			Game.trophyBit = 2;
			icon2 = new AnimatedSprite(107);
		}

		if (icon2 != null) {
			this.placeIcon(icon2, 1);
		}

		if ((mask & 4) != 0 && icon3 == null) {
			Game.trophyBit = 4;
			icon3 = new AnimatedSprite(107);
		}

		if (icon3 != null) {
			this.placeIcon(icon3, 2);
		}

		if ((mask & 8) != 0 && icon4 == null) {
			Game.trophyBit = 8;
			icon4 = new AnimatedSprite(107);
		}

		if (icon4 != null) {
			this.placeIcon(icon4, 3);
		}

		if ((mask & 16) != 0 && icon5 == null) {
			Game.trophyBit = 16;
			icon5 = new AnimatedSprite(107);
		}

		if (icon5 != null) {
			this.placeIcon(icon5, 4);
		}

		Game.setSoftKeys(false, true);
		Game.sceneReady = true;
	}

	/**
	 * Centres the icon horizontally on the slot: slotX 40 with a 30-pixel slot gives x = 55.
	 */
	private final void placeIcon(AnimatedSprite icon, int index) {
		icon.setPosition(slotX[index] + this.slotSprite.getWidth() / 2, slotY[index]);
	}

	private final void buildLevelGrid() {
		this.clearScene();
		SceneNode base = SceneNode.addBox(Game.root, 3);
		SceneNode.addRect(base, 240, 320, 1477392);
		if (this.iconSprites == null) {
			this.iconSprites = new Sprite[5];
		}

		for (int index = 0; index < 5; ++index) {
			if (this.iconSprites[index] == null) {
				this.iconSprites[index] = new Sprite(33);
				this.iconSprites[index].setPosition(iconX[index], iconY[index]);
			}
		}

		if (this.markerSprites == null) {
			this.markerSprites = new Sprite[4];
		}

		for (int index = 0; index < 4; ++index) {
			if (this.markerSprites[index] == null) {
				this.markerSprites[index] = new Sprite(32);
				this.markerSprites[index].setFrame(index);
				this.markerSprites[index].setPosition(markerX[index], markerY[index]);
			}
		}

		// The cursor starts at the first level with rating -1 or at level 29, whichever comes
		// first. For ratings 2, 1, -1 it lands on index 2 at xPositions[2] + 8.
		this.cursorIndex = -1;
		int cursorX = 0;
		int cursorY = 0;

		for (int level = 0; level < Game.LEVELS; ++level) {
			int rating = Game.levelRating(level);
			int tileX = xPositions[level];
			int tileY = yPositions[level];
			if ((rating == -1 || level == 29) && this.cursorIndex == -1) {
				this.cursorIndex = level;
				cursorX = tileX + 8;
				cursorY = tileY + 6;
			}

			// Ratings 0..2 use sprite 56 with the rating as its frame; any other rating uses
			// sprite 57.
			if (rating != 0 && rating != 1 && rating != 2) {
				this.levelTiles[level] = new Sprite(57);
			} else {
				this.levelTiles[level] = new Sprite(56);
				this.levelTiles[level].setFrame(rating);
			}

			this.levelTiles[level].setPosition(tileX, tileY);
		}

		// If no level qualifies, the cursor sits at level 0 but Game.selectLevel gets 30;
		// otherwise it gets the zero-based cursor index.
		int current;
		if (this.cursorIndex != -1) {
			current = this.cursorIndex;
		} else {
			cursorX = xPositions[0] + 8;
			cursorY = yPositions[0] + 6;
			current = 30;
		}

		Game.selectLevel(current);
		cursor.setPosition(cursorX, cursorY);
		this.boardActive = true;
		Game.sceneReady = true;
	}

	/**
	 * Text input starts with the player's name, or text 129 when the name is empty. Texts 91 and
	 * 92 label the middle and left key lines, and the right line stays empty.
	 */
	private final void buildNamePanel() {
		this.openScene(21, true);
		SceneNode.addChild(this.scene);
		SceneNode box = SceneNode.addBox(this.scene, 0);
		SceneNode.addChild(this.scene);
		SceneNode content = SceneNode.addGroup(buildFrame(box, 1, 20, 3, 56575, 39147), true);
		SceneNode.addChild(content);
		SceneNode.addText(content, 90, 0);
		SceneNode.addChild(content);
		SceneNode inputBox = SceneNode.addBox(content, 0);
		SceneNode.addImage(inputBox, 60);
		SceneNode.addChild(content);
		this.panel = SceneNode.addTextInput(inputBox, 1, Game.playerName.equals("") ? ResourceLoader.getText(129) : Game.playerName, 6, 0);
		this.panel.setCursorBlink(16776960, 500);
		SceneNode leftKey = SceneNode.addLine(content, false);
		leftKey.setAnchor(4);
		SceneNode middleKey = SceneNode.addLine(content, false);
		middleKey.setAnchor(4);
		SceneNode rightKey = SceneNode.addLine(content, true);
		rightKey.setAnchor(4);
		SceneNode.addText(middleKey, 91, 0);
		SceneNode.addText(leftKey, 92, 0);
	}

	/**
	 * Clears the scene and builds a column of spacers, hintFrame, and hintBase with a box holding
	 * imageId. The box is returned so advanceStep can add the hint text to it.
	 */
	private final SceneNode buildHintBox(int imageId) {
		this.clearScene();
		this.ensureBackground();
		this.tempScene = SceneNode.addBox(Game.root, 0);
		SceneNode column = SceneNode.addGroup(this.tempScene, false);
		SceneNode.addChild(column);
		this.hintFrame = SceneNode.addLine(column, false);
		this.hintBase = SceneNode.addLine(column, false);
		SceneNode.addChild(column);
		this.hintBox = SceneNode.addBox(this.hintBase, 0);
		SceneNode.addImage(this.hintBox, imageId);
		SceneNode.addChild(column);
		return this.hintBox;
	}

	/**
	 * Five rows in pauseTexts order, the order updatePause tests. Rows 2 and 3 also carry the
	 * current music and sound labels. The marker at selection starts selected.
	 */
	private final void buildPauseMenu() {
		this.openScene(22, true);
		SceneNode.addChild(this.scene);
		SceneNode box = SceneNode.addBox(this.scene, 0);
		SceneNode.addChild(this.scene);
		SceneNode list = SceneNode.addGroup(buildFrame(box, 1, 13, 3, 56575, 39147), true);
		list.setWidth(this.scale / 2);
		SceneNode row = SceneNode.addLine(list, false);
		buttons[0] = SceneNode.addImage(row, 53);
		buttons[0].setSelected(false);
		SceneNode.addText(row, pauseTexts[0], 0);
		SceneNode.addChild(row);
		row = SceneNode.addLine(list, false);
		buttons[1] = SceneNode.addImage(row, 53);
		buttons[1].setSelected(false);
		SceneNode.addText(row, pauseTexts[1], 0);
		SceneNode.addChild(row);
		row = SceneNode.addLine(list, false);
		buttons[2] = SceneNode.addImage(row, 53);
		buttons[2].setSelected(false);
		SceneNode.addText(row, pauseTexts[2], 0);
		if (Game.audioEnabled) {
			musicToggle = SceneNode.addText(row, 49, 0);
		} else {
			musicToggle = SceneNode.addText(row, 50, 0);
		}

		SceneNode.addText(row, 72, 0);
		SceneNode.addChild(row);
		row = SceneNode.addLine(list, false);
		buttons[3] = SceneNode.addImage(row, 53);
		buttons[3].setSelected(false);
		SceneNode.addText(row, pauseTexts[3], 0);
		if (Game.soundEnabled) {
			sfxToggle = SceneNode.addText(row, 67, 0);
		} else {
			sfxToggle = SceneNode.addText(row, 68, 0);
		}

		SceneNode.addText(row, 72, 0);
		SceneNode.addChild(row);
		row = SceneNode.addLine(list, false);
		buttons[4] = SceneNode.addImage(row, 53);
		buttons[4].setSelected(false);
		SceneNode.addText(row, pauseTexts[4], 0);
		SceneNode.addChild(row);
		buttons[selection].setSelected(true);
	}

	/**
	 * The full bar is 205 pixels, so 60 percent gives 60 * 205 / 100 = 123. Values outside 0..100
	 * and calls made before the bar exists are ignored.
	 */
	private final void setProgress(int percent) {
		if (percent >= 0 && percent <= 100 && this.progressBar != null) {
			int width = percent * 205 / 100;
			this.progressBar.setSize(width, 15);
			this.progressBar.setAnchor(36);
		}
	}

	/**
	 * Scrolls vertically by Game.scrollStep in the direction of the last horizontal key.
	 * scrollArea must have been built by buildTextPage.
	 */
	private static void scrollText() {
		int offset = Game.scrollStep * direction;
		scrollArea.scroll(0, offset);
	}

	// Margins and inset are percentages of the 240x320 screen; the border is kept equally thick on both axes.
	private static SceneNode buildFrame(SceneNode parent, int marginX, int marginY, int inset,
			int outerColor, int innerColor) {
		// Worked example with margins 1 and 13 and inset 3: the outer rect is 235x236 and the
		// border rect 230x230. Parity makes that 231x230, and the 4 versus 6 difference trims the
		// width to 229. The returned content rect is 220x217.
		int outerWidth = 240 * (100 - (marginX << 1)) / 100;
		int outerHeight = 320 * (100 - (marginY << 1)) / 100;
		SceneNode.addRect(parent, outerWidth, outerHeight, outerColor);
		int borderWidth = 240 * (100 - (marginX + 1 << 1)) / 100;
		int borderHeight = 320 * (100 - (marginY + 1 << 1)) / 100;
		int innerWidth = borderWidth + (outerWidth - borderWidth) % 2;
		int innerHeight = borderHeight + (outerHeight - borderHeight) % 2;
		if (outerWidth - innerWidth != outerHeight - innerHeight) {
			if (outerWidth - innerWidth < outerHeight - innerHeight) {
				innerWidth -= Math.abs(outerWidth - innerWidth - (outerHeight - innerHeight));
			} else {
				innerHeight -= Math.abs(outerWidth - innerWidth - (outerHeight - innerHeight));
			}
		}

		SceneNode.addRect(parent, innerWidth, innerHeight, innerColor);
		return SceneNode.addRect(parent, 240 * (100 - (marginX + inset << 1)) / 100,
				320 * (100 - (marginY + inset << 1)) / 100, innerColor);
	}

	/**
	 * An 11x14 tile layer of image 52 with every cell set to tile 1, built once until clearScene
	 * drops it. Each call marks the scene ready.
	 */
	private final void ensureBackground() {
		if (this.background == null) {
			this.background = new TileLayer(11, 14, 52);
			this.background.setPosition(0, 0);

			for (int column = 0; column < 11; ++column) {
				for (int row = 0; row < 14; ++row) {
					this.background.setTile(column, row, 1);
				}
			}
		}

		Game.sceneReady = true;
	}

	/**
	 * A 205x15 track in colour 43775 with a zero-width fill rect on top, followed by image 55.
	 * setProgress(0) then resets the fill.
	 */
	private final void buildProgressBar(SceneNode parent) {
		SceneNode box = SceneNode.addBox(parent, 0);
		SceneNode barLine = SceneNode.addLine(box, false);
		SceneNode.addChild(barLine);
		SceneNode barBox = SceneNode.addBox(barLine, 0);
		SceneNode.addChild(barLine);
		SceneNode.addRect(barBox, 205, 15, 43775);
		SceneNode barEnd = SceneNode.addLine(barBox, false);
		this.progressBar = SceneNode.addRect(barBox, 0, 15, 16240900);
		SceneNode.addChild(barEnd);
		SceneNode.addImage(box, 55);
		this.setProgress(0);
		System.gc();
	}
}
