/*
 * Tests Board without any screen: the tutorial level's grid and counts, clash marks and flashes
 * from setValue, candidate words packed into a negative short, the sliced solver's solution
 * counts, and the draining of the flash list by removeDelayed. count and fits form a separate
 * backtracking checker, so the solver and the tutorial grid are judged by code that shares nothing
 * with Board. errorMarks and lastWriteClashed are static, so each test first calls clear, or
 * setLevel, which calls it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rule tests on Board alone: the tutorial grid, clash marks, candidate marks, solver, flash list. */
public class BoardTest
{
  /** Counts solutions of g (index col+9*row), up to 2, independently of Board. */
  static int count(int[] g, boolean diag) {
    // Finds the first open cell in index order; if there is none, the grid is full and counts as
    // one solution.
    int i = 0;
    while (i < 81 && g[i] != 0) i++;
    if (i == 81) return 1;
    int n = 0;
    // Stops trying digits once two solutions are seen, so the result is 0, 1 or 2, like the
    // solver's limit of 2; each digit is put back to 0 after the recursive call, so g comes back
    // unchanged.
    for (int d = 1; d <= 9 && n < 2; d++) {
      if (fits(g, i, d, diag)) {
        g[i] = d;
        n += count(g, diag);
        g[i] = 0;
      }
    }
    return n;
  }

  /**
   * False when another cell in the same row, column or block holds d, or, with diag, one on a
   * diagonal the cell shares; cell 40 (col 4, row 4) lies on both diagonals.
   */
  static boolean fits(int[] g, int i, int d, boolean diag) {
    int c = i % 9, r = i / 9;
    for (int j = 0; j < 81; j++) {
      int cj = j % 9, rj = j / 9;
      if (j != i && g[j] == d && (c == cj || r == rj || c / 3 == cj / 3 && r / 3 == rj / 3
          || diag && (c == r && cj == rj || c + r == 8 && cj + rj == 8))) return false;
    }
    return true;
  }

  private static boolean marked(int c, int r) {
    int bit = r * 9 + c;
    return (Board.errorMarks[bit / 32] & 1 << bit % 32) != 0;
  }

  /**
   * Resetting solverStarted makes the next solveStep begin a fresh run; returns the number of
   * slices taken and fails after 10000.
   */
  private static int solve(Board b) {
    b.solverStarted = 0;
    int calls = 1;
    while (!b.solveStep()) assertTrue("solver never ends", ++calls < 10000);
    return calls;
  }

  @Test
  public void tutorialGridHasOneSolutionAndSolverStartsEmpty() {
    Board b = new Board();
    b.setLevel(5);
    int[] g = new int[81], s = new int[81];
    int open = 0;
    for (int i = 0; i < 81; i++) {
      int c = i % 9, r = i / 9;
      g[i] = b.givenValues[c][r];
      s[i] = b.solution[c][r];
      assertEquals(g[i], b.cellValues[c][r]);
      assertTrue(g[i] == 0 || g[i] == s[i]);
      if (g[i] == 0) open++;
    }
    assertEquals(open, b.emptyCount);
    assertEquals(open, b.emptyStart);
    // Checked with plain rules, since level 5 has no diagonal units.
    for (int i = 0; i < 81; i++) assertTrue("solution breaks a rule", fits(s, i, s[i], false));
    assertEquals(1, count(g, false));
    b = new Board();
    b.setLevel(6);
    assertEquals(81, b.emptyCount);
    // On level 6 the solution stays all zero until the solver has run.
    assertEquals(0, b.solution[4][4]);
  }

  @Test
  public void clashesMarkFlashAndClear() {
    Board b = new Board();
    b.clear();
    b.setValue(0, 0, 5);
    b.setValue(4, 0, 5);
    // Only the second writer is marked; the first cell, index 0, is flashed for 21 frames instead.
    assertTrue(marked(4, 0));
    assertTrue(Board.lastWriteClashed);
    assertEquals(1, b.delayedCount);
    assertEquals(0, b.delayed[0]);
    assertEquals(21, b.delayed[1]);
    assertEquals(79, b.emptyCount);
    b.setValue(0, 0, 3); // the peer no longer clashes
    assertFalse(marked(4, 0));
    b.setValue(4, 0, 3);
    assertTrue(marked(4, 0));
    b.setValue(4, 0, 0);
    assertFalse(marked(4, 0));
    assertFalse(Board.lastWriteClashed);
    assertEquals(80, b.emptyCount);
    b.setValue(8, 8, 3); // same diagonal only
    assertFalse(marked(8, 8));
    // Level 4 switches peers to the table with diagonals; writing 0 first makes the rewrite
    // compare against (0,0), which holds 3 on the main diagonal.
    b.level = 4;
    b.setValue(8, 8, 0);
    b.setValue(8, 8, 3);
    assertTrue(marked(8, 8));
  }

  @Test
  public void candidateMarks() {
    Board b = new Board();
    b.clear();
    // Slots 0..3 get 9, 8, 7, 6, so the word is 9 + 80 + 700 + 6000 = 6789 and the cell holds
    // -6789.
    for (int slot = 0; slot < 4; slot++) b.setCandidate(2, 3, 9 - slot, slot);
    short v = b.cellValues[2][3];
    assertTrue(v < 0);
    b.setValue(2, 3, 0); // undo: 0, then the saved word
    byte hi = (byte) ((v & 0xFF00) >> 8), lo = (byte) (v & 0xFF); // the 16-bit save
    // The two bytes rebuild the same short; since neither the old 0 nor the negative word counts
    // as a digit, emptyCount stays at 81.
    b.setValue(2, 3, (short) ((0xFF & hi) << 8 | 0xFF & lo));
    for (int slot = 0; slot < 4; slot++) assertEquals(9 - slot, b.getCandidate(2, 3, slot));
    assertEquals(81, b.emptyCount);
    // Clearing slots 3..1 leaves only 9 in slot 0; clearing slot 0 as well leaves word 0, a plain
    // empty cell.
    for (int slot = 3; slot > 0; slot--) b.setCandidate(2, 3, 0, slot);
    assertEquals(9, b.getCandidate(2, 3, 0));
    assertTrue(b.cellValues[2][3] < 0);
    b.setCandidate(2, 3, 0, 0);
    assertEquals(0, b.cellValues[2][3]);
    assertEquals(81, b.emptyCount);
  }

  @Test
  public void solverCountsSolutions() {
    // Zeros are open cells; 17 digits are given, which leaves the 64 open cells checked below.
    String hard = "000000010400000000020000000000050407008000300001090000300400200050100000000806000";
    Board b = new Board();
    b.clear();
    b.level = 6;
    for (int i = 0; i < 81; i++) b.setValue(i % 9, i / 9, hard.charAt(i) - '0');
    // More than one call shows that run(300) stopped at least once before it finished.
    assertTrue("not sliced", solve(b) > 1);
    assertEquals(1, b.solutionCount);
    int[] s = new int[81];
    for (int i = 0; i < 81; i++) {
      s[i] = b.cellValues[i % 9][i / 9];
      assertTrue(hard.charAt(i) == '0' || hard.charAt(i) - '0' == s[i]);
    }
    for (int i = 0; i < 81; i++) assertTrue("grid not solved", fits(s, i, s[i], false) && s[i] > 0);
    assertEquals("phase 9 zeroes emptyCount, not the solver", 64, b.emptyCount);

    b.clear();
    b.level = 7; // several solutions; level 7 leaves the grid alone
    // A single given has many completions: the count stops at 2, solution keeps the first one, and
    // level 7 does not write it into cellValues.
    b.setValue(0, 0, 1);
    solve(b);
    assertEquals(2, b.solutionCount);
    assertTrue(b.solution[5][5] > 0);
    assertEquals(0, b.cellValues[5][5]);

    b.clear();
    b.level = 6; // no solution: (8,0) must be 9, column 8 already has one
    for (int c = 0; c < 8; c++) b.setValue(c, 0, c + 1);
    b.setValue(8, 5, 9);
    solve(b);
    assertEquals(0, b.solutionCount);
    // Without the 9 in column 8, row 0 can be completed in many ways, so the count reaches its
    // limit of 2.
    b.setValue(8, 5, 0);
    solve(b);
    assertEquals(2, b.solutionCount);
    b.setValue(8, 1, 1); // two 1s in block 2
    solve(b);
    assertEquals(0, b.solutionCount);
  }

  private static Board flashing(int n) {
    Board b = new Board();
    for (int i = 0; i < n; i++) {
      b.delayed[i * 2] = i;
      // Countdowns 1 + i % 21 let the pairs run out on different frames.
      b.delayed[i * 2 + 1] = 1 + i % 21;
    }
    b.delayedCount = n;
    return b;
  }

  @Test
  public void removeDelayedEmptiesTheFlashList() {
    for (int n = 1; n <= 81; n++) {
      Board b = flashing(n);
      boolean[] drawn = new boolean[81];
      for (int frame = 0; frame < 30 && b.delayedCount > 0; frame++) { // as the redraw loop does
        int count = b.delayedCount;
        for (int i = 0; i < count; i++) {
          // Removing pair i moves the last pair into slot i while the loop still runs to the old
          // count; removeDelayed looks up the cell's live pair when an index is past delayedCount.
          if (--b.delayed[i * 2 + 1] == 0) {
            drawn[b.delayed[i * 2]] = true;
            b.removeDelayed(i);
          }
        }
      }
      // A fresh list is drained in one pass; each cell must have been drawn above and is cleared
      // from drawn once, so a second removal of the same cell would fail.
      b = flashing(n); // the phase-8 flush
      int count = b.delayedCount;
      for (int i = 0; i < count; i++) {
        assertTrue(drawn[b.delayed[i * 2]]);
        drawn[b.delayed[i * 2]] = false;
        b.removeDelayed(i);
      }
      assertEquals(0, b.delayedCount);
      for (int i = 0; i < n; i++) assertFalse("cell " + i + " not flushed", drawn[i]);
    }
  }
}
