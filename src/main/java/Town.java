/**
 * Tracks one rectangular map region from minX..maxX and minY..maxY, along with the units placed in
 * it, the visitors it spawns and each unit's happiness. scanTerrain must run first: it tallies
 * ground and object counts, records in layout where listed buildings and the adjoining feeder sit,
 * and then calls recomputeUnitStats, which returns early while counts is null. tick drains food,
 * moves rating, and adds or removes at most one visitor per call. addUnit and removeUnit rebuild
 * the unit array and rerun the stats and upkeep. Food and rating are fixed-point values scaled by
 * 512, which getFood and getRating shift away.
 */
public class Town {
	public int minX, minY, maxX, maxY, centerX, centerY, area, rating, food, type, dominantTerrain, uid;
	public GameEngine[] units, visitors;
	/**
	 * Eight 4-byte records: byte 0 is compared with unit ids, byte 2 is a mode and byte 3 a
	 * multiplier, both read by recomputeUpkeep.
	 */
	public byte[] slots;
	public int slotCursor = -1, slotFound;
	/**
	 * Twenty bytes: x,y pairs for the nine buildingTable entries, then the feeder position at 18
	 * and 19; a value of 0 or less means the position was not found.
	 */
	public byte[] layout;
	public int upkeep, lastTick;
	public int[] counts;
	public int leaderId, ownerLevel, cooldown;
	public boolean pending;
	
	// Alert type indices
	public int alertNeedsWaterExhibit = 0;
	public int alertNeedsLandExhibit = 1;
	public int alertNeedsWater = 2;
	public int alertNeedsGround = 3;
	public int alertWantsFoliage = 4;
	public int alertDislikesGround = 5;
	/**
	 * Size of each unit's alerts array, which the indices above address.
	 */
	public int alertCount = 6;

	/**
	 * Picks the smallest positive uid not held by any entry of GameEngine.allUnits, rescanning the
	 * whole array for each candidate.
	 */
	public final void assignId() {
		int candidate = 1;
		for (;;) {
			boolean taken = false;
			for (int u = 0; u < GameEngine.allUnits.length; u++) {
				if (GameEngine.allUnits[u].uid == candidate) {
					taken = true;
					break;
				}
			}
			if (!taken) {
				break;
			}
			candidate++;
		}
		uid = candidate;
	}

	public final int getRating() {
		return rating >> 9;
	}

	public final void updateTimer() {
		pending = false;
		// Proceeds only when no cooldown is set and more than 512 game-time units have passed
		// since advanceSlot last stamped lastTick.
		if (cooldown != 0 || GameEngine.gameTime - lastTick <= 512) {
			return;
		}
		// -4 makes advanceSlot's first step land on record 0.
		slotCursor = -4;
		advanceSlot();
		if (slotCursor >= 0) {
			GameEngine.playSound(47);
			showScreen(0xe3);
		}
	}

	public final int totalAppeal() {
		int total = 0;
		for (int u = 0; u < units.length; u++) {
			total += units[u].appeal();
		}
		return total;
	}

	public final void fillSlots() {
		pending = true;
		// Sets byte 2 of all eight records to 4; recomputeUpkeep only charges records whose byte 2
		// is 1, so these then add nothing.
		for (int i = 2; i < 32; i += 4) {
			slots[i] = 4;
		}
		recomputeUpkeep();
	}

	public Town() {
		units = new GameEngine[0];
		visitors = new GameEngine[0];
		layout = new byte[20];
		slots = new byte[32];
	}

	public final void addUnit(GameEngine newUnit) {
		int oldLen = units.length;
		GameEngine[] nu = new GameEngine[oldLen + 1];
		System.arraycopy(units, 0, nu, 0, oldLen);
		nu[oldLen] = newUnit;
		units = nu;
		recomputeUnitStats();
		recomputeUpkeep();
	}

	public final void showScreen(int s) {
		if (GameEngine.activeScreen == null) {
			GameEngine.currentTown = this;
			GameEngine.setScreen(GameEngine.buildScreen(s));
		}
	}

	public final int getFood() {
		return food >> 9;
	}

	public final boolean anySlotSet() {
		for (int i = 0; i < 32; i += 4) {
			if (slots[i] != 0) {
				return true;
			}
		}
		return false;
	}

	public final void recomputeUpkeep() {
		// Example: 3 units and one record with mode 1 and multiplier 2 give 3*rate(5) + 2*rate(3).
		upkeep = GameEngine.getUpkeepRate(5) * units.length;
		for (int s = 0; s < 32; s += 4) {
			if (slots[s + 2] == 1) {
				upkeep += slots[s + 3] * GameEngine.getUpkeepRate(3);
			}
		}
		GameEngine.upkeepDirty = true;
	}

	public final void tick() {
		if (GameEngine.phase >= 0 && GameEngine.phase < 3) {
			return;
		}
		if (food > 512) {
			// Food drains by 8, 6 or 4 per tick for feeder type 1, 2 or any other. When it first
			// falls to 512 or less it is pinned at 1, which stops the drain, and the feeder's
			// terrain cell keeps its low three bits and gets a new value from bit 3 up.
			food -= (type == 1) ? 8 : ((type == 2) ? 6 : 4);
			if (food <= 512) {
				food = 1;
				GameEngine.terrainGrid[layout[18]][layout[19]] = (GameEngine.terrainGrid[layout[18]][layout[19]] & 0x7) | ((type == 1) ? 8 : ((type == 2) ? 9 : 10)) << 3;
			}
			// Example: type 1, food 51200 and area 100 give 51200*1500/100/100 = 7680, shifted by
			// 9 to 15; type 0 gives no penalty.
			rating -= (type * food * 75 * 20 / 100 / area >> 9);
		}
		rating += 5;
		for (int u = 0; u < units.length; u++) {
			rating += units[u].yield * 10 / area;
		}
		if (rating < 0) {
			rating = 0;
		}
		if (rating > 51200) {
			rating = 51200;
		}
		// The target visitor count is the whole rating times area over 900, so rating 51200 (100)
		// with area 90 gives 10; the list never grows past 10.
		int deficit = (rating >> 9) * area / 900 - visitors.length;
		if (deficit > 0) {
			if (visitors.length >= 10) {
				return;
			}
			// One random tile is tried per tick; if a visitor already stands there, x is forced to
			// 0 before the free-tile check.
			int vx = minX + GameCanvas.randomInt(maxX - minX);
			int vy = minY + GameCanvas.randomInt(maxY - minY);
			for (int v = 0; v < visitors.length; v++) {
				if (visitors[v].x == vx && visitors[v].y == vy) {
					vx = 0;
					break;
				}
			}
			if (GameEngine.isFreeTile(vx, vy)) {
				GameEngine nv = GameEngine.createUnit(8);
				if (nv != null) {
					nv.setPosition(vx << 8, vy << 8);
					GameEngine[] nv2 = new GameEngine[visitors.length + 1];
					System.arraycopy(visitors, 0, nv2, 0, visitors.length);
					nv2[visitors.length] = nv;
					visitors = nv2;
				}
			}
		} else if (deficit < 0) {
			// Drops the last visitor, releasing it before the array shrinks.
			GameEngine[] nv2 = new GameEngine[visitors.length - 1];
			GameEngine.releaseUnit(visitors[nv2.length]);
			System.arraycopy(visitors, 0, nv2, 0, nv2.length);
			visitors = nv2;
		}
	}

	public final int getUpkeep() {
		return upkeep;
	}

	public final void scanTerrain() {
		if (uid == 0) {
			assignId();
		}
		dominantTerrain = 0;
		centerX = (minX + maxX) / 2;
		centerY = (minY + maxY) / 2;
		// Bounds are inclusive, so a 10 by 9 box gives an area of 90.
		area = (maxX - minX + 1) * (maxY - minY + 1);
		type = 0;
		byte[] nl = new byte[20];
		counts = new int[50];
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				int bt = GameEngine.getObject(x, y);
				if (bt != 0) {
					// Objects 38 to 46 are tallied in counts[17..25]. Other objects are matched
					// against column 3 of the nine 13-column buildingTable rows, and the last
					// match in scan order wins.
					if (bt >= 38 && bt <= 46) {
						counts[bt - 38 + 17]++;
					} else {
						for (int b = 0; b < 9; b++) {
							if (bt == GameEngine.buildingTable[b * 13 + 3]) {
								nl[b * 2] = (byte) x;
								nl[b * 2 + 1] = (byte) y;
							}
						}
					}
				}
				// Ground kinds are tallied by index, and dominantTerrain is the first non-zero
				// terrain type met while scanning column by column.
				int ground = GameEngine.getGround(x, y);
				counts[ground]++;
				if (dominantTerrain == 0) {
					dominantTerrain = GameEngine.getTerrainType(x, y);
				}
			}
		}
		// Walks the ring of tiles just outside the rectangle: right along the row above, down the
		// column to the right, left along the row below, then up the left column, stopping once it
		// climbs back above minY. The first feeder object owned by this town sets type and
		// layout[18..19].
		for (int x = minX, y = minY - 1;;) {
			int feederType = GameEngine.getFeederType(GameEngine.getObject(x, y));
			if (feederType > 0 && GameEngine.getOwner(x, y) == this) {
				nl[18] = (byte) x;
				nl[19] = (byte) y;
				type = feederType;
				break;
			}
			if (y == minY - 1) {
				x++;
			}
			if (x == maxX + 1) {
				y++;
			}
			if (y == maxY + 1) {
				x--;
			}
			if (x == minX - 1) {
				y--;
				if (y < minY) {
					break;
				}
			}
		}
		// A found feeder starts full at 51200 only if food was empty.
		if (type != 0 && food == 0) {
			food = 51200;
		}
		layout = nl;
		// If building 8 was not found, the cooldown is cleared.
		if (layout[16] <= 0) {
			cooldown = 0;
		}
		recomputeUnitStats();
	}

	public final void advanceSlot() {
		lastTick = GameEngine.gameTime;
		// Skips records whose byte 0 is zero or negative. Running off the end sets slotCursor to
		// -1 and slotFound to 0; a hit sets slotFound to -1.
		do {
			slotCursor += 4;
			if (slotCursor >= slots.length) {
				slotCursor = -1;
				slotFound = 0;
				return;
			}
		} while (slots[slotCursor] <= 0);
		slotFound = -1;
	}

	public final boolean isSlotOpen(int s) {
		// A building with no code in the table counts as open; otherwise it needs a recorded
		// position.
		if (GameEngine.buildingTable[s * 13 + 3] <= 0) {
			return true;
		}
		if (layout[s * 2] <= 0) {
			return false;
		}
		return true;
	}

	public final void recomputeUnitStats() {
		// counts is set only by scanTerrain, so nothing is computed before the first scan.
		if (counts == null) {
			return;
		}
		if (units.length == 0) {
			return;
		}
		// Previous happiness (score over weight) is kept so a change can be reported as alert 169
		// (up) or 168 (down); units with no weight yet report nothing.
		int[] oldHappiness = new int[units.length];
		for (int u = 0; u < oldHappiness.length; u++) {
			if (units[u].weight != 0) {
				oldHappiness[u] = units[u].score / units[u].weight;
			}
		}
		// needs[k][0] is the supply of ground kind k (ground 2, 3, 4, or 5 plus 6), needs[k][1] is
		// all units' summed positive demand, and needs[k][2+u] is unit u's own byte from
		// kindTable, which holds six bytes per kind.
		int[][] needs = new int[4][2 + units.length];
		int[][] shares = new int[units.length][9];
		needs[0][0] = counts[2];
		needs[1][0] = counts[3];
		needs[2][0] = counts[4];
		needs[3][0] = counts[5] + counts[6];
		for (int u = 0; u < units.length; u++) {
			int off = units[u].kind * 6;
			for (int k = 0; k < 4; k++) {
				byte need = GameEngine.kindTable[off + k];
				needs[k][2 + u] = need;
				if (need > 0) {
					needs[k][1] += need;
				}
			}
		}
		for (int u = 0; u < units.length; u++) {
			int[] share = shares[u];
			units[u].alerts = new int[alertCount];
			for (int k = 0; k < 4; k++) {
				if (needs[k][2 + u] <= 0) {
					continue;
				}
				// Supply is shared by total demand as a percentage capped at 100; supply 3 against
				// demand 6 gives 50.
				int met = 100 * needs[k][0] / needs[k][1];
				if (met > 100) {
					met = 100;
				}
				if (met < 100) {
					if (k == 3) {
						units[u].alerts[alertNeedsWater] = 0x17a;
					} else {
						units[u].alerts[alertNeedsGround] = 0x17b;
					}
				}
				share[k] = met;
				share[6]++;
			}
		}
		for (int k = 0; k <= 8; k++) {
			// For each of the nine object categories, maskTable gives a bit mask of the unit kinds
			// that want it. The category's count per wanting unit becomes a percentage capped at
			// 100.
			int mask = GameEngine.maskTable[(k + 18) * 7 + 5];
			int c = 0;
			for (int u = 0; u < units.length; u++) {
				if ((1 << units[u].kind & mask) != 0) {
					c++;
				}
			}
			if (c > 0) {
				int pct = 100 * counts[17 + k] / c;
				if (pct > 100) {
					pct = 100;
				}
				for (int u = 0; u < units.length; u++) {
					if ((1 << units[u].kind & mask) != 0) {
						if (pct < 100) {
							units[u].alerts[alertWantsFoliage] = 0x17f;
						}
						shares[u][7] += pct;
						shares[u][8]++;
					}
				}
			}
		}
		for (int u = 0; u < units.length; u++) {
			int off = units[u].kind * 6;
			int[] share = shares[u];
			// Positive needs average to a percentage weighted by 25. Negative needs scale the
			// score by (need + supply) / need: need -10 with supply 4 keeps 60 percent, and supply
			// 10 or more drops it to 0.
			int score = 25 * (share[0] + share[1] + share[2] + share[3]) / share[6];
			int weight = 25;
			for (int k = 0; k < 4; k++) {
				if (needs[k][2 + u] < 0 && needs[k][0] > 0) {
					score = score * (needs[k][2 + u] + needs[k][0]) / needs[k][2 + u];
					units[u].alerts[alertDislikesGround] = 0x17c;
					if (score < 0) {
						score = 0;
					}
				}
			}
			if (shares[u][8] != 0) {
				weight += 30;
				score += 30 * (share[7] / share[8]);
			}
			// Byte 4 of the kind entry is a required terrain; 0 or a match adds 1500, full marks
			// on its weight of 15.
			byte biome = GameEngine.kindTable[off + 4];
			weight += 15;
			if (biome == 0 || dominantTerrain == biome) {
				score += 1500;
			} else if (biome == 2) {
				units[u].alerts[alertNeedsWaterExhibit] = 0x17d;
			} else {
				units[u].alerts[alertNeedsLandExhibit] = 0x17e;
			}
			units[u].score = score;
			// Total weight is 25, plus 30 when object categories apply, plus 15, plus another 30.
			// All needs met with no object category gives (2500 + 1500) / 70 = 57.
			units[u].weight = weight + 30;
			if (oldHappiness[u] == 0) {
				continue;
			}
			int delta = score / (weight + 30) - oldHappiness[u];
			if (delta > 0) {
				units[u].addAlert(169);
			} else if (delta < 0) {
				units[u].addAlert(168);
			}
		}
	}

	public final int getStatusCode() {
		// When the phase is 0 to 4 or nothing is pending, food decides the code: 240 at 512 or
		// less, 239 below 10240, else 0. Otherwise the code is 221.
		if ((GameEngine.phase >= 0 && GameEngine.phase <= 4) || !pending) {
			if (food <= 0) {
				return 0;
			}
			if (food <= 512) {
				return 240;
			}
			if (food < 10240) {
				return 239;
			}
			return 0;
		}
		return 221;
	}

	public final void removeUnit(GameEngine u) {
		if (leaderId == u.id) {
			cooldown = 0;
		}
		// Copies every other unit into an array one shorter, shifting later entries down once u
		// has been passed.
		GameEngine[] nu = new GameEngine[units.length - 1];
		boolean found = false;
		for (int i = 0; i < units.length; i++) {
			if (units[i] == u) {
				found = true;
				continue;
			}
			nu[found ? i - 1 : i] = units[i];
		}
		// Slot records naming this unit are cleared.
		for (int s = 0; s < 32; s += 4) {
			if (slots[s] == u.id) {
				slots[s] = 0;
			}
		}
		units = nu;
		recomputeUnitStats();
		recomputeUpkeep();
	}

	public final int indexOfUnit(int id) {
		for (int i = 0; i < units.length; i++) {
			if (units[i].id == id) {
				return i;
			}
		}
		return -1;
	}

	public final String getTypeName() {
		switch (type) {
		case 1:
			return GameEngine.getText(0x7a);
		case 2:
			return GameEngine.getText(0x7b);
		default:
			return GameEngine.getText(0x7c);
		}
	}
}
