import java.util.Random;

/**
 * The Sudoku board: puzzle generation, the grids the game draws, clash marks, candidate marks,
 * hints and the sliced solver for levels 6 and 7. Every grid is [col][row]; a cell index is
 * col + 9*row unless noted (hintIndex is col*9 + row).
 */
public final class Board
{
  /** Shown grid: 1..9 digit, 0 empty, < 0 candidate marks -(d0 + 10*d1 + 100*d2 + 1000*d3). */
  public short[][] cellValues = new short[9][9];
  /** Givens, 0 = open. */
  public int[][] givenValues = new int[9][9];
  /** The solution, 0 = unknown (levels 6 and 7 before solving). */
  public int[][] solution = new int[9][9];

  public int level, puzzleNumber, emptyCount = 81, emptyStart, solutionCount, hintIndex = -1,
             solverStarted, state, variant, selectionX, selectionY;

  /** Cells to redraw. */
  public int[] pendingCells = new int[256];
  public int pendingCount;
  /** Flashing cells: pairs (cell, countdown). */
  public int[] delayed = new int[162];
  public int delayedCount;

  /** Error marks, 81 bits, bit row*9 + col. */
  public static int[] errorMarks = new int[3];
  /** Set when the last write clashed with a peer. */
  public static boolean lastWriteClashed;

  /** Peers of each cell: [i] plain (20), [81 + i] with the diagonals it lies on (level 4). */
  private static final byte[][] PEERS = new byte[162][];
  /** Clue targets for levels 0..4. */
  private static final int[] CLUES = { 38, 33, 29, 26, 30 };
  /** Tutorial grid (level 5), rows 0..8, '.' = open. */
  private static final String TUTORIAL =
    ".379158.." + ".45.....1" + "8..43...." + "35.72...9" + "21....753"
    + "..6.9.2.." + ".8..469.." + "79......." + "16.....3.";
  private static final String TUTORIAL_SOLUTION =
    "637915842" + "945268371" + "821437695" + "358721469" + "219684753"
    + "476593218" + "583146927" + "794352186" + "162879534";
  private static final Random RANDOM = new Random();

  static {
    byte[] tmp = new byte[81];
    for (int t = 0; t < 162; t++) {
      int i = t % 81, ci = i % 9, ri = i / 9, n = 0;
      for (int j = 0; j < 81; j++) {
        int cj = j % 9, rj = j / 9;
        if (j != i && (ci == cj || ri == rj || ci / 3 == cj / 3 && ri / 3 == rj / 3
            || t >= 81 && (ci == ri && cj == rj || ci + ri == 8 && cj + rj == 8))) {
          tmp[n++] = (byte) j;
        }
      }
      PEERS[t] = new byte[n];
      System.arraycopy(tmp, 0, PEERS[t], 0, n);
    }
  }

  // solver state: working grid (index col+9*row), unit masks, explicit stack
  private final int[] work = new int[81];
  private final int[] units = new int[29];
  private final int[] stackCell = new int[81];
  private final int[] stackLeft = new int[81];
  private int depth, found, limit;
  private boolean diagonals, descend, done;
  private Random order; // null = digits in ascending order

  /** Empties the board. */
  public void clear() {
    for (int c = 0; c < 9; c++) {
      for (int r = 0; r < 9; r++) {
        cellValues[c][r] = 0;
        givenValues[c][r] = solution[c][r] = 0;
      }
    }
    errorMarks[0] = errorMarks[1] = errorMarks[2] = 0;
    pendingCount = delayedCount = solutionCount = solverStarted = state = emptyStart = 0;
    lastWriteClashed = false;
    emptyCount = 81;
    hintIndex = -1;
  }

  /** Starts a new game: 0..3 Sudoku easy to hard, 4 diagonal, 5 tutorial, 6 solver, 7 and 8 own puzzle. */
  public void setLevel(int lv) {
    clear();
    level = lv;
    state = 1;
    if (lv <= 4) {
      puzzleNumber = 1 + (RANDOM.nextInt() >>> 1) % 99999;
      generate(new Random(puzzleNumber * 8 + lv));
    } else if (lv == 5) {
      for (int i = 0; i < 81; i++) {
        char g = TUTORIAL.charAt(i);
        givenValues[i % 9][i / 9] = g == '.' ? 0 : g - '0';
        solution[i % 9][i / 9] = TUTORIAL_SOLUTION.charAt(i) - '0';
      }
    }
    emptyCount = 0;
    for (int c = 0; c < 9; c++) {
      for (int r = 0; r < 9; r++) {
        cellValues[c][r] = (short) givenValues[c][r];
        if (givenValues[c][r] == 0) emptyCount++;
      }
    }
    emptyStart = emptyCount;
  }

  /** Writes a digit, 0 or a candidate word, and updates the empty count and clash marks. */
  public void setValue(int c, int r, int v) {
    int old = cellValues[c][r], i = c + 9 * r;
    cellValues[c][r] = (short) v;
    if (old > 0 && v <= 0) emptyCount++;
    else if (old <= 0 && v > 0) emptyCount--;
    setErrorMark(c, r, false);
    queue(i);
    boolean clash = false;
    byte[] p = peers(i);
    for (int k = 0; k < p.length; k++) {
      int j = p[k], pv = cellValues[j % 9][j / 9];
      if (v > 0 && pv == v) {
        clash = true;
        flash(j);
      } else if (old > 0 && pv == old && isMarked(j) && !clashes(j)) {
        setErrorMark(j % 9, j / 9, false);
        queue(j);
      }
    }
    if (clash && givenValues[c][r] <= 0) setErrorMark(c, r, true);
    lastWriteClashed = clash;
  }

  /** Writes candidate slot 0..3 of an open cell (digit 0 clears it). */
  public void setCandidate(int c, int r, int d, int slot) {
    if (cellValues[c][r] > 0) return;
    int word = -cellValues[c][r], pow = pow10(slot);
    word += (d - word / pow % 10) * pow;
    cellValues[c][r] = (short) -word;
    lastWriteClashed = false;
    byte[] p = peers(c + 9 * r);
    for (int k = 0; d > 0 && k < p.length; k++) {
      int j = p[k];
      if (cellValues[j % 9][j / 9] == d) {
        lastWriteClashed = true;
        flash(j);
      }
    }
  }

  /** Digit in candidate slot i, 0 if none. */
  public int getCandidate(int c, int r, int i) {
    int v = cellValues[c][r];
    return v >= 0 ? 0 : -v / pow10(i) % 10;
  }

  /** [d] != 0 when digit d is shown in no peer of the cell. */
  public byte[] candidates(int c, int r) {
    byte[] res = new byte[10];
    for (int d = 1; d <= 9; d++) res[d] = 1;
    byte[] p = peers(c + 9 * r);
    for (int k = 0; k < p.length; k++) {
      int v = cellValues[p[k] % 9][p[k] / 9];
      if (v > 0) res[v] = 0;
    }
    return res;
  }

  /** Recomputes hintIndex: an open cell with a single candidate (agreeing with the solution). */
  public void findHint() {
    hintIndex = -1;
    for (int i = 0; i < 81 && hintIndex < 0; i++) {
      int c = i % 9, r = i / 9, n = 0, digit = 0;
      if (cellValues[c][r] > 0) continue;
      byte[] cand = candidates(c, r);
      for (int d = 1; d <= 9; d++) {
        if (cand[d] != 0) {
          n++;
          digit = d;
        }
      }
      if (n == 1 && (solution[c][r] == 0 || solution[c][r] == digit)) hintIndex = c * 9 + r;
    }
  }

  /**
   * One slice of the solver for levels 6 and 7; call until true. solverStarted = 0 starts a new run.
   * solutionCount = number of solutions (2 = more than one); the first goes into solution, and on level
   * 6 also into the open cells of cellValues (emptyCount is left alone: phase 9 zeroes it once the
   * result has been shown).
   */
  public boolean solveStep() {
    if (solverStarted == 0) {
      solverStarted = 1;
      solutionCount = 0;
      int[] g = new int[81];
      for (int i = 0; i < 81; i++) g[i] = Math.max(0, cellValues[i % 9][i / 9]);
      order = null;
      start(g, 2);
    }
    if (!run(300)) return false;
    solutionCount = found;
    for (int i = 0; level == 6 && found > 0 && i < 81; i++) {
      if (cellValues[i % 9][i / 9] <= 0) {
        cellValues[i % 9][i / 9] = (short) solution[i % 9][i / 9];
        queue(i);
      }
    }
    return true;
  }

  /** Removes flash pair i (the last pair takes its place); a stale index removes its cell's live pair. */
  public void removeDelayed(int i) {
    if (i >= delayedCount) {
      i = find(delayed[i * 2]);
      if (i < 0) return;
    }
    delayedCount--;
    delayed[i * 2] = delayed[delayedCount * 2];
    delayed[i * 2 + 1] = delayed[delayedCount * 2 + 1];
  }

  /**
   * A fixed sample for the theme preview, the board untouched: what 0 = save form (given +d, open
   * (byte)(d | 0x80)); otherwise the digits shown (givens, some entries, one of them wrong).
   */
  public short[][] buildLayer(int what, int unused) {
    short[][] layer = new short[9][9];
    for (int i = 0; i < 81; i++) {
      int g = TUTORIAL.charAt(i) == '.' ? 0 : TUTORIAL.charAt(i) - '0';
      int s = TUTORIAL_SOLUTION.charAt(i) - '0';
      if (what == 0) layer[i % 9][i / 9] = (short) (g > 0 ? g : (byte) (s | 0x80));
      else if (g > 0 || i % 5 == 0) layer[i % 9][i / 9] = (short) (i == 0 ? s % 9 + 1 : s);
    }
    return layer;
  }

  /** Sets or clears the error mark of a cell. */
  public static void setErrorMark(int c, int r, boolean on) {
    int bit = r * 9 + c;
    if (on) errorMarks[bit / 32] |= 1 << bit % 32;
    else errorMarks[bit / 32] &= ~(1 << bit % 32);
  }

  // ---- clash marks and lists

  private byte[] peers(int i) {
    return PEERS[level == 4 ? 81 + i : i];
  }

  private static boolean isMarked(int i) {
    return (errorMarks[i / 32] & 1 << i % 32) != 0;
  }

  /** True when a peer shows the cell's digit. */
  private boolean clashes(int i) {
    int v = cellValues[i % 9][i / 9];
    byte[] p = peers(i);
    for (int k = 0; v > 0 && k < p.length; k++) {
      if (cellValues[p[k] % 9][p[k] / 9] == v) return true;
    }
    return false;
  }

  private void queue(int i) {
    for (int k = 0; k < pendingCount; k++) {
      if (pendingCells[k] == i) return;
    }
    if (pendingCount < pendingCells.length) pendingCells[pendingCount++] = i;
  }

  /** Flashes a cell for 3 pulses of 7 frames. */
  private void flash(int i) {
    int k = find(i);
    if (k < 0) {
      k = delayedCount++;
      delayed[k * 2] = i;
    }
    delayed[k * 2 + 1] = 21;
  }

  private int find(int i) {
    for (int k = 0; k < delayedCount; k++) {
      if (delayed[k * 2] == i) return k;
    }
    return -1;
  }

  private static int pow10(int n) {
    int p = 1;
    while (n-- > 0) p *= 10;
    return p;
  }

  // ---- generator and solver

  /** Random full grid, then holes kept only while the solution stays unique. */
  private void generate(Random rnd) {
    int[] g = new int[81], full = new int[81], cells = new int[81];
    order = rnd;
    start(g, 1);
    run(Integer.MAX_VALUE);
    order = null;
    for (int i = 0; i < 81; i++) {
      full[i] = g[i] = solution[i % 9][i / 9];
      int k = (rnd.nextInt() >>> 1) % (i + 1);
      cells[i] = cells[k];
      cells[k] = i;
    }
    for (int k = 0, clues = 81; k < 81 && clues > CLUES[level]; k++) {
      int i = cells[k];
      g[i] = 0;
      start(g, 2);
      run(Integer.MAX_VALUE);
      if (found == 1) clues--;
      else g[i] = full[i];
    }
    for (int i = 0; i < 81; i++) {
      givenValues[i % 9][i / 9] = g[i];
      solution[i % 9][i / 9] = full[i];
    }
  }

  /** Loads the givens g (0 = open) into the solver; max = solutions to look for. */
  private void start(int[] g, int max) {
    diagonals = level == 4;
    limit = max;
    depth = found = 0;
    descend = true;
    done = false;
    for (int u = 0; u < 29; u++) units[u] = 0;
    for (int i = 0; i < 81; i++) work[i] = 0;
    for (int i = 0; i < 81; i++) {
      int d = g[i];
      if (d > 0) {
        if ((free(i) >> d & 1) == 0) {
          done = true; // two givens clash: no solution
          return;
        }
        work[i] = d;
        mark(i, d);
      }
    }
  }

  /** Runs up to steps solver steps; true when finished (found = 0, 1 or limit). */
  private boolean run(int steps) {
    while (!done && steps-- > 0) {
      if (descend) {
        // pick the open cell with the fewest candidates
        int best = -1, bestMask = 0, bestN = 10;
        for (int i = 0; i < 81 && bestN > 1; i++) {
          if (work[i] == 0) {
            int m = free(i), n = bits(m);
            if (n < bestN) {
              best = i;
              bestMask = m;
              bestN = n;
            }
          }
        }
        descend = false;
        if (best < 0) {
          if (found++ == 0) {
            for (int i = 0; i < 81; i++) solution[i % 9][i / 9] = work[i];
          }
          done = found >= limit;
        } else {
          stackCell[depth] = best;
          stackLeft[depth++] = bestMask;
        }
      } else if (depth == 0) {
        done = true;
      } else {
        // undo the top cell's digit and try its next candidate, or pop it
        int i = stackCell[depth - 1], m = stackLeft[depth - 1];
        if (work[i] != 0) {
          mark(i, work[i]);
          work[i] = 0;
        }
        if (m == 0) {
          depth--;
        } else {
          int d = pick(m);
          stackLeft[depth - 1] = m & ~(1 << d);
          work[i] = d;
          mark(i, d);
          descend = true;
        }
      }
    }
    return done;
  }

  /** Digits (bits 1..9) still free for cell i. */
  private int free(int i) {
    int c = i % 9, r = i / 9;
    int m = units[r] | units[9 + c] | units[18 + c / 3 + r / 3 * 3];
    if (c == r) m |= units[27];
    if (c + r == 8) m |= units[28];
    return ~m & 0x3FE;
  }

  /** Toggles digit d in the units of cell i. */
  private void mark(int i, int d) {
    int c = i % 9, r = i / 9, b = 1 << d;
    units[r] ^= b;
    units[9 + c] ^= b;
    units[18 + c / 3 + r / 3 * 3] ^= b;
    if (diagonals && c == r) units[27] ^= b;
    if (diagonals && c + r == 8) units[28] ^= b;
  }

  /** A digit from mask m: the lowest, or a random one while generating. */
  private int pick(int m) {
    int k = order == null ? 0 : (order.nextInt() >>> 1) % bits(m);
    for (int d = 1; ; d++) {
      if ((m >> d & 1) != 0 && k-- == 0) return d;
    }
  }

  private static int bits(int m) {
    int n = 0;
    for (; m != 0; m &= m - 1) n++;
    return n;
  }
}
