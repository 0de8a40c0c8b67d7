/*
 * Keeps a running score for one difficulty level, 0 to 2, which indexes the per-level point
 * tables. scoreGroup adds points that grow with group size and with the count of groups scored
 * since reset. scoreBonus pays the level's bonus, doubled after the first bonus since reset.
 */
package com.bradetro.j2me.ambistax;

final class ScoreTracker {
  private static final int groupPoints[] = {5, 5, 10};
  private static final int bonusPoints[] = {50, 100, 200};

  private int score, level, multiplier = 1, count;
  private boolean bonusArmed;

  ScoreTracker(int level) {
    this.level = level;
    reset();
  }

  final int getCount() {
    return count;
  }

  final int getScore() {
    return score;
  }

  final void reset() {
    score = 0;
    count = 0;
    bonusArmed = false;
  }

  final void setMultiplier(int newMultiplier) {
    multiplier = newMultiplier;
  }

  /**
   * Level 0 with multiplier 1, size 3 and count 0 gives 5; level 2 with multiplier 2, size 4 and
   * count 1 gives 20 × 3 = 60.
   */
  final int scoreGroup(int groupSize) {
    int groupScore;
    if (level == 0) {
      groupScore = (multiplier * groupPoints[level]) + (((groupSize + count) - 3) * groupPoints[level]);
    } else {
      groupScore = multiplier * groupPoints[level];
      if (level == 1)
        groupScore += groupPoints[level];
      groupScore *= (groupSize + count) - 2;
    }
    score += groupScore;
    count ++;
    return groupScore;
  }

  final int scoreBonus() {
    int bonusScore = bonusPoints[level];
    if (bonusArmed)
      bonusScore += bonusPoints[level];
    else
      bonusArmed = true;
    score += bonusScore;
    return bonusScore;
  }
}
