/*
 * Describes one unit parsed from a tokenized record, along with a saved state of status, ready,
 * ap, visible and level. readFrom and writeTo carry that state as five bytes; reset restores the
 * first four but leaves level and form. Stat values come from the parsed stats through
 * computeBonus, which grows each positive stat with level. getDescription fills its template tags
 * from those values. The private maxHp is compared with level for the deficit and threshold
 * figures. getBonusPair returns one static array that each call overwrites.
 */
package game.data;

import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Tokenizer;

public final class Unit2 extends GameObject {

	/**
	 * Shared by every instance and overwritten on each getBonusPair call, so callers must read the
	 * values before calling again.
	 */
	private static int[] cachedPair = new int[2];

	/*******************************************************************************
	 * データ定義クラス
	 ******************************************************************************/
	private static final int[] levelThresholds = new int[]{3, 7, 12, 18, 30};
	/**
	 * Tag i is replaced with getBonus(i), so this order must follow the order of stats.
	 */
	private static final String[] statTags = new String[]{"<HP>", "<MP>", "<attack>", "<defence>", "<speed>", "<work>", "<wise>"};

	public String label = "";
	public int posX;
	public int posY;
	public int job;
	/**
	 * Compared with level in getDelta, getDeficit, getMissingHp and isDamaged, and used by
	 * getNextThreshold for job 0.
	 */
	private int maxHp;
	public int slot;
	private int[] stats;
	public int[] skillIds;
	public int baseHp;
	public int baseMp;
	public int baseAtk;
	public int baseDef;
	public int[][] growthTable;
	public int bonusIndex;
	public int[] equipIds;
	private String nameTemplate;
	public int rank;
	/** Rank and element that a job-0 item imposes on its unit; -1 for none. */
	public int rankOverride = -1;
	public int elementOverride = -1;
	/*******************************************************************************
	 * 状態管理クラス
	 ******************************************************************************/
	public byte status = 0;
	public byte ready = 1;
	public byte ap = 0;
	public byte visible = 1;
	public byte form = 0;

	public byte level = 0;

	/*******************************************************************************
	 * コンストラクタ
	 ******************************************************************************/
	public Unit2() {}

	/*******************************************************************************
	 * リソース抽出系メソッド
	 ******************************************************************************/
	public static Unit2 parse(String s) {
		if (game == null) {
			game = GameState.getInstance();
		}

		Tokenizer st = new Tokenizer(s);
		Unit2 duo = new Unit2();

		duo.index = st.nextInt();
		duo.label = st.next();
		duo.posX = st.nextInt();
		duo.posY = st.nextInt();
		duo.job = st.nextInt();
		duo.maxHp = st.nextInt();
		duo.slot = st.nextInt();
		duo.stats = st.nextIntArray();
		duo.skillIds = st.nextIntArray();
		duo.baseHp = st.nextInt();
		duo.baseMp = st.nextInt();
		duo.baseAtk = st.nextInt();
		duo.baseDef = st.nextInt();
		duo.growthTable = st.nextIntMatrix();
		duo.bonusIndex = st.nextInt();
		duo.equipIds = st.nextIntArray();
		duo.nameTemplate = st.next();
		duo.rank = st.nextInt();

		return duo;
	}

	/**
	 * 初期化処理
	 */
	@Override
	public final void reset() {
		status = 0;
		ready = 1;
		ap = 0;
		visible = 1;
	}

	/*******************************************************************************
	 * 実装メソッド
	 ******************************************************************************/
	public final void addAp(int iAdd) {
		// The sum is clamped to 0..99 before it is narrowed to byte. Any positive ap clears ready.
		this.ap = (byte) Math.max(0, Math.min(99, this.ap + iAdd));
		if (this.ap > 0) {
			this.ready = 0;
		}
	}

	public final int computeBonus(int index, int level) {
		// A stat of zero or less, or level 0, returns the stat unchanged. Otherwise it adds max(3,
		// stat/10) per level. For example, stat 25 at level 2 gives 25+3×2 = 31, and stat 45 at
		// level 2 gives 45+4×2 = 53.
		int base = this.stats[index];
		int bonus = 0;
		if (level > 0 && base > 0) {
			int factor = base / 10;
			factor = factor > 3 ? factor : 3;
			bonus = factor * level;
		}
		return bonus + base;
	}

	/**
	 * データを読み込む
	 */
	@Override
	public final void readFrom(InputStream in) {
		// Five single bytes in the same order writeTo uses. level is saved here even though reset
		// does not touch it.
		status = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
		ready = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
		ap = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
		visible = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
		level = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
	}

	/**
	 * データを保存する
	 */
	@Override
	public final void writeTo(OutputStream out) throws IOException {
		out.write(status);
		out.write(ready);
		out.write(ap);
		out.write(visible);
		out.write(level);
	}

	/*******************************************************************************
	 * 描画用メソッド
	 ******************************************************************************/
	public final void drawPortrait(RenderCanvas g, int x, int y) {
		// posX and posY pick a cell of icon set 62, sized t_i[4] by t_i[5].
		int[] t_i = game.iconBank.sets[62].getPart(0, 0);
		g.drawRegion(game.iconBank.images[t_i[1]], x, y,
				posX * t_i[4], posY * t_i[5], t_i[4], t_i[5]);
	}

	/*******************************************************************************
	 * アクセサ
	 ******************************************************************************/
	public final int getAp() {
		return this.ap;
	}

	public final int getBonus(int type) {
		return computeBonus(type, this.level);
	}

	public final int getDelta(int iDat) {
		return this.maxHp - iDat;
	}

	public final boolean hasTargets() {
		return this.growthTable.length > 0 && this.bonusIndex != -1;
	}

	public final boolean hasEquipment() {
		return this.slot >= 0 && this.equipIds != null && this.equipIds.length > 0;
	}

	public final int[] getBonusPair() {
		// With equipment, gives {equipIds[0], equipIds[1]/20}, with the second value at least 1,
		// so {5, 50} gives {5, 2}. Without equipment it gives {0, 1}.
		if (this.hasEquipment()) {
			cachedPair[0] = this.equipIds[0];
			cachedPair[1] = this.equipIds[1] / 20;
			if (cachedPair[1] <= 0) {
				cachedPair[1] = 1;
			}
		} else {
			cachedPair[0] = 0;
			cachedPair[1] = 1;
		}
		return cachedPair;
	}

	public final int getDeficit() {
		// maxHp minus level, raised to 1 when that is zero or less. For example, maxHp 4 at level
		// 6 gives 1.
		int defic = this.maxHp - this.level;
		return defic <= 0 ? 1 : defic;
	}

	public final int getMaxHp() {
		return this.maxHp;
	}

	public final int getMissingHp() {
		return this.maxHp - this.level;
	}

	public final boolean isDamaged() {
		return this.maxHp - this.level > 0;
	}

	public final int getNextThreshold() {
		int idx = this.level;
		int result = !GameState.isValidIndex(levelThresholds, idx)
				? levelThresholds[levelThresholds.length - 1]
				: levelThresholds[idx];

		// Job 0 raises the table value. With level 1, maxHp 3 and rank 1: the table gives 7, then
		// 7×2+2×4 = 22, then 22×2+1×10 = 54. Other jobs use the table value alone.
		if (this.job == 0) {
			int base = this.maxHp - 1;
			if (base > 0) {
				result = result * 2 + base * 4;
			}
			if (this.rank == 1) {
				int rankBonus = this.level * 10;
				result = result * 2 + rankBonus;
			}
		}
		return result;
	}

	public final String getDescription() {
		String result = this.nameTemplate;
		// Replaces each tag with getBonus for the same index, so nameTemplate and stats must both
		// follow the tag order.
		for (int i = 0; i < statTags.length; i++) {
			result = StringUtil.replace(result, statTags[i], "" + this.getBonus(i));
		}
		return result;
	}

	public final String getDominantStatName() {
		int bestIdx = -1;
		int bestVal = Integer.MIN_VALUE;
		// Keeps the first largest nonzero stat; a later equal value does not replace it. With no
		// nonzero stat, name 0 is used.
		for (int i = 0; i < this.stats.length; i++) {
			if (this.stats[i] != 0 && bestVal < this.stats[i]) {
				bestIdx = i;
				bestVal = this.stats[i];
			}
		}

		// Indexes 5 and 6 are swapped before the lookup, so stat 5 asks Unit.statName for 6 and
		// stat 6 asks for 5.
		return bestIdx == -1
				? Unit.statName(0, false)
				: Unit.statName((new int[]{0, 1, 2, 3, 4, 6, 5})[bestIdx], false);
	}
}
