/*
 * Describes one card parsed from a tokenized record, along with a small play state (statusFlag,
 * active, turnCounter). reset sets that state up, and readFrom and writeTo carry it apart from the
 * parsed data. Kind checks mostly go through matchesKind, where the village's unlock state can
 * make some kinds match only kind 34; getSlot and isSealed build on it. enemyEntries rows hold a
 * chance in column 0 and a tile index in column 1: rollEntry picks a row and rollDrop and
 * drawEnemy use its tile. Drawing and kind checks use the shared game reference, which parse sets
 * when it is still null.
 */
package game.data;

import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.BitOps;
import ralrarex.android.util.DataStreams;

public final class Card extends GameObject {

	/**
	 * Index into game.cards of the card whose icon drawIcon draws first for a kind-21 card. It is
	 * static, so every card shares it.
	 */
	public static int selectedIndex=0;
	/*******************************************************************************
	 * データ定義クラス
	 ******************************************************************************/
	public String name;
	public byte rank;
	public int price;
	private byte kind;
	public byte subType;
	public int power;
	public int weight;
	public byte flagA;
	public byte flagB;
	public int abilityMask;
	public int equipMask;
	public int turns;
	public int hpMax;
	public int mpMax;
	public int count;
	public int attack;
	public int defence;
	public int[][] enemyEntries;
	public short[] skillIds;

	public byte speed;
	public byte luck;
	public byte element;
	public static int[] levelThresholds = new int[]{0, 4, 10, 22, 34, 46};

	public int cost;
	public int maxHp;
	public int maxMp;
	public int gold;
	public int exp;
	public String description;
	public int rarity_file;
	public int level;

	public int atkBonus;
	public int defBonus;
	/** Index of the card whose image draws the raised base and side of a lifted cell. */
	public int baseIndex;

	public static final String[] categoryLabels = {"設備", "建物", "自然"};

	/*******************************************************************************
	 * 状態管理クラス
	 ******************************************************************************/
	public byte statusFlag = 0;
	/**
	 * The constructor starts active at 1. reset and addTurns move it to 0 once turnCounter is
	 * positive.
	 */
	public byte active = 1;
	public int turnCounter = 0;
	public byte visible = 1;

	public Card() {
	}

	/**
	 * 文字列から情報を読み取りインスタンスを生成する。
	 *
	 * @param s
	 * @return
	 */
	public static Card parse(String s) {
		if (game == null) {
			game = GameState.getInstance();
		}

		// Tokens are read strictly in record order, so moving or adding a field means changing the
		// record layout as well.
		Card skill = new Card();
		ralrarex.android.util.Tokenizer st = new ralrarex.android.util.Tokenizer(s);
		skill.index = st.nextInt();
		skill.name = st.next();
		skill.rank = st.nextByte();
		skill.price = st.nextInt();

		skill.kind = st.nextByte();
		skill.subType = st.nextByte();
		skill.power = st.nextInt();
		skill.weight = st.nextInt();
		skill.flagA = st.nextByte();
		skill.flagB = st.nextByte();
		skill.abilityMask = st.nextInt();
		skill.equipMask = st.nextInt();
		skill.turns = st.nextInt();
		skill.hpMax = st.nextInt();
		skill.mpMax = st.nextInt();
		skill.count = st.nextInt();
		skill.attack = st.nextInt();
		skill.defence = st.nextInt();
		skill.enemyEntries = st.nextIntMatrix();
		// A negative count means no list and leaves skillIds null, so readers must allow for null.
		// A count of zero gives an empty array.
		int idCount = st.nextInt();
		if (idCount < 0) {
			skill.skillIds = null;
		} else {
			skill.skillIds = new short[idCount];
			for (int i = 0; i < skill.skillIds.length; i++) {
				skill.skillIds[i] = st.nextShort();
			}
		}
		skill.speed = st.nextByte();
		skill.luck = st.nextByte();
		skill.element = st.nextByte();
		skill.gold = st.nextInt();
		skill.exp = st.nextInt();
		skill.maxHp = st.nextInt();
		skill.maxMp = st.nextInt();
		skill.cost = st.nextInt();
		skill.description = st.next();
		skill.atkBonus = st.nextInt();
		skill.defBonus = st.nextInt();
		skill.rarity_file = st.nextInt();
		skill.level = st.nextInt();
		skill.baseIndex = st.nextInt();

		// A count of zero is read as one. Every other value, negative ones included, stays as
		// read.
		if (skill.count == 0) {
			skill.count = 1;
		}
		return skill;
	}

	/**
	 * 初期化メソッド
	 */
	@Override
	public final void reset() {

		// Kind 1 cards start with statusFlag 1. Every other kind starts at 0.
		statusFlag = 0;
		active = 1;
		turnCounter = 0;
		if (kind == 1) {
			statusFlag = 1;
		}
		// Adds the parsed turns to the zeroed counter. For example, turns 3 leaves turnCounter 3
		// and active 0, while turns 0 leaves active at 1.
		addTurns(turns);
	}

	public final void addTurns(int iAdd) {
		// addTurns never sets active back to 1. A negative iAdd only lowers the counter.
		turnCounter += iAdd;
		if (turnCounter > 0) {
			this.active = 0;
		}
	}

	@Override
	public final void readFrom(InputStream in) {
		// Reads one byte each for statusFlag and active, then an int. This must stay in the order
		// writeTo uses. out.write keeps only the low eight bits of each byte field.
		statusFlag = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
		active = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
		turnCounter = DataStreams.readInt(in);
	}

	@Override
	public final void writeTo(OutputStream out) throws IOException {
		out.write(statusFlag);
		out.write(active);
		DataStreams.writeInt(out, turnCounter);
	}

	/**
	 * アイコンを描画する。種類21の場合は選択中のカードのアイコンも描画する。
	 */
	public final void drawIcon(RenderCanvas g, int x, int y) {
		// For kind 21, the icon of game.cards[selectedIndex] is drawn first and this card's own
		// icon is drawn over it at the same spot.
		if (getType() == 21) {
			Card card_data2 = game.cards[selectedIndex];
			game.panelBank.draw(g, x, y, card_data2.power);
		}
		game.panelBank.draw(g, x, y, power);
	}

	public final void drawIconScaled(RenderCanvas g, int x, int y, int iSizePer) {
		if (getType() == 21) {
			Card card_data2 = game.cards[selectedIndex];
			game.panelBank.drawScaled(g, x, y, card_data2.power, iSizePer);
		}
		game.panelBank.drawScaled(g, x, y, power, iSizePer);
	}

	/**
	 * カードの種類を取得する。
	 *
	 * @return カード種類
	 */
	public final int getType() {
		return kind;
	}

	/**
	 * 特定のカード種類か判定する。
	 *
	 * @param iStyle 判定対象のカード種類
	 * @return カード種類が一致すれば<b>true</b>を返す。
	 */
	public final boolean matchesKind(int iStyle) {
		// Kind 28 before village unlock 2, and kinds 27 and 17 before unlock 3, match only 34,
		// whatever their real kind. So a locked kind-17 card gets slot 0 from getSlot instead of
		// 4. Without a village, the plain kind comparison applies.
		boolean isType = true;
		if (game.village != null) {
			if ((kind == 28) && !game.village.isUnlocked(2)) {
				if (34 == iStyle) {
					return isType;
				} else {
					return false;
				}
			} else if (((kind == 27) || (kind == 17)) && !game.village.isUnlocked(3)) {
				if (34 == iStyle) {
					return isType;
				} else {
					return false;
				}
			}
		}

		if (kind != iStyle) {
			isType = false;
		}

		return isType;
	}

	public final boolean isSpecial() {
		return ((kind == 1) || (kind == 8));
	}

	public final boolean hasKind(int iStyle) {
		return (this.kind == iStyle);
	}

	public final int rollDrop(int index) {
		try {
			// Each frame's column 1 is the chance for that frame. Frames are tried in order, for
			// up to 100 rounds, and the first roll at or below a frame's chance returns its index.
			// A tile with one frame, or any failed lookup (the exception is swallowed), gives 0.
			int[][] c_i = game.tiles[this.enemyEntries[index][1]].frames;

			if (1 < c_i.length) {
				for (int i = 0; i < 100; i++) {
					for (int j = 0; j < c_i.length; j++) {
						if (GameState.randomBelow(101) <= c_i[j][1]) {
							return j;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public final boolean hasEnemies() {
		return ((enemyEntries != null) && (enemyEntries.length > 0));
	}

	public final int rollEntry() {
		int index;

		// Picks a random row and keeps it if a roll of up to 100 is at or below its column-0
		// chance. After 1000 misses it falls back to row 0. It needs at least one row, which
		// hasEnemies can confirm.
		for (int j = 0; j < 1000; j++) {
			index = GameState.randomOrZero(enemyEntries.length);
			if (GameState.randomOrZero(101) <= enemyEntries[index][0]) {
				return index;
			}
		}
		return 0;
	}

	public final boolean hasAbility(int i) {
		return BitOps.hasBits(abilityMask, i);
	}

	public final int getSlot() {
		// Kinds 14 to 17 give slots 1 to 4 through matchesKind, so locked kinds fall to 0.
		return this.matchesKind(14) ? 1 : matchesKind(15) ? 2 : matchesKind(16) ? 3 : matchesKind(17) ? 4 : 0;
	}

	public final boolean hasFlag(int i) {
		return BitOps.hasBits(equipMask, i);
	}

	public final int getAffinity() {
		return this.kind == 0 ? 1 : 0;
	}

	public final int getRank() {
		return this.rank;
	}

	public final boolean hasValidStats() {
		return maxHp >= 0 && maxMp >= 0 && cost >= 0;
	}

	public final boolean isBossKind() {
		return kind == 24 || kind == 25 || kind == 26;
	}

	/**
	 * Tests the kind directly for most kinds, but the sealed kinds go through matchesKind.
	 */
	public final boolean isActionable() {
		return kind == 20
				|| kind == 34
				|| kind == 19
				|| kind == 21
				|| kind == 1
				|| kind == 8
				|| kind == 6
				|| kind == 14
				|| this.isBossKind()
				|| this.isSealed();
	}

	public final boolean isSealed() {
		return matchesKind(29) || matchesKind(30) || matchesKind(31);
	}

	public final void drawKindIcon(RenderCanvas g, int x, int y) {
		int iCardNo = -1;
		// Kinds 1 to 5 map to icon cells 0 to 4, with kind 8 sharing cell 2 with kind 3. Every
		// other kind keeps -1 and draws nothing.
		iCardNo = kind == 1 ? 0 : iCardNo;
		iCardNo = kind == 2 ? 1 : iCardNo;
		iCardNo = (kind == 3 || kind == 8) ? 2 : iCardNo;
		iCardNo = kind == 4 ? 3 : iCardNo;
		iCardNo = kind == 5 ? 4 : iCardNo;
		if (iCardNo != -1) {
			game.iconBank.draw(g, x, y, 12, iCardNo);
		}
	}

	public final void drawEnemy(RenderCanvas g, int i, int x, int y) {
		// Both the row index and its tile index are range-checked, so a bad entry simply draws
		// nothing.
		if (GameState.isValidIndex(this.enemyEntries, i)) {
			if (GameState.isValidIndex((Object[]) game.tiles, this.enemyEntries[i][1])) {
				game.tiles[this.enemyEntries[i][1]].drawAt(g, x, y);
			}
		}
	}
}
