import java.util.Calendar;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable,
		PlayerListener, CommandListener {
	public static int messageTimer;
	public boolean redrawPending;
	public boolean fireHeld;
	public boolean backgroundDirty;
	public boolean upperSlot;
	public boolean evenSlot = true;
	public Command okCommand;
	public Command backCommand;
	public Asset primaryAsset;
	public Asset secondaryAsset;
	public Marker marker;
	private static RecordStore recordStore = null;
	private static RecordEnumeration recordEnum = null;
	public static long frameTime;
	public static long lastFrameTime;
	private static boolean[] dirtyFlags = {false, false, false, false};
	public static String[] strings;
	public static int keysPressed = 0;
	public static int keysHeld = 0;
	public static int screenMode;
	public static int infoType = 1;
	public int loadStep;
	public static Board board = new Board();
	public static Graphics bufferGraphics;
	public Image backgroundImage;
	public Image overlayImage;
	public static int featureMask = 127;
	public int[] highlights;
	public byte pageNumber;
	public byte chosenIndex;
	public byte savedIndex;
	public byte pageCount;
	public static Marker cursorMarker;
	public static boolean selectionChanged;
	public static boolean markMode;
	public static boolean isPaused;
	public static boolean audioReady = false;
	public static boolean resumeAvailable;
	public static boolean rowCleared;
	public static boolean columnCleared;
	public static boolean blockCleared;
	public static boolean fadeOut;
	public static int currentLevel;
	public static String[] urls = {"URL-MI3", "URL-RF06", "URL-KIKO"};
	public static int currentMenu;
	public static int activeScreen;
	public static int menuIndex;
	public static int menuBase;
	public static int menuItemCount;
	public static boolean firstRun = true;
	public static boolean bonusEnabled = false;
	public static int skipDirection = 0;
	public boolean needsLayout;
	public boolean menuChanged;
	public int pendingAction;
	public int featureIndex;
	public static int cursorCol;
	public static int cursorRow;
	public static int tick;
	public int frameCounter;
	public int stepCount;
	public short[] columnX;
	public short[] rowY;
	public static int gameMode;
	public int pageIndex;
	public static int score;
	public static int hintType;
	public int hintsUsed;
	public boolean soundRequested;
	public boolean helpShown;
	public static int scrollPosition;
	public static int scrollMax;
	public int moveState;
	public int subPhase;
	public String hintText;
	public int hintTimer;
	public static long bonusTime;
	public boolean messageShown;
	public static int markPage;
	public static int markOffset;

	public final void loadGameData(int value) {
		try {
			// rebuild() makes the enumeration reflect records added since it was created. Only the
			// first record is used, and an empty store loads nothing.
			recordEnum.rebuild();
			if (recordEnum.hasNextElement()) {
				int recordId = recordEnum.nextRecordId();
				byte[] data;
				// A record that is not exactly 735 bytes is not read. It is overwritten with a
				// freshly written blank block, and the value argument goes unused.
				if ((data = recordStore.getRecord(recordId)).length != 735) {
					// the stored record has the wrong size: replace it with a fresh one
					byte[] blank = new byte[735];
					this.writeSaveData(blank, 3);
					recordStore.setRecord(recordId, blank, 0, 735);
				} else {
					this.readSaveData(data, value);
				}

				return;
			}

			return;
		} catch (Exception e) {
			// Any failure is only logged; the current state is left as it is.
			System.out.println(new StringBuffer().append("").append(e)
					.append(": load game data failed").toString());
			return;
		}
	}

	public final String getString(int key) {
		// key must be a valid index into strings.
		return strings[key];
	}

	public final void onKeyPressed(int value) {
		boolean flag = firstRun;
		// firstRun is recomputed on every menu change. The player is started only when it turns
		// from true to false and no fade-out is running.
		firstRun = value == 1 || value == 46 && screenMode == 5
				|| value == 71 || value == 25 || value == 31 || value == 107;
		if (!firstRun && flag && !fadeOut) {
			this.startPlayer(8);
		}
		menuIndex = 0;
		if (value == 60) {
			menuBase = this.pageNumber;
		} else if (value == 31 && fireHeld) {
			menuIndex = 1;
		} else if (value == 74) {
			// pageCount is 1-based (case 74 stores menuBase + 1), so a count of 3 preselects
			// option 2. A count of 0 preselects option 0.
			menuBase = this.pageCount > 0 ? this.pageCount - 1 : 0;
		} else if (value == 62) {
			if (!fadeOut) {
				this.backgroundImage = null;
			}

			menuBase = this.savedIndex;
		} else if (value == 21) {
			currentLevel = 0;
		} else if (value == 1 && redrawPending) {
			// Preselects the last entry of menu 1.
			menuIndex = (dataTable[1] & 0xff) - 1;
		} else if (value == 100) {
			menuBase = isPaused ? 0 : 1;
		} else if (value == 105) {
			menuBase = audioReady ? 0 : 1;
		} else if (value == 91) {
			if (!fadeOut) {
				this.backgroundImage = null;
			}

			menuBase = this.chosenIndex;
		} else {
			menuBase = 0;
		}

		// Both of these read the previous currentMenu, so they must run before it is overwritten.
		backgroundDirty = value != 122 && currentMenu != 122;
		activeScreen = currentMenu;
		currentMenu = value;
		needsLayout = true;
	}

	public final int countMenuItems() {
		// The low byte of the menu header holds the item count. Each state check below hides one
		// entry.
		menuItemCount = dataTable[currentMenu] & 0xff;
		// some entries are hidden depending on the current state
		if (!redrawPending && currentMenu == 1) {
			menuItemCount--;
		}
		if (!fireHeld && currentMenu == 31) {
			menuItemCount--;
		}
		if (!resumeAvailable && currentMenu == 53) {
			menuItemCount--;
		}
		return menuItemCount;
	}

	/**
	 * Items start right after the menu header. Adding menuItemCount before the modulo keeps the
	 * index non-negative for offsets down to -menuItemCount: with 5 items, offset -1 gives (5 - 1)
	 * % 5 = 4. A count of zero would divide by zero.
	 */
	public static final int menuItemAt(int offset) {
		return dataTable[currentMenu + 1 + (menuItemCount + offset) % menuItemCount] & 0xff;
	}

	public final void updateMenu() {
		Calendar calendar;
		// Bonus items need both a current date in or after October 2006 and bit 0x2000 of
		// featureMask.
		bonusEnabled = ((calendar = Calendar.getInstance()).get(Calendar.YEAR) > 2006
				|| calendar.get(Calendar.YEAR) == 2006 && calendar.get(Calendar.MONTH) + 1 >= 10)
				&& (0x2000 & featureMask) != 0;
		countMenuItems();
		// react only when at most one key was newly pressed
		if (menuItemCount != 0 && (keysPressed & keysPressed - 1) == 0) {
			int optionTable;
			// The entry's top byte, when positive, indexes a table whose first word is the number
			// of option values. Zero or negative means the entry has no options.
			int optionCount = (optionTable = dataTable[currentMenu + menuIndex + 1] >> 24) > 0
					? dataTable[optionTable] : 0;
			if (currentMenu == 21 && (keysPressed & 0x4103) != 0) {
				messageTimer = 0;
				messageShown = false;
			}
			if (optionCount > 0 && (keysPressed & 0x140c) != 0
					|| optionCount == 0 && menuItemCount > 0 && (keysPressed & 0x4103) != 0) {
				needsLayout = true;
				backgroundDirty = currentMenu != 122;
			}
			if (optionCount > 0) {
				// previous option value
				if ((keysPressed & 0x404) != 0) {
					// Adding optionCount before subtracting keeps the value non-negative: with 3
					// options, 0 wraps to 2.
					menuBase = (menuBase + optionCount - 1) % optionCount;
					if (currentMenu == 74 || currentMenu == 62 || currentMenu == 91 || currentMenu == 116) {
						loadStep = 0;
						this.changeState(14);
					}
				// next option value
				} else if ((keysPressed & 0x1008) != 0) {
					menuBase = (menuBase + 1) % optionCount;
					if (currentMenu == 74 || currentMenu == 62 || currentMenu == 91 || currentMenu == 116) {
						loadStep = 0;
						this.changeState(14);
					}
				}
			}
			// scrolling of long pages while a key is held
			if (scrollMax > 0) {
				if ((keysHeld & 0x101) != 0 && scrollPosition > 0) {
					scrollPosition -= 34;
					needsLayout = true;
				}
				if ((keysHeld & 0x4002) != 0 && scrollPosition < scrollMax) {
					scrollPosition += 34;
					needsLayout = true;
				}
			}
			// previous menu item
			if ((keysPressed & 0x101) != 0) {
				if (currentMenu == 13) {
					if (menuIndex == 3 && infoType == 5) {
						menuIndex -= 2;
					} else if (menuIndex == 3 && infoType == 6 || !redrawPending && currentMenu == 1 && menuIndex == 0) {
						menuIndex--;
					}
				}
				menuIndex = (menuIndex + menuItemCount - 1) % menuItemCount;
				// Item 199 is skipped once when bonus items are disabled. This assumes two such
				// items are never adjacent.
				if (!bonusEnabled && menuItemAt(menuIndex) == 199) {
					menuIndex = (menuIndex + menuItemCount - 1) % menuItemCount;
					skipDirection = -1;
				}
				// Moving the selection clears a -1 or -2 notice set by the hint menu.
				currentLevel = 0;
			// next menu item
			} else if ((keysPressed & 0x4002) != 0) {
				if (currentMenu == 13) {
					if (menuIndex == 0 && infoType == 5) {
						menuIndex += 2;
					} else if (menuIndex == 1 && infoType == 6 || !redrawPending && currentMenu == 1 && menuIndex == menuItemCount - 2) {
						menuIndex++;
					}
				}
				menuIndex = (menuIndex + 1) % menuItemCount;
				if (!bonusEnabled && menuItemAt(menuIndex) == 199) {
					menuIndex = (menuIndex + 1) % menuItemCount;
					skipDirection = 1;
				}
				currentLevel = 0;
			}
			// Menu 116 treats the back bit as confirmation, so its back press goes to the switch
			// below rather than to menuBack.
			if ((keysPressed & 0x80810) == 0 && (currentMenu != 116 || (keysPressed & 0x100000) == 0)) {
				// back key
				if ((keysPressed & 0x100000) != 0) {
					if (currentMenu == 62 && savedIndex != menuBase) {
						this.loadFonts(savedIndex);
					}
					if (currentMenu == 74 || (currentMenu == 91 || currentMenu == 62) && !fadeOut) {
						backgroundImage = null;
					}
					if (overlayImage != null) {
						overlayImage = null;
						System.gc();
					}
					menuBack();
				}
			} else {
				// A zero header means the menu has no entries, so it returns to the screen it was
				// opened from.
				if (dataTable[currentMenu] == 0) {
					onKeyPressed(activeScreen);
					return;
				}
				// each entry packs: next menu (bits 8-15), argument (bits 16-23) and item id (bits 0-7)
				int nextMenu = (dataTable[currentMenu + menuIndex + 1] & 0xff00) >> 8;
				int argument = (dataTable[currentMenu + menuIndex + 1] & 0xff0000) >> 16;
				int itemId = dataTable[currentMenu + menuIndex + 1] & 0xff;
				switch (currentMenu) {
					case 1:
						if (itemId == 62) {
							infoType = 1;
							this.changeState(11);
						}
						if (itemId == 88) {
							scrollPosition = 0;
							infoType = 6;
							this.changeState(6);
						}
						if (itemId == 108) {
							infoType = 5;
							this.changeState(6);
							helpShown = true;
							scrollPosition = 0;
						}
						if (itemId == 63) {
							pendingAction = -1;
							break;
						}
						if (itemId == 56) {
							this.changeState(16);
							break;
						}
						if (itemId == 47) {
							this.changeState(15);
							break;
						}
						if (itemId == 199) {
							this.changeState(20);
							loadStep = 1;
							this.changeState(14);
							firstRun = false;
							this.startPlayer(8);
						}
						break;
					case 13:
						if (itemId == 60) {
							this.changeState(19);
							scrollPosition = 0;
							break;
						}
						if (itemId != 42 && itemId != 133 && itemId != 160) {
							if (itemId == 138) {
								markMode = !markMode;
								needsLayout = true;
								this.showPage(markPage);
								break;
							}
							if (itemId == 47) {
								scrollPosition = 0;
								needsLayout = true;
								this.changeState(15);
							}
							break;
						}
						scrollPosition = 0;
						this.changeState(13);
						break;
					case 21:
						{
							scrollPosition = 0;
							// Costs are 2, 4 and 10 points for items 0, 1 and 2. The score may
							// never go below zero.
							int cost = menuIndex == 2 ? 10 : (menuIndex + 1) * 2;
							if (score - cost >= 0) {
								// A first-item hint on a filled cell only raises notice -1 and
								// costs nothing.
								if (menuIndex == 0 && board.cells[cursorCol][cursorRow] > 0) {
									currentLevel = -1;
									messageShown = false;
									messageTimer = 0;
									return;
								}
								score -= cost;
								hintsUsed++;
								hintType = menuIndex + 1;
								if (hintType == 2) {
									// reveal a random empty cell
									bonusTime = 0L;
									this.highlightLinked(cursorCol, cursorRow, false);
									int cell;
									// The search starts at a random cell and walks forward,
									// wrapping at 81. It never ends unless at least one cell is
									// empty. Cell 40 maps to column 4, row 4.
									for (cell = randomBelow(81); (board.variant == 0 ? board.cells[cell % 9][cell / 9]
											: (int) board.altCells[cell % 9][cell / 9]) > 0; cell = (cell + 1) % 81) {}
									moveState = 4;
									cursorCol = cell % 9;
									cursorRow = cell / 9;
									this.setCell(cursorCol, cursorRow, 0);
									this.resetCell(cursorCol, cursorRow);
									cursorMarker.moveTo(columnX[cursorCol], rowY[cursorRow]);
									this.setPhase(7);
									this.handleKey(0, true);
								} else {
									hintTimer = 40;
								}
								if (hintType == 1) {
									// build the text listing the candidates of the current cell
									byte[] candidates = board.candidates(cursorCol, cursorRow);
									hintText = "";
									int candidateCount = 0;
									for (int digit = 1; digit <= 9; digit++) {
										if (candidates[digit] != 0) {
											candidateCount++;
										}
									}
									// With no candidates left, the solution digit is shown
									// instead.
									if (candidateCount == 0) {
										hintText = new StringBuffer().append(hintText).append(board.solution[cursorCol][cursorRow]).toString();
									} else {
										// For candidates 3, 5 and 7 this builds "3, 5^" +
										// strings[137] + " 7". For 2 and 8 it builds "2 " +
										// strings[137] + " 8". The first entry never gets a
										// separator.
										int index = 0;
										for (int digit = 1; digit <= 9; digit++) {
											if (candidates[digit] != 0) {
												if (++index == candidateCount && candidateCount > 1) {
													if (candidateCount > 2) {
														hintText = new StringBuffer().append(hintText).append("^").toString();
														hintText = new StringBuffer().append(hintText).append(strings[137])
																.toString();
													} else {
														hintText = new StringBuffer().append(hintText).append(" ")
																.append(strings[137]).toString();
													}
												}
												if (index == 1) {
													hintText = new StringBuffer().append(hintText).append(digit).toString();
												} else {
													hintText = new StringBuffer().append(hintText).append(index == candidateCount ? " " : ", ")
															.append(digit).toString();
												}
											}
										}
									}
									if (candidateCount > 1) {
										hintText = new StringBuffer().append(hintText).append(strings[77]).toString();
									} else {
										hintText = new StringBuffer().append(hintText).append(strings[190]).toString();
									}
									moveState = 4;
									this.handleKey(pageNumber == 2 ? 12 : 16, true);
									this.setPhase(3);
									this.startPlayer(2);
									this.changeState(7);
									return;
								}
								subPhase = 0;
								if (hintType == 3) {
									frameCounter = 0;
									this.highlightLinked(cursorCol, cursorRow, false);
									cursorRow = 0;
									cursorCol = 0;
									blockCleared = false;
									rowCleared = false;
									columnCleared = false;
									this.setPhase(7);
									this.refreshBoard();
								}
								if (hintType > 0) {
									// Hint 1 has already returned, so this starts player 3 or 4.
									this.startPlayer(2 + hintType - 1);
								}
								this.changeState(7);
								break;
							}
							// not enough points for this hint
							currentLevel = -2;
							messageShown = false;
							messageTimer = 0;
							return;
						}
					case 25:
						infoType = argument;
						this.changeState(6);
						scrollPosition = 0;
						break;
					case 31:
						if (itemId == 183) {
							infoType = argument;
							this.changeState(6);
							break;
						}
						infoType = 7;
						this.changeState(11);
						break;
					case 46:
					case 53:
						pendingAction = -1;
						if (itemId == 60) {
							this.changeState(19);
							scrollPosition = 0;
						}
						if (itemId != 64 && itemId != 130) {
							if (itemId == 138) {
								markMode = !markMode;
								needsLayout = true;
								markOffset = 0;
								this.showPage(markPage);
							}
						} else {
							loadStep = 1;
							this.changeState(14);
						}
						if (gameMode == 3 && pageNumber == 0 && moveState == 4) {
							this.setPhase(1);
						}
						break;
					case 60:
						{
							pageNumber = (byte) menuBase;
							menuBack();
							int key = 0;
							if (gameMode == 3) {
								switch (pageNumber) {
									// On page 0 of mode 3 with moveState 4, the key stays 0 and
									// phase 1 is set instead.
									case 0:
										if (gameMode == 3) {
											if (moveState == 4) {
												this.setPhase(1);
												break;
											}
											key = 16;
										}
										break;
									case 1:
										key = 16;
										break;
									case 2:
										key = 12;
										break;
									default:
										break;
								}
							}
							this.handleKey(key, true);
							loadStep = 100;
							this.changeState(14);
							break;
						}
					case 62:
						savedIndex = (byte) menuBase;
						if (fadeOut) {
							this.drawBoard(false);
							if (gameMode != 10) {
								this.highlightLinked(cursorCol, cursorRow, true);
							}
						}
						menuBack();
						loadStep = 100;
						this.changeState(14);
						break;
					case 71:
						if (menuIndex == 0) {
							pageCount = 0;
							this.saveGame(0);
							menuBack();
							break;
						}
						loadStep = 1;
						this.changeState(14);
						break;
					case 74:
						if ((1 << featureIndex & featureMask) != 0) {
							pageCount = (byte) (menuBase + 1);
							// pageCount is 1-based; pageIndex is its 0-based counterpart.
							pageIndex = pageCount - 1;
							menuBack();
							loadStep = 100;
							this.changeState(14);
							selectionChanged = true;
						}
						break;
					case 91:
						chosenIndex = (byte) menuBase;
						// Example: index 3 gives upperSlot true and evenSlot true; index 4 gives
						// true and false.
						upperSlot = chosenIndex > 2;
						evenSlot = chosenIndex % 3 == 0;
						menuBack();
						loadStep = 100;
						this.changeState(14);
						break;
					case 100:
						isPaused = menuBase == 0;
						this.saveGame(0);
						menuBack();
						loadStep = 100;
						this.changeState(14);
						break;
					case 105:
						audioReady = menuBase == 0;
						if (audioReady) {
							soundRequested = true;
						}
						this.saveGame(0);
						menuBack();
						loadStep = 100;
						this.changeState(14);
						break;
					case 107:
						if (itemId == 211) {
							menuBase = 0;
						}
						break;
					case 116:
						if ((keysPressed & 0x100810) != 0 && urls[menuBase] != null && !urls[menuBase].equals("") && !urls[menuBase].equals("no")) {
							try {
								// platformRequest returning true means the MIDlet must exit before
								// the request can be handled.
								if (((MIDlet) GloftPSDK.midlet).platformRequest(urls[menuBase])) {
									this.changeState(-1);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					case 122:
						if (itemId == 60) {
							this.changeState(19);
							break;
						}
						this.changeState(5);
						// This switches to menu 116 first, so menuBack leaves through that menu's
						// parent. firstRun is set after it because onKeyPressed recomputes the
						// flag.
						onKeyPressed(116);
						menuBack();
						firstRun = true;
						break;
					default:
						break;
				}
				// Cases that return above never follow the entry's next-menu link.
				if (nextMenu != 0) {
					onKeyPressed(nextMenu);
					return;
				}
			}
		}
	}

	public final void menuBack() {
		if (screenMode != 10 && (currentMenu == 38 || currentMenu == 60 || currentMenu == 62)) {
			bufferGraphics = null;
		}
		// Menus 13 and 21 have no parent entry. Leaving them changes the game state instead.
		if (currentMenu != 13 && currentMenu != 21) {
			// the parent menu and the item to select there are packed in the menu header
			if (dataTable[currentMenu] >> 8 != 0) {
				// The parent menu is in bits 8-15 of the header; the item to select there is in
				// bits 16 and up.
				int parentMenu = dataTable[currentMenu] >> 8 & 0xff;
				int parentIndex = dataTable[currentMenu] >> 16;
				if (parentMenu == 107 && fadeOut) {
					parentMenu = 13;
				} else if (parentMenu == 46 && fadeOut) {
					parentMenu = 53;
					parentIndex++;
				}
				if (parentMenu == 46 && !fadeOut) {
					parentIndex--;
				}
				// onKeyPressed resets menuIndex to 0, so the parent's item index has to be set
				// after this call.
				onKeyPressed(parentMenu);
				menuIndex = parentIndex;
			}
		} else {
			if (currentMenu == 13) {
				this.changeState(19);
			} else {
				this.changeState(7);
			}
			activeScreen = 0;
		}
		needsLayout = true;
		menuChanged = true;
	}

	public final String formatTime(long seconds) {
		int minutes = (int) (seconds / 60L);
		int rest = (int) (seconds % 60L);
		// For example, 125 seconds gives "02:05" and 6000 seconds gives "100:00". From 1000
		// minutes on, "999+" is shown, except in menu 38.
		if (minutes >= 1000 && currentMenu != 38) {
			return "999+";
		}
		return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(rest < 10 ? "0" : "")
				.append(rest).toString();
	}
}
