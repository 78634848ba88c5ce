/*
 * Describes one skill parsed from a tokenized record, along with a saved state of enabled, charged
 * and a counter held in 0..99. reset restores the state and adds duration through addAmount, which
 * clamps the counter and clears enabled once the sum is positive. getAvailability,
 * getNonZeroEntries and rollSelection read the parsed weights and amounts. getLinkedSkill copies
 * the animation at targetId. Drawing cuts cell (posX, posY) from icon set 61 and needs the shared
 * game reference to be set.
 */
package game.data;

import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

public final class Skill extends GameObject {

	/*******************************************************************************
	 * データ定義クラス
	 ******************************************************************************/
	public String label = "";
	public byte kind;
	public int posX;
	public int posY;
	public int duration;
	public int delay;
	public int targetId;
	public int[] amounts;
	public byte effectType;
	public byte mode;
	public int[][] ranges;
	public int[] weights;
	public int price;
	public String description = "";

	/*******************************************************************************
	 * 状態管理クラス
	 ******************************************************************************/
	public byte enabled = 1;
	public byte charged = 0;
	public byte category;
	/**
	 * addAmount keeps this in 0..99. setLevel and readFrom store their value unchecked.
	 */
	private byte counter;

	/*******************************************************************************
	 * コンストラクタ
	 ******************************************************************************/
	public Skill() {}

	/*******************************************************************************
	 * リソース抽出系メソッド
	 ******************************************************************************/
	public static Skill parse(String s) {
		Tokenizer st = new Tokenizer(s);
		Skill skill = new Skill();
		skill.index = st.nextInt();
		skill.label = st.next();
		skill.kind = st.nextByte();
		skill.posX = st.nextInt();
		skill.posY = st.nextInt();
		skill.duration = st.nextInt();
		skill.delay = st.nextInt();
		skill.targetId = st.nextInt();
		skill.effectType = st.nextByte();
		skill.amounts = st.nextIntArray();
		skill.mode = st.nextByte();
		skill.ranges = st.nextIntMatrix();
		skill.weights = st.nextIntArray();
		skill.price = st.nextInt();
		skill.description = st.next();
		return skill;
	}

	/**
	 * 初期化メソッド
	 */
	@Override
	public final void reset() {
		// reset restores enabled to 1; addAmount only ever sets it to 0. A positive duration
		// therefore leaves the skill disabled, with counter equal to the duration capped at 99.
		enabled = 1;
		charged = 0;
		counter = 0;
		addAmount(duration);
	}

	/*******************************************************************************
	 * 実装メソッド
	 ******************************************************************************/

	/**
	 * カウンタに値を加算する（0～99に収める）。
	 * @param iAdd 加算する値。
	 */
	public final void addAmount(int iAdd) {
		// The sum is taken as int and narrowed to byte only after the clamp. For example, 90 + 50
		// is clamped to 99.
		int sum = this.counter + iAdd;
		if (sum > 0) {
			// Any positive sum clears enabled, even when the clamp then stores 99.
			this.enabled = 0;
		}
		if (99 < sum) {
			sum = 99;
		}
		if (sum < 0) {
			sum = 0;
		}
		this.counter = (byte) sum;
	}

	@Override
	public final void readFrom(InputStream in) {
		// Three single bytes in the same order writeTo uses. Changing either method alone breaks
		// saved data.
		enabled = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
		charged = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
		counter = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
	}

	/**
	 * データを保存する
	 */
	@Override
	public final void writeTo(OutputStream out) throws IOException {
		out.write(enabled);
		out.write(charged);
		out.write(counter);
	}

	/*******************************************************************************
	 * アクセサ(Packed_info)
	 ******************************************************************************/
	public final void drawAt(RenderCanvas g, int x, int y) {
		// posX and posY count cells of size t_i[4] by t_i[5] on the sheet.
		int[] t_i = game.iconBank.sets[61].getPart(0, 0);
		g.drawRegion(game.iconBank.images[t_i[1]], x, y,
				posX * t_i[4], posY * t_i[5], t_i[4], t_i[5]);
	}

	public final void drawScaled(RenderCanvas g, int x, int y, int iSizePer) {
		int[] t_i = game.iconBank.sets[61].getPart(0, 0);

		RenderImage tmp_image = game.iconBank.images[t_i[1]];
		// Only the left iSizePer percent of the cell's width is kept; the height stays whole. A
		// 24-pixel cell at 50 keeps 12 columns. The plain branch centres the piece on x,y, for
		// example at x-6. The doubleScale branch draws it at twice the size from x-12, y-t_i[5].
		int xx = t_i[4] * iSizePer / 100;
		if (SpriteSet.doubleScale) {
			g.drawScaledRegion(tmp_image, x - (xx), y - t_i[5],
					xx * 2, t_i[5] * 2, posX * t_i[4], posY * t_i[5], xx, t_i[5]);
		} else {
			g.drawRegion(tmp_image, x - (xx / 2), y - (t_i[5] / 2),
					posX * t_i[4], posY * t_i[5], xx, t_i[5]);
		}
	}
	/*******************************************************************************
	 * アクセサ
	 ******************************************************************************/

	/**
	 * カウンタ値を取得する。
	 *
	 * @return 現在のカウンタ値
	 */
	public final void setLevel(byte level) {
		this.counter = level;
	}

	public final int getCounter() {
		return this.counter;
	}

	/**
	 * 重みとカウンタから状態を判定する。
	 * @return 有効な重みがありカウンタに余裕があれば0、上限なら2、有効な重みがなければ1
	 */
	public final int getAvailability() {
		int result = 0;
		// The first positive weight decides the result: 0 while counter+1 stays within 99, and 2
		// at 99. For example, counter 98 gives 0 and counter 99 gives 2. With no positive weight
		// the result is 1. weights must be non-null.
		for (int i = 0; i < this.weights.length; i++) {
			if (this.weights[i] > 0) {
				result = ((this.counter + 1) > 99) ? 2 : 0;
				return result;
			}
		}
		result = 1;
		return result;
	}

	/**
	 * 対応するデータテーブルの値が0以外の要素を取得する。
	 *
	 * @return 0以外の要素のみを含んだVector
	 */
	public final Vector getNonZeroEntries() {
		Vector vec = new Vector();
		for (int i = 0; i < this.weights.length; i++) {
			if (this.weights[i] > 0) {
				// Each entry is {index, weight}. No positive weight gives null, not an empty
				// Vector.
				vec.addElement(new int[]{i, this.weights[i]});
			}
		}

		return vec.size() == 0 ? null : vec;
	}

	/**
	 * データの範囲内でランダム取得する。
	 *
	 * @return 取得した値
	 */
	public final int rollSelection() {
		// Needs amounts to hold at least two values, read as the lower and upper bounds.
		return GameState.randomBetween(this.amounts[0], this.amounts[1]);
	}

	/**
	 * 効果種類から区分を取得する。
	 *
	 * @return 区分
	 */
	public final int getEffectKind() {

		int type = 0;

		// Types 0 to 5, 7 and 8 give 0, type 6 gives 1, and every other value gives -1.
		if (
				effectType == 0 ||
						effectType == 1 ||
						effectType == 2 ||
						effectType == 3 ||
						effectType == 4 ||
						effectType == 5 ) {
			type = 0;
		} else if ( effectType == 6 ) {
			type = 1;
		} else if (   effectType == 7 ||
				effectType == 8 ) {
			type = 0;
		} else if (effectType == 9) {
			type = -1;
		} else if (effectType == 10) {
			type = -1;
		} else if (effectType == 11) {
			type = -1;
		} else if (effectType == 12) {
			type = -1;
		} else if (effectType == 13) {
			type = -1;
		} else if ( effectType == 14) {
			type = -1;
		} else {
			type = -1;
		}

		return type;
	}

	/**
	 * 対応するアニメーションを生成する。
	 *
	 * @return 生成したアニメーション
	 */
	public final Animation getLinkedSkill() {
		// A targetId of -1 means no animation. Any other value must index game.animations.
		return this.targetId == -1 ? null : game.animations[this.targetId].copy();
	}

	/**
	 * 価格から算出したステップ値を取得する。
	 *
	 * @return ステップ値
	 */
	public final int getStep() {
		// One fifth of the price, rounded down, but never below 1. A price of 12 gives 2, and a
		// price of 3 or less gives 1.
		int result = this.price / 5;
		if (result <= 0) {
			result = 1;
		}
		return result;
	}
}
