package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's state: the scene root and soft-key bar, settings and sound, the player's profile
 * and progress over levels 1 to 30, statistics and trophies, and their save in the record store
 * "save" (record 1 the profile, 2 the settings, 3 the progress).
 */
public final class Game {
	public static final int LEVELS = 30;
	public static SceneNode root;
	public static boolean sceneReady;
	/** Pixels a scrolling text moves a frame. */
	public static int scrollStep = 4;
	public static boolean started;
	public static boolean setupDone;
	public static int textBank;
	public static HudState hud;
	public static RecordStore session;
	public static boolean hasProfile;
	public static String playerName = "";
	public static boolean audioEnabled;
	public static boolean soundEnabled;
	public static boolean chooseLevel;
	public static boolean inGame;
	public static int selectedLevel = 1;
	/** Levels cleared: level unlockedLevels + 1 is the next one to play. */
	public static int unlockedLevels;
	public static int currentScore;
	public static int targetScore;
	public static int totalScore;
	/** The grade of the last play, 0..9, and the best one ever reached. */
	public static int grade;
	public static int topGrade;
	public static byte trophyMask;
	public static int trophyBit;
	public static boolean[] hintsShown = new boolean[4];
	public static String[] statNames = new String[10];
	/**
	 * Levels started, cleared, lost and quit, points scored, records set, top ratings, best level
	 * score, seconds played, pauses, and (not shown) games started.
	 */
	public static int[] statValues = new int[11];
	/** Each level's best rating, -1 while it has none, and best score. */
	private static byte[] ratings = new byte[LEVELS];
	private static int[] levelScores = new int[LEVELS];
	private static SceneNode overlay;
	private static SceneNode leftKey;
	private static SceneNode rightKey;
	private static Player player;

	static {
		clearProgress();
	}

	public static void init() {
		TextRenderer.initImageCache();
		for (int slot = 0; slot < 3; ++slot) {
			TextRenderer.storeFont(69 + slot, ResourceLoader.FONT_DATA, slot);
		}
	}

	/**
	 * Reads the save, and counts the start.
	 */
	public static void loadData() {
		try {
			DataInputStream profile = readRecord(1);
			if (profile != null) {
				hasProfile = profile.readBoolean();
				playerName = profile.readUTF();
			}
			DataInputStream settings = readRecord(2);
			if (settings != null) {
				audioEnabled = settings.readBoolean();
				soundEnabled = settings.readBoolean();
			}
			DataInputStream progress = readRecord(3);
			if (progress != null) {
				unlockedLevels = progress.readInt();
				topGrade = progress.readInt();
				trophyMask = progress.readByte();
				for (int level = 0; level < LEVELS; ++level) {
					ratings[level] = progress.readByte();
					levelScores[level] = progress.readInt();
				}
				for (int hint = 0; hint < hintsShown.length; ++hint) {
					hintsShown[hint] = progress.readBoolean();
				}
				for (int stat = 0; stat < statValues.length; ++stat) {
					statValues[stat] = progress.readInt();
				}
			}
		} catch (Exception error) {
			System.out.println("save not read: " + error);
		}
		++statValues[10];
	}

	/**
	 * Takes the statistics' names from the text bank, once it is loaded.
	 */
	public static void preload() {
		for (int stat = 0; stat < statNames.length; ++stat) {
			statNames[stat] = ResourceLoader.getText(119 + stat);
		}
	}

	public static void resetRoot() {
		root = SceneNode.addBox(null, 3);
	}

	/**
	 * The soft-key bar, drawn over every screen: the left key's picture at the bottom left, the
	 * right key's at the bottom right.
	 */
	public static SceneNode overlay() {
		if (overlay == null) {
			overlay = SceneNode.addBox(null, 3);
			leftKey = SceneNode.addImage(overlay, 12);
			leftKey.setAnchor(36);
			rightKey = SceneNode.addImage(overlay, 13);
			rightKey.setAnchor(40);
		}
		return overlay;
	}

	public static void setSoftKeys(boolean left, boolean right) {
		overlay();
		leftKey.setSelected(left);
		rightKey.setSelected(right);
	}

	/**
	 * The space between the items of a menu.
	 */
	public static int menuSpacing() {
		return 4;
	}

	public static void setAudioEnabled(boolean enabled) {
		audioEnabled = enabled;
		if (!enabled) {
			stopSounds();
		}
	}

	/**
	 * Plays sound resource SOUNDS + id; without an audio device the game goes on silent.
	 */
	public static void playSound(int soundId) {
		stopSounds();
		try {
			player = Manager.createPlayer(ResourceLoader.openStream(ResourceLoader.SOUNDS + soundId), "audio/x-wav");
			player.start();
		} catch (Throwable silent) {
			System.out.println("no sound: " + silent);
			player = null;
		}
	}

	public static void stopSounds() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(audioEnabled);
			out.writeBoolean(soundEnabled);
			writeRecord(2, bytes);
		} catch (Exception error) {
			System.out.println("settings not saved: " + error);
		}
	}

	/**
	 * Marks the profile as made; writeSave(true) stores it with its name.
	 */
	public static void saveProfile() {
		hasProfile = true;
	}

	/**
	 * Drops the player and all progress, and stores the empty profile.
	 */
	public static void deleteProfile() {
		hasProfile = false;
		playerName = "";
		clearProgress();
		writeProfile();
	}

	/**
	 * Stores the progress and, with withProfile, the profile.
	 */
	public static void writeSave(boolean withProfile) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(unlockedLevels);
			out.writeInt(topGrade);
			out.writeByte(trophyMask);
			for (int level = 0; level < LEVELS; ++level) {
				out.writeByte(ratings[level]);
				out.writeInt(levelScores[level]);
			}
			for (int hint = 0; hint < hintsShown.length; ++hint) {
				out.writeBoolean(hintsShown[hint]);
			}
			for (int stat = 0; stat < statValues.length; ++stat) {
				out.writeInt(statValues[stat]);
			}
			writeRecord(3, bytes);
		} catch (Exception error) {
			System.out.println("progress not saved: " + error);
		}
		if (withProfile) {
			writeProfile();
		}
	}

	private static void writeProfile() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(hasProfile);
			out.writeUTF(playerName);
			writeRecord(1, bytes);
		} catch (Exception error) {
			System.out.println("profile not saved: " + error);
		}
	}

	private static void clearProgress() {
		unlockedLevels = 0;
		topGrade = 0;
		trophyMask = 0;
		for (int level = 0; level < LEVELS; ++level) {
			ratings[level] = -1;
			levelScores[level] = 0;
		}
		for (int hint = 0; hint < hintsShown.length; ++hint) {
			hintsShown[hint] = false;
		}
		for (int stat = 0; stat < statValues.length; ++stat) {
			statValues[stat] = 0;
		}
	}

	private static DataInputStream readRecord(int recordId) throws Exception {
		openSave();
		if (session.getNextRecordID() <= recordId) {
			return null;
		}
		byte[] data = session.getRecord(recordId);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	private static void writeRecord(int recordId, ByteArrayOutputStream bytes) throws Exception {
		openSave();
		while (session.getNextRecordID() <= recordId) {
			session.addRecord(new byte[0], 0, 0);
		}
		byte[] data = bytes.toByteArray();
		session.setRecord(recordId, data, 0, data.length);
	}

	private static void openSave() throws Exception {
		if (session == null) {
			session = RecordStore.openRecordStore("save", true);
		}
	}

	/**
	 * Level n's target is 10 + n points.
	 */
	public static void selectLevel(int level) {
		selectedLevel = level;
		targetScore = 10 + level;
	}

	public static int levelRating(int index) {
		return ratings[index];
	}

	/**
	 * Records the cleared level selectedLevel, whose score counts a point a second left: its
	 * rating (0 under 10 points over the target, 1 under 20, else 2) and score where they beat
	 * the best, the next level unlocked, statistics and trophies. With withScore it computes the
	 * scores too. Returns whether the score is a new record.
	 */
	public static boolean updateRecord(boolean withScore) {
		int index = selectedLevel - 1;
		int rating = Math.min(2, (currentScore - targetScore) / 10);
		ratings[index] = (byte) Math.max(ratings[index], rating);
		boolean record = currentScore > levelScores[index];
		if (record) {
			levelScores[index] = currentScore;
			++statValues[5];
		}
		unlockedLevels = Math.max(unlockedLevels, selectedLevel);
		++statValues[1];
		if (rating == 2) {
			++statValues[6];
		}
		statValues[7] = Math.max(statValues[7], currentScore);
		// Trophies: the first level, 10, 20 and all 30 levels cleared, and a top rating.
		trophyMask |= (unlockedLevels >= 1 ? 1 : 0) | (unlockedLevels >= 10 ? 2 : 0) | (unlockedLevels >= 20 ? 4 : 0) | (unlockedLevels >= LEVELS ? 8 : 0) | (rating == 2 ? 16 : 0);
		if (withScore) {
			computeScore();
		}
		return record;
	}

	/**
	 * The total of the levels' best scores, and the grade of the last play.
	 */
	public static void computeScore() {
		totalScore = 0;
		for (int level = 0; level < LEVELS; ++level) {
			totalScore += levelScores[level];
		}
		rateGrade();
	}

	/**
	 * After a lost level: its grade, and the loss counted.
	 */
	public static void restartLevel() {
		rateGrade();
		++statValues[2];
		inGame = false;
	}

	/**
	 * After a cleared level chosen on the grid: the level is over.
	 */
	public static void resetLevel() {
		inGame = false;
	}

	/**
	 * 9 for the target with 20 points over it, less in proportion; the best is kept.
	 */
	private static void rateGrade() {
		grade = Math.min(9, currentScore * 9 / (targetScore + 20));
		topGrade = Math.max(topGrade, grade);
	}
}
