/*
 * Drives an in-game shop panel and a table of numbered progression events, using state shared
 * through static fields. paintShop and onKeyPressed work as a pair. Painting slides the panel in
 * and out and draws the overlay chosen by focusState. Key presses change focusState, quantity and
 * the selected slot, and complete purchases against inventory.stamp using the price computed by
 * the last paint. triggerEvent grants balance, items and player-buffer changes, and marks entries
 * in the locked, animating, counters and done arrays, which init must allocate first. The
 * remaining methods set up the shared MenuScreen.textPanel for stages and menu pages, run an idle
 * timer that spawns viewport effects, and advance a delayed text scroll.
 */
import app.collections.MathUtil;
import app.font.CanvasPainter;
import app.data.ChainGrid;
import app.data.ItemData;
import app.data.ResourceCursor;
import app.data.SlotListener;
import app.text.BitmapFont;
import app.text.TextLayout;
import app.tiles.TileMap;
import app.ui.Listener;
import app.ui.UiScreen;
import app.anim.res.GameScene;

public class GameState implements Listener, SlotListener {
	static GameScene game;
	static UiScreen animator2;
	public static TileMap playerStats;
	public static WeaponController player;
	/**
	 * mode2 decides what happens once the shop has slid out: 1 sets exitCode to 1, and any other
	 * value calls setState(0).
	 */
	public static byte mode2 = 0;
	static boolean paused = false;
	static boolean busy = false;
	ResourceCursor bagSlots;
	ResourceCursor shopPanel;
	ResourceCursor bankPanel;
	/**
	 * inventory is static and shared; its stamp field is the balance that shop purchases spend and
	 * that triggerEvent adds to.
	 */
	static ChainGrid inventory;
	short iconFrame;
	short[][] attributeText;
	byte menuPage;
	byte subState3;
	int scrollOffset2;
	int tick;
	boolean pending;
	byte exitCode;
	static byte currentWeapon;
	boolean dirty;
	byte frame;
	byte[] counters;
	byte[] actionFlags;
	/**
	 * locked, animating and done are parallel 50-entry arrays allocated by init(). A true entry in
	 * locked stops triggerEvent from starting that index, animating marks an index as started
	 * (with its slot in counters zeroed), and done records which event ids have already been
	 * handled.
	 */
	static boolean[] locked;
	static boolean[] animating;
	static boolean[] done;
	/**
	 * bonus is added to inventory.stamp on every triggerEvent call, before the per-event branch
	 * runs.
	 */
	static short bonus = 0;
	static short slideOffset = 200;
	static byte hover;
	static byte phaseTimer;
	byte idleTicks;
	static boolean active;
	short[][] images;
	/**
	 * state drives the shop panel: 0 slides it in, 1 accepts input and draws the contents, and 2
	 * slides it out and then closes it.
	 */
	byte state;
	short bgWidth;
	byte blinkTick;
	/**
	 * focusState selects the overlay box shown in state 1: 0 is none (browsing the list), 1 is a
	 * message from currentImage, 2 is a quantity picker and 3 is a price confirmation.
	 */
	byte focusState;
	byte quantity;
	/**
	 * paintShop recomputes price on every frame while focusState is 3, and onKeyPressed reads it,
	 * so a purchase charges the value from the last painted frame.
	 */
	int price;
	short[] currentImage;
	static byte kind;
	static short blinkCounter;
	static short menuHeight = GameScene.HALF_SCREEN_HEIGHT;
	static short itemCount;
	static short blinkCount;
	short[] iconImages;
	static boolean cheatUsed;
	byte menuCount;
	static short elapsed;
	static short popupOffset;

	// -------------------------------------------------------------------------
	// 商店渲染 & 输入
	// -------------------------------------------------------------------------
	public void paintShop(CanvasPainter painter) {
				// Panel and box sizes are fixed; each position centers its box by halving the
				// leftover screen space. For example, a 240-wide screen gives panelX = (240 - 170)
				// >> 1 = 35.
				int panelW = 170;
				int panelH = 200;
				int panelX = (GameScene.SCREEN_WIDTH - panelW) >> 1;
				int panelY = (GameScene.SCREEN_HEIGHT - panelH) >> 1;

				int boxW = 117;
				int boxH = 53;
				int boxX = (GameScene.SCREEN_WIDTH - boxW) >> 1;
				int boxY = (GameScene.SCREEN_HEIGHT - boxH) >> 1;

				// The background is drawn at bgWidth rather than at panelX, so it follows the
				// slide animation in states 0 and 2.
				animator2.draw(painter, this, 22, bgWidth, panelY, 0);

				// blinkTick++ yields the old value, so the counter runs from 0 to 51. From 50 it
				// becomes 51, and on the next frame the old value 51 exceeds 50, so it resets to
				// 0.
				blinkTick = (blinkTick++ > 50) ? 0 : blinkTick;

				// The panel slides in by 20 pixels per frame and is clamped to panelX, because the
				// 20-pixel step does not necessarily land exactly on panelX.
				if (state == 0) {
					bgWidth -= 20;
					if (bgWidth < panelX) {
						bgWidth = (short) panelX;
						state = 1;
					}
				} else if (state == 1) {
					painter.setColor(0xFFFFFF);
					BitmapFont.drawString(painter, images[0],
							GameScene.HALF_SCREEN_WIDTH, panelY + 5, 0x11);
					bagSlots.draw(painter, (short) panelX, (short) panelY,
							(byte) 0, (byte) 0, (short) 0, (short) 0);

					BitmapFont.drawNumber(painter, inventory.stamp,
							panelX + 60, panelY + 183,
							digitCount(inventory.stamp), false);

					GameScreen.drawBorder(painter, (byte) 14, (byte) 15,
							panelX, panelY, panelW, panelH);

					// Overlays are drawn after the list and the panel border, so they appear on
					// top of both.
					if (focusState != 0) {
						if (focusState == 1) {
							animator2.draw(painter, this, 23, boxX, boxY, 0);
							GameScreen.drawBorder(painter, (byte) 0, (byte) 15,
									boxX, boxY, boxW, boxH);
							painter.setColor(0xFFFFFF);
							BitmapFont.drawString(painter, currentImage,
									GameScene.HALF_SCREEN_WIDTH, boxY + 10, 0x11);

						} else if (focusState == 2) {
							animator2.draw(painter, this, 23, boxX, boxY, 0);
							game.spriteBanks.get(iconFrame).paint(painter, 6,
									boxX + 65, boxY + 12, 3);
							game.spriteBanks.get(iconFrame).paint(painter, 6,
									boxX + 100, boxY + 12, 0);

							painter.setColor(0x00FF00);
							BitmapFont.drawNumber(painter, quantity,
									boxX + 80, boxY + 10,
									digitCount(quantity), false);

							painter.setColor(0xFFFFFF);
							BitmapFont.drawString(painter, images[1],
									boxX + 5, boxY + 10, 0);

							GameScreen.drawBorder(painter, (byte) 14, (byte) 15,
									boxX, boxY, boxW, boxH);

						} else if (focusState == 3) {
							// Price is the unit price times the chosen quantity, e.g. 25 * 4 =
							// 100. For slots 13–32 the picker is skipped, so the quantity left
							// from the previous purchase is used.
							price = ItemData.getPrice(
									bagSlots.getSelected()) * quantity;

							animator2.draw(painter, this, 23, boxX, boxY, 0);

							painter.setColor(0x00FF00);
							BitmapFont.drawNumber(painter, price,
									boxX + 80, boxY + 10,
									digitCount(price), false);

							painter.setColor(0xFFFFFF);
							BitmapFont.drawString(painter, images[5],
									boxX + 5, boxY + 10, 0);

							GameScreen.drawBorder(painter, (byte) 14, (byte) 15,
									boxX, boxY, boxW, boxH);
						}
					}
				} else if (state == 2) {
					// The panel slides out until it is entirely past the left edge (below
					// -panelW). Then bgWidth is reset to panelX and the exit runs once.
					bgWidth -= 20;
					if (bgWidth < -panelW) {
						bgWidth = (short) panelX;

						System.out.println("退出商店");

						if (mode2 == 1) {
							exitCode = (byte) 1;
						} else {
							setState((byte) 0);
						}

						bagSlots.close();
					}
				}
			}

			/**
			 * Keys are handled only in state 1. Key codes are grouped so that several codes share
			 * one behavior, and the action taken depends on focusState.
			 */
			public void onKeyPressed(int keyCode) {
				if (state == 1) {
					// Codes 12, 18 and 4 advance the dialog. When browsing, slots below 13 unlock
					// directly, slots 13–32 go straight to the price box, and higher slots open
					// the quantity picker first.
					if (keyCode == 12 || keyCode == 18 || keyCode == 4) {

						System.out.println("11xxx1111xxx111" + bagSlots.getSelected());

						if (focusState == 0) {
							if (bagSlots.getSelected() < 13) {
								// Each slot unlocks only once; selecting a slot that is already
								// unlocked shows images[6] and changes nothing. This path never
								// charges the balance.
								if (!player.unlocked[bagSlots.getSelected()]) {
									player.unlocked[bagSlots.getSelected()] = true;
									// Buffer entry 141 of the player is incremented once for each
									// newly unlocked slot; slots 1 and 4 also change weaponStates
									// or buffer entries 54–56.
									playerStats.getBuffer(WeaponController.playerId)[141]++;
									if (bagSlots.getSelected() == 1) {
										System.out.println("靠你大爷");

										player.weaponStates[1] = 1;
									} else if (bagSlots.getSelected() == 4) {
										playerStats.getBuffer(WeaponController.playerId)[54] = playerStats.getBuffer(WeaponController.playerId)[55];
										playerStats.getBuffer(WeaponController.playerId)[56] += 10;

										System.out.println("靠你大爷");
									}

									currentImage = images[2];
								} else {
									currentImage = images[6];
								}

								focusState = 1;
							} else if (bagSlots.getSelected() >= 13 && bagSlots.getSelected() <= 32) {
								focusState = 3;
							} else {
								focusState = 2;
							}
						} else if (focusState == 1) {
							focusState = 0;
						} else if (focusState == 2) {
							// Confirming in the picker moves to the price box, where paintShop
							// computes price for the chosen quantity.
							focusState = 3;
						} else if (focusState == 3) {
							// The purchase succeeds only if the balance covers price. On success
							// the cost is deducted before the item is applied. Either outcome
							// returns to a message box showing images[2] or images[3].
							if (inventory.stamp >= price) {
								inventory.stamp -= price;

								// Slots 33–40 are added to inventory. Slots 41–51 raise a stat in
								// the player buffer by the item's value times quantity, e.g. value
								// 5 and quantity 3 add 15. Other slots only have their cost
								// deducted.
								if (bagSlots.getSelected() >= 33 && bagSlots.getSelected() <= 40) {
									inventory.addItems((short) bagSlots.getSelected(), (short) quantity);
								} else if (bagSlots.getSelected() >= 41 && bagSlots.getSelected() <= 51) {
									System.out.println("==========" + ItemData.getStatKey(bagSlots.getSelected(), 0));

									if (bagSlots.getSelected() == 50) {
										System.out.println("手雷==" + bagSlots.getSelected());
										System.out.println("手雷==" + quantity);

										// Slot 50 also adds quantity to buffer entry 104, on top
										// of the general stat increase below.
										playerStats.getBuffer(WeaponController.playerId)[104] += quantity;
									}

									playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(bagSlots.getSelected(), 0)] += ItemData.getStatValue(bagSlots.getSelected(), 0) * quantity;
								}

								focusState = 1;
								currentImage = images[2];
							} else {
								focusState = 1;
								currentImage = images[3];
							}
						}
					} else if (keyCode == 13) {
						if (focusState == 0) {
							state = 2;
						} else if (focusState == 1) {
							focusState = 0;
						} else if (focusState == 2) {
							focusState = 0;
						} else if (focusState == 3) {
							focusState = 2;
						} else {
							focusState = 0;
						}
					} else if (keyCode == 14 || keyCode == 0) {
						// The selection moves only while browsing; the text panel is reset so that
						// the description restarts for the new selection.
						if (focusState == 0) {
							bagSlots.previous();
							MenuScreen.textPanel.reset();
						}
					} else if (keyCode == 15 || keyCode == 1) {
						if (focusState == 0) {
							bagSlots.next();
							MenuScreen.textPanel.reset();
						}
					} else if (keyCode != 16 && keyCode != 2) {
						if (keyCode == 17 || keyCode == 3) {
							if (focusState != 0 && focusState != 1) {
								if (focusState == 2) {
									if (quantity < 99) {
										quantity++;
									} else {
										quantity = 1;
									}
								}
							}
						}
					} else if (focusState != 0 && focusState != 1) {
						if (focusState == 2) {
							if (quantity > 1) {
								quantity--;
							} else {
								quantity = 99;
							}
						}
					}
				}
			}

			/**
			 * Returns the actionFlags entry for slot, so slot must be a valid index into
			 * actionFlags.
			 */
			public byte getStatus(byte slot) {
				int index = 0;

				return actionFlags[slot];
			}

			// 发放事件奖励，并解锁后续条目
			public void triggerEvent(byte eventId) {
				// Text metrics are set on every call, before any event-specific work.
				TextLayout.setMetrics(14, 14, MenuScreen.colorTable);

				// bonus is credited on every call, even for ids with no branch or for events
				// already handled.
				inventory.stamp += bonus;

				// Events 0–19 mostly start the entry one index above their id when it is not
				// locked, sometimes along with extra entries. They zero the matching counters,
				// call resetFlag and mark themselves done. They check locked but not done, so
				// calling one again repeats its start and any item grant.
				if (eventId == 0) {
					if (!locked[1]) {
						animating[1] = true;

						counters[1] = 0;

						resetFlag();

						done[0] = true;

						// Event 0 also switches currentWeapon to 1.
						currentWeapon = 1;
					}
				} else if (eventId == 1) {
					if (!locked[2]) {
						animating[2] = true;

						counters[2] = 0;

						animating[20] = true;

						counters[20] = 0;

						animating[21] = true;

						counters[21] = 0;

						resetFlag();

						done[1] = true;
					}
				} else if (eventId == 2) {
					if (!locked[3]) {
						animating[3] = true;

						counters[3] = 0;

						animating[22] = true;

						counters[22] = 0;

						animating[23] = true;

						counters[23] = 0;

						resetFlag();

						done[2] = true;
					}
				} else if (eventId == 3) {
					if (!locked[4]) {
						animating[4] = true;

						counters[4] = 0;

						animating[24] = true;

						counters[24] = 0;

						resetFlag();

						inventory.addItems((short) 16, (short) 1);

						done[3] = true;
					}
				} else if (eventId == 4) {
					if (!locked[5]) {
						animating[5] = true;

						counters[5] = 0;

						resetFlag();

						done[4] = true;
					}
				} else if (eventId == 5) {
					if (!locked[6]) {
						animating[6] = true;

						counters[6] = 0;

						resetFlag();

						done[5] = true;
					}
				} else if (eventId == 6) {
					if (!locked[7]) {
						animating[7] = true;

						counters[7] = 0;

						animating[28] = true;

						counters[28] = 0;

						resetFlag();

						inventory.addItems((short) 18, (short) 1);

						done[6] = true;
					}
				} else if (eventId == 7) {
					if (!locked[8]) {
						animating[8] = true;

						counters[8] = 0;

						animating[29] = true;

						counters[29] = 0;

						resetFlag();

						done[7] = true;
					}
				} else if (eventId == 8) {
					// Events 8 and 29 together start entry 30. Each checks whether the other is
					// already done, so entry 30 starts when the second of the two arrives, in
					// either order. Event 8 marks itself done only when locked[9] is clear, so it
					// can run again while index 9 is locked.
					if (!done[8]) {
						if (!locked[9]) {
							animating[9] = true;

							counters[9] = 0;

							resetFlag();

							done[8] = true;
						}

						if (done[29]) {
							animating[30] = true;

							counters[30] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 9) {
					if (!locked[10]) {
						animating[10] = true;

						counters[10] = 0;

						animating[32] = true;

						counters[32] = 0;

						resetFlag();

						inventory.addItems((short) 25, (short) 1);

						done[9] = true;
					}
				} else if (eventId == 10) {
					if (!locked[11]) {
						animating[11] = true;

						counters[11] = 0;

						resetFlag();

						done[10] = true;
					}
				} else if (eventId == 11) {
					// Events 11 and 31 pair the same way around entry 33. As with event 8,
					// done[11] is set only when locked[12] is clear.
					if (!done[11]) {
						if (!locked[12]) {
							animating[12] = true;

							counters[12] = 0;

							resetFlag();

							done[11] = true;
						}

						if (done[31]) {
							animating[33] = true;

							counters[33] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 12) {
					// Here done[12] is set after both checks whatever locked[13] holds, so event
					// 12 acts only once. It pairs with event 33 to start entry 34.
					if (!done[12]) {
						if (!locked[13]) {
							animating[13] = true;

							counters[13] = 0;

							resetFlag();
						}

						if (done[33]) {
							animating[34] = true;

							counters[34] = 0;

							resetFlag();
						}

						done[12] = true;
					}
				} else if (eventId == 13) {
					if (!locked[14]) {
						animating[14] = true;

						counters[14] = 0;

						animating[35] = true;

						counters[35] = 0;

						resetFlag();

						inventory.addItems((short) 26, (short) 1);

						done[13] = true;
					}
				} else if (eventId == 14) {
					// Events 14 and 34 pair to start entry 36, and events 15 and 37 below pair to
					// start entry 38, the same way as event 12.
					if (!done[14]) {
						if (!locked[15]) {
							animating[15] = true;

							counters[15] = 0;

							resetFlag();
						}

						if (done[34]) {
							animating[36] = true;

							counters[36] = 0;

							resetFlag();
						}

						done[14] = true;
					}
				} else if (eventId == 15) {
					if (!done[15]) {
						if (!locked[16]) {
							animating[16] = true;

							counters[16] = 0;

							resetFlag();
						}

						if (done[37]) {
							animating[38] = true;

							counters[38] = 0;

							resetFlag();
						}

						done[15] = true;
					}
				} else if (eventId == 16) {
					if (!locked[17]) {
						animating[17] = true;

						counters[17] = 0;

						animating[39] = true;

						counters[39] = 0;

						resetFlag();

						done[16] = true;
					}
				} else if (eventId == 17) {
					if (!locked[18]) {
						animating[18] = true;

						counters[18] = 0;

						animating[40] = true;

						counters[40] = 0;

						animating[41] = true;

						counters[41] = 0;

						resetFlag();

						// Events 17, 18, 22, 24 and 26 credit fixed amounts to the balance (500,
						// 500, 300, 500 and 800). Events 22, 24 and 26 credit it before their done
						// check, so they pay on every call.
						inventory.stamp += 500;

						done[17] = true;
					}
				} else if (eventId == 18) {
					if (!locked[19]) {
						animating[19] = true;

						counters[19] = 0;

						animating[42] = true;

						counters[42] = 0;

						animating[43] = true;

						counters[43] = 0;

						resetFlag();

						inventory.stamp += 500;

						done[18] = true;
					}
				} else if (eventId == 19) {
					if (!locked[44]) {
						animating[44] = true;

						counters[44] = 0;

						resetFlag();

						inventory.addItems((short) 30, (short) 1);

						done[19] = true;
					}
				} else if (eventId == 20) {
					// Events such as 20, 21 and 23 grant one item the first time only, because
					// done is checked first.
					if (!done[20]) {
						done[20] = true;

						inventory.addItems((short) 21, (short) 1);
					}
				} else if (eventId == 21) {
					if (!done[21]) {
						done[21] = true;

						inventory.addItems((short) 22, (short) 1);
					}
				} else if (eventId == 22) {
					inventory.stamp += 300;

					if (!done[22]) {
						done[22] = true;
					}
				} else if (eventId == 23) {
					if (!done[23]) {
						done[23] = true;

						inventory.addItems((short) 24, (short) 1);
					}
				} else if (eventId == 24) {
					inventory.stamp += 500;

					if (!done[24]) {
						done[24] = true;

						if (!locked[25]) {
							animating[25] = true;

							counters[25] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 25) {
					if (!done[25]) {
						done[25] = true;

						inventory.addItems((short) 23, (short) 1);

						if (!locked[26]) {
							animating[26] = true;

							counters[26] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 26) {
					// Event 26 starts entry 27 outside its done check, so it restarts that entry
					// on every call while index 27 is not locked.
					inventory.stamp += 800;

					if (!done[26]) {
						done[26] = true;
					}

					if (!locked[27]) {
						animating[27] = true;

						counters[27] = 0;

						resetFlag();
					}
				} else if (eventId == 27) {
					if (!done[27]) {
						done[27] = true;

						inventory.addItems((short) 13, (short) 1);
					}
				} else if (eventId == 28) {
					if (!done[28]) {
						done[28] = true;

						inventory.addItems((short) 19, (short) 1);
					}
				} else if (eventId == 29) {
					if (!done[29]) {
						done[29] = true;

						// Events 29–38 overwrite buffer entry 133 with the values 1 to 8. The
						// value is assigned, not added, so the last of these events handled
						// decides it. Some of these events also add to entries 135 or 136.
						playerStats.getBuffer(WeaponController.playerId)[133] = 1;

						if (done[8] && !locked[30]) {
							animating[30] = true;

							counters[30] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 30) {
					if (!done[30]) {
						done[30] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 2;

						playerStats.getBuffer(WeaponController.playerId)[135] += 10;

						animating[31] = true;

						counters[31] = 0;

						resetFlag();
					}
				} else if (eventId == 31) {
					if (!done[31]) {
						done[31] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 3;

						if (done[11] && !locked[33]) {
							animating[33] = true;

							counters[33] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 32) {
					if (!done[32]) {
						done[32] = true;

						inventory.addItems((short) 14, (short) 1);
					}
				} else if (eventId == 33) {
					if (!done[33]) {
						done[33] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 4;

						playerStats.getBuffer(WeaponController.playerId)[135] += 15;

						if (done[12] && !locked[34]) {
							animating[34] = true;

							counters[34] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 34) {
					if (!done[34]) {
						done[34] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 5;

						if (done[14] && !locked[36]) {
							animating[36] = true;

							counters[36] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 35) {
					if (!done[35]) {
						done[35] = true;

						inventory.addItems((short) 15, (short) 1);
					}
				} else if (eventId == 36) {
					if (!done[36]) {
						done[36] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 6;

						playerStats.getBuffer(WeaponController.playerId)[136] += 2;

						if (!locked[37]) {
							animating[37] = true;

							counters[37] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 37) {
					if (!done[37]) {
						done[37] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 7;

						if (done[15] && !locked[38]) {
							animating[38] = true;

							counters[38] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 38) {
					if (!done[38]) {
						done[38] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 8;
					}
				} else if (eventId == 39) {
					if (!done[39]) {
						done[39] = true;

						inventory.addItems((short) 17, (short) 1);
					}
				} else if (eventId == 40) {
					if (!done[40]) {
						done[40] = true;

						inventory.addItems((short) 27, (short) 1);
					}
				} else if (eventId == 41) {
					if (!done[41]) {
						done[41] = true;

						inventory.addItems((short) 28, (short) 1);
					}
				} else if (eventId == 42) {
					if (!done[42]) {
						done[42] = true;

						inventory.addItems((short) 29, (short) 1);
					}
				} else if (eventId == 43) {
					if (!done[43]) {
						done[43] = true;

						inventory.addItems((short) 20, (short) 1);
					}
				} else if (eventId == 44) {
					if (!done[44]) {
						done[44] = true;

						if (!locked[45]) {
							animating[45] = true;

							counters[45] = 0;

							// Event 44 also unlocks weapon slot 12 and bumps buffer entry 141, as
							// a shop unlock does, but only when index 45 is not locked.
							if (!player.unlocked[12]) {
								player.unlocked[12] = true;

								playerStats.getBuffer(WeaponController.playerId)[141]++;
							}

							resetFlag();
						}
					}
				} else if (eventId == 45) {
					// Events 45–48 form a simple chain, each starting the next entry (46–49) once;
					// event 49 only marks itself done.
					if (!done[45]) {
						done[45] = true;

						if (!locked[46]) {
							animating[46] = true;

							counters[46] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 46) {
					if (!done[46]) {
						done[46] = true;

						if (!locked[47]) {
							animating[47] = true;

							counters[47] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 47) {
					if (!done[47]) {
						done[47] = true;

						if (!locked[48]) {
							animating[48] = true;

							counters[48] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 48) {
					if (!done[48]) {
						done[48] = true;

						if (!locked[49]) {
							animating[49] = true;

							counters[49] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 49) {
					if (!done[49]) {
						done[49] = true;
					}
				}
			}

			/**
			 * The timer runs only while not busy, not paused and active. idleTicks counts calls,
			 * and once it passes 30 (every 31st call) one round runs and the count restarts at 0,
			 * so the byte never overflows.
			 */
			public void updateTimer() {
				if (!busy && !paused && active) {
					idleTicks++;

					if (idleTicks > 30) {
						idleTicks = 0;

						// A viewport effect is started only when both viewport offsets are zero.
						if (game.viewport.getOffsetX() == 0 && game.viewport.getOffsetY() == 0) {
							game.viewport.startEffect(game.viewport.DIR_DOWN, (byte) 0, (byte) 5, (short) 0);
						}

						// A spawn happens only while the viewport reports fewer than two effects.
						// Its position is a random point between 10 and the screen size minus 10
						// on each axis, shifted by the viewport position.
						if (game.viewport.getEffectCount() < 3 && game.viewport.getEffectCount() < 2) {
							game.frameSet.spawn((byte) 6, (short) 0, (byte) 2, (byte) 0,
									(short) (game.viewport.getX()
											+ MathUtil.randomInRange(10, GameScene.SCREEN_WIDTH - 10)),
									(short) (game.viewport.getY()
											+ MathUtil.randomInRange(10, GameScene.SCREEN_HEIGHT - 10)), (short) 0);
						}
					}
				}
			}

			/**
			 * Sets up the shared MenuScreen.textPanel statically. The panel is reset before the
			 * new codes are set and laid out, so no text from a previous stage remains. Kind 3
			 * gets a menuHeight of 180 and every other kind gets 140; the blink counters and
			 * elapsed restart at 0.
			 */
			public static void startStage(short[] codes, byte stageKind) {
				kind = stageKind;

				MenuScreen.textPanel.reset();
				MenuScreen.textPanel.setCodes(codes);
				MenuScreen.textPanel.setPaging(true);
				MenuScreen.textPanel.setSize(220, 320);
				MenuScreen.textPanel.layout();

				// itemCount holds the number of codes, e.g. a 12-element array gives 12.
				itemCount = (short) codes.length;

				blinkCounter = 0;

				if (kind == 3) {
					menuHeight = 180;
				} else {
					menuHeight = 140;
				}

				blinkCount = 0;
				elapsed = 0;
			}

			/**
			 * init must run before triggerEvent, because it allocates the four 50-entry arrays
			 * that every event indexes. Calling it again discards all recorded progress; only
			 * index 0 starts locked.
			 */
			public void init() {
				locked = new boolean[50];
				animating = new boolean[50];
				counters = new byte[50];
				done = new boolean[50];

				locked[0] = true;

				currentWeapon = 0;
			}

			/**
			 * Marks the state dirty and rewinds frame to 0; triggerEvent calls this after each
			 * entry it starts.
			 */
			public void resetFlag() {
				dirty = true;
				frame = 0;
			}

			/**
			 * Settles the score unless cheatUsed is set. It then restores hover, phaseTimer and
			 * slideOffset to their starting values, with slideOffset back at 200, and clears the
			 * cutscene flag.
			 */
			public static void reset2() {
				if (!cheatUsed) {
					settleScore();
				}

				hover = 0;
				phaseTimer = 0;
				slideOffset = 200;
				CommandExecutor.cutsceneActive = false;
			}

			// 按 menuPage 布置文本面板
			public void setupMenu() {
				// Clears the scroll state, sets menuCount to 5 in config mode 0 and to 6
				// otherwise, then reloads the shared text panel for menuPage. Page 1, and any page
				// outside 2–6, leaves the panel reset with no new codes.
				subState3 = 0;

				resetCounters();

				if (GameConfig.mode == 0) {
					menuCount = 5;
				} else {
					menuCount = 6;
				}

				MenuScreen.textPanel.reset();

				if (menuPage != 1) {
					if (menuPage == 2) {
						// Pages 2, 3, 5 and 6 take their text from attributeText at the page
						// index, so attributeText needs at least 7 rows. Page 4 uses iconImages
						// instead, with a taller 70-pixel panel.
						MenuScreen.textPanel.setCodes(attributeText[menuPage]);
						MenuScreen.textPanel.setSize(140, 42);
						MenuScreen.textPanel.layout();
						// Page 2 also clears the inventory selection by passing -1. Page 5 opens
						// bankPanel and page 6 opens shopPanel, each after the text is laid out.
						inventory.setSelection((byte) -1);
					} else if (menuPage == 3) {
						MenuScreen.textPanel.setCodes(attributeText[menuPage]);
						MenuScreen.textPanel.setSize(140, 28);
						MenuScreen.textPanel.layout();
					} else if (menuPage == 4) {
						MenuScreen.textPanel.setCodes(iconImages);
						MenuScreen.textPanel.setSize(140, 70);
						MenuScreen.textPanel.layout();
					} else if (menuPage == 5) {
						MenuScreen.textPanel.setCodes(attributeText[menuPage]);
						MenuScreen.textPanel.setSize(140, 28);
						MenuScreen.textPanel.layout();
						bankPanel.open();
					} else if (menuPage == 6) {
						MenuScreen.textPanel.setCodes(attributeText[menuPage]);
						MenuScreen.textPanel.setSize(140, 28);
						MenuScreen.textPanel.layout();
						shopPanel.open();
					}
				}
			}

			/**
			 * Returns updateScroll to its waiting phase, with the offset and tick both at zero.
			 */
			public void resetCounters() {
				scrollOffset2 = 0;
				tick = 0;
				pending = false;
			}

			// 等待 limit 帧后开始滚动，超出文本宽度时回到 -step
			protected void updateScroll(int limit, int step, short[] text) {
				// Until tick passes limit, each call only advances tick; after that, pending turns
				// on and each call moves scrollOffset2 by 2. When the offset passes the measured
				// width of text it jumps to -step. For example, with limit 30, step 100 and a
				// 60-pixel string, it waits 31 calls, scrolls from 2 up to 60, then the next step
				// exceeds 60 and restarts at -100.
				if (!pending) {
					tick++;
					if (tick > limit) {
						pending = true;
						tick = 0;
					}
				} else {
					if (subState3 == 0) {
						scrollOffset2 += 2;
						if (scrollOffset2 > BitmapFont.measureString(text)) {
							scrollOffset2 = -step;
						}
					} else {
						scrollOffset2 += 2;
						if (scrollOffset2 > BitmapFont.measureString(text)) {
							scrollOffset2 = -step;
						}
					}
				}
			}
}
