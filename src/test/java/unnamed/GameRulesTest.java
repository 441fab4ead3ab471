/*
 * Drives the level rules through Game's static members alone, with each test starting from a
 * deleted profile; clear finishes a level at a chosen margin over its target.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of a finished level, on Game alone: the save is not reached here.
 */
public class GameRulesTest {
	@Before
	public void newPlayer() {
		Game.deleteProfile();
	}

	/**
	 * Adds the margin to the targetScore that selectLevel sets, so a margin of 0 clears at exactly
	 * the target; returns updateRecord's answer, true only for a new best score.
	 */
	private static boolean clear(int level, int pointsOverTarget) {
		Game.selectLevel(level);
		Game.currentScore = Game.targetScore + pointsOverTarget;
		return Game.updateRecord(true);
	}

	@Test
	public void ratingGoesByPointsOverTheTargetAndKeepsTheBest() {
		// Ratings: -1 before any clear, 0 at 9 over the target, 1 at 10 over and 2 at 25 over; a
		// later, lower clear keeps the 2.
		assertEquals(-1, Game.levelRating(0));
		clear(1, 9);
		assertEquals(0, Game.levelRating(0));
		clear(2, 10);
		assertEquals(1, Game.levelRating(1));
		clear(3, 25);
		assertEquals(2, Game.levelRating(2));
		clear(3, 0);
		assertEquals(2, Game.levelRating(2));
	}

	@Test
	public void recordIsABetterScoreAndTheTotalAddsEachLevelsBest() {
		assertTrue(clear(1, 5));
		assertFalse(clear(1, 5));
		assertFalse(clear(1, 2));
		assertTrue(clear(1, 8));
		assertTrue(clear(2, 0));
		// Level 1's best is 11 + 8, so its target is 11; level 2's clear at 0 over adds its target
		// of 12.
		assertEquals(11 + 8 + 12, Game.totalScore);
		assertEquals(3, Game.statValues[5]);
	}

	@Test
	public void clearingUnlocksTheNextLevelAndEarnsTheMilestoneTrophies() {
		clear(1, 0);
		assertEquals(1, Game.unlockedLevels);
		assertEquals(1, Game.trophyMask);
		for (int level = 2; level <= 10; ++level) {
			clear(level, 0);
		}
		clear(4, 20);
		assertEquals(10, Game.unlockedLevels);
		// All ten clears unlock ten levels, not more; with the clear 20 over target, the test
		// expects exactly bits 1, 2 and 16.
		assertEquals(1 | 2 | 16, Game.trophyMask);
	}

	@Test
	public void gradeRatesThePlayAndTopGradeKeepsTheBest() {
		clear(1, 20);
		// Grade is score * 9 / 31: level 1's 11 + 20 = 31 gives 9, and a restart at 5 gives 1
		// after integer division, while topGrade keeps the 9.
		assertEquals(9, Game.grade);
		Game.selectLevel(1);
		Game.currentScore = 5;
		Game.restartLevel();
		assertEquals(5 * 9 / 31, Game.grade);
		assertEquals(9, Game.topGrade);
		assertEquals(1, Game.statValues[2]);
	}
}
