public class Town {
	public int minX, minY, maxX, maxY, centerX, centerY, area, wealth, growth, type, dominantTerrain, uid;
	public GameEngine[] units, villagers;
	public byte[] slots;
	public int slotCursor = -1, slotFound;
	public byte[] layout;
	public int upkeep, lastTick;
	public int[] counts;
	public int leaderId, ownerLevel, cooldown;
	public boolean pending;
	
	// Alert type indices
	public int alertZero = 0;
	public int alertOne = 1;
	public int alertTwo = 2;
	public int alertThree = 3;
	public int alertFour = 4;
	public int alertFive = 5;
	public int alertCount = 6;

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

	public final int getWealth() {
		return wealth >> 9;
	}

	public final void updateTimer() {
		pending = false;
		if (cooldown != 0 || GameEngine.gameTime - lastTick <= 512) {
			return;
		}
		slotCursor = -4;
		advanceSlot();
		if (slotCursor >= 0) {
			GameEngine.playSound(47);
			showScreen(0xe3);
		}
	}

	public final int totalStrength() {
		int total = 0;
		for (int u = 0; u < units.length; u++) {
			total += units[u].strength();
		}
		return total;
	}

	public final void fillSlots() {
		pending = true;
		for (int i = 2; i < 32; i += 4) {
			slots[i] = 4;
		}
		recomputeUpkeep();
	}

	public Town() {
		units = new GameEngine[0];
		villagers = new GameEngine[0];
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
		if ((GameEngine.activeScreen != null ? 0 : 1) != 0) {
			GameEngine.currentTown = this;
			GameEngine.setScreen(GameEngine.buildScreen(s));
		}
	}

	public final int getGrowth() {
		return growth >> 9;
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
		if (growth > 512) {
			growth -= (type == 1) ? 8 : ((type == 2) ? 6 : 4);
			if (growth <= 512) {
				growth = 1;
				GameEngine.terrainGrid[layout[18]][layout[19]] = (byte) ((GameEngine.terrainGrid[layout[18]][layout[19]] & 0x7) | ((type == 1) ? 8 : ((type == 2) ? 9 : 10)) << 3);
			}
			wealth -= (type * growth * 75 * 20 / 100 / area >> 9);
		}
		wealth += 5;
		for (int u = 0; u < units.length; u++) {
			wealth += units[u].yield * 10 / area;
		}
		if (wealth < 0) {
			wealth = 0;
		}
		if (wealth > 51200) {
			wealth = 51200;
		}
		int deficit = (wealth >> 9) * area / 0x384 - villagers.length;
		if (deficit > 0) {
			if (villagers.length >= 10) {
				return;
			}
			int vx = minX + GameCanvas.randomInt(maxX - minX);
			int vy = minY + GameCanvas.randomInt(maxY - minY);
			for (int v = 0; v < villagers.length; v++) {
				if (villagers[v].x == vx && villagers[v].y == vy) {
					vx = 0;
					break;
				}
			}
			if (GameEngine.isFreeTile(vx, vy)) {
				GameEngine nv = GameEngine.createVillager(8);
				if (nv != null) {
					nv.setPosition(vx << 8, vy << 8);
					GameEngine[] nv2 = new GameEngine[villagers.length + 1];
					System.arraycopy(villagers, 0, nv2, 0, villagers.length);
					nv2[villagers.length] = nv;
					villagers = nv2;
				}
			}
		} else if (deficit < 0) {
			GameEngine[] nv2 = new GameEngine[villagers.length - 1];
			GameEngine.releaseVillager(villagers[nv2.length]);
			System.arraycopy(villagers, 0, nv2, 0, nv2.length);
			villagers = nv2;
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
		area = (maxX - minX + 1) * (maxY - minY + 1);
		type = 0;
		byte[] nl = new byte[20];
		counts = new int[0x32];
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				int bt = GameEngine.getTerrain(x, y);
				if (bt != 0) {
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
				int zi = GameEngine.getZoneIndex(x, y);
				counts[zi]++;
				if (dominantTerrain == 0) {
					dominantTerrain = GameEngine.getTerrainType(x, y);
				}
			}
		}
		for (int x = minX, y = minY - 1;;) {
			int bv = GameEngine.getBuildingValue(GameEngine.getTerrain(x, y));
			if (bv > 0 && GameEngine.getOwner(x, y) == this) {
				nl[18] = (byte) x;
				nl[19] = (byte) y;
				type = bv;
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
		if (type != 0 && growth == 0) {
			growth = 51200;
		}
		layout = nl;
		if (layout[16] <= 0) {
			cooldown = 0;
		}
		recomputeUnitStats();
	}

	public final void advanceSlot() {
		lastTick = GameEngine.gameTime;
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
		if (GameEngine.buildingTable[s * 13 + 3] <= 0) {
			return true;
		}
		if (layout[s * 2] <= 0) {
			return false;
		}
		return true;
	}

	public final void recomputeUnitStats() {
		if (counts == null) {
			return;
		}
		if (units.length == 0) {
			return;
		}
		int[] savedWeight = new int[units.length];
		for (int u = 0; u < savedWeight.length; u++) {
			if (units[u].weight != 0) {
				savedWeight[u] = units[u].score / units[u].weight;
			}
		}
		int[][] akc = new int[4][2 + units.length];
		int[][] awc = new int[units.length][9];
		akc[0][0] = counts[2];
		akc[1][0] = counts[3];
		akc[2][0] = counts[4];
		akc[3][0] = counts[5] + counts[6];
		for (int u = 0; u < units.length; u++) {
			int off = units[u].kind * 6;
			for (int k = 0; k < 4; k++) {
				byte allergy = GameEngine.kindTable[off + k];
				akc[k][2 + u] = allergy;
				if (allergy > 0) {
					akc[k][1] += allergy;
				}
			}
		}
		for (int u = 0; u < units.length; u++) {
			GameEngine un = units[u];
			int[] aw = awc[u];
			units[u].alerts = new int[alertCount];
			for (int k = 0; k < 4; k++) {
				if (akc[k][2 + u] <= 0) {
					continue;
				}
				int am = 0x64 * akc[k][0] / akc[k][1];
				if (am > 0x64) {
					am = 0x64;
				}
				if (am < 0x64) {
					if (k == 3) {
						units[u].alerts[alertTwo] = 0x17a;
					} else {
						units[u].alerts[alertThree] = 0x17b;
					}
				}
				aw[k] = am;
				aw[6]++;
			}
		}
		for (int k = 0; k <= 8; k++) {
			int tm = GameEngine.maskTable[(k + 18) * 7 + 5];
			int c = 0;
			for (int u = 0; u < units.length; u++) {
				if ((1 << units[u].kind & tm) != 0) {
					c++;
				}
			}
			if (c > 0) {
				int pct = 0x64 * counts[17 + k] / c;
				if (pct > 0x64) {
					pct = 0x64;
				}
				for (int u = 0; u < units.length; u++) {
					if ((1 << units[u].kind & tm) != 0) {
						if (pct < 0x64) {
							units[u].alerts[alertFour] = 0x17f;
						}
						awc[u][7] += pct;
						awc[u][8]++;
					}
				}
			}
		}
		for (int u = 0; u < units.length; u++) {
			int off = units[u].kind * 6;
			int[] aw = awc[u];
			int tot = 0x19 * (aw[0] + aw[1] + aw[2] + aw[3]) / aw[6];
			int bt = 0x19;
			for (int k = 0; k < 4; k++) {
				if (akc[k][2 + u] < 0 && akc[k][0] > 0) {
					tot = tot * (akc[k][2 + u] + akc[k][0]) / akc[k][2 + u];
					units[u].alerts[alertFive] = 0x17c;
					if (tot < 0) {
						tot = 0;
					}
				}
			}
			if (awc[u][8] != 0) {
				bt += 30;
				tot += 30 * (aw[7] / aw[8]);
			}
			byte ta = GameEngine.kindTable[off + 4];
			bt += 15;
			if (ta == 0 || dominantTerrain == ta) {
				tot += 1500;
			} else if (ta == 2) {
				units[u].alerts[alertZero] = 0x17d;
			} else {
				units[u].alerts[alertOne] = 0x17e;
			}
			units[u].score = tot;
			units[u].weight = bt + 30;
			if (savedWeight[u] == 0) {
				continue;
			}
			int delta = tot / (bt + 30) - savedWeight[u];
			if (delta > 0) {
				units[u].addAlert(169);
			} else if (delta < 0) {
				units[u].addAlert(168);
			}
		}
	}

	public final int getStatusCode() {
		if ((GameEngine.phase >= 0 && GameEngine.phase <= 4) || !pending) {
			if (growth <= 0) {
				return 0;
			}
			if (growth <= 512) {
				return 240;
			}
			if (growth < 0x2800) {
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
		GameEngine[] nu = new GameEngine[units.length - 1];
		boolean found = false;
		for (int i = 0; i < units.length; i++) {
			if (units[i] == u) {
				found = true;
				continue;
			}
			nu[(found ? i - 1 : i)] = units[i];
		}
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
