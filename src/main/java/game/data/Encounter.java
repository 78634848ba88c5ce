/*
 * Describes one encounter parsed from a tokenized record and picks its random outcomes. Rows of
 * chanceTable-style tables start with a chance of up to 100. pickWeighted and pickTarget repeat
 * "pick a random row, roll, accept if the roll is at or below its chance" until a row is accepted.
 * buildEffect then turns an accepted row into an effect array. Only mode and progress are saved
 * and restored, and reset clears progress alone. targetIndex links the encounter to an entry of
 * game.cities.
 */
package game.data;

import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.io.RecordStorage;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Tokenizer;

public final class Encounter extends GameObject {

	/*******************************************************************************
	 * データ定義クラス
	 ******************************************************************************/
	public String label = "";
	public byte mode;
	/** Battle settings of this encounter, saved with a battle in progress. */
	public int timer;
	public int element;
	public int terrainIndex;
	public int areaType;
	public int x;
	public int y;
	public int width;
	public int height;
	public int parentId;
	public int[] tags;
	public int[] ids;
	public int[][] chanceTable;
	public int[][] rateTable;
	public int[][] positions;

	public int count;
	public int[][] alternates;

	public int[][] steps;
	public int[][] spawn;
	public int[][] hits;
	public int[][] guards;
	public int[][] rewards;

	/*******************************************************************************
	 * 状態管理クラス
	 ******************************************************************************/
	public int targetIndex = -1;
	public int progress = 0;
	public int extra = 0;

	/*******************************************************************************
	 * コンストラクタ
	 ******************************************************************************/
	public Encounter() {}

	/*******************************************************************************
	 * リソース抽出系メソッド
	 ******************************************************************************/
	public static Encounter parse(String s) {
		if (game == null) {
			game = GameState.getInstance();
		}
		Tokenizer st = new Tokenizer(s);

		Encounter encounter = new Encounter();
		encounter.index = st.nextInt();
		encounter.label = st.next();
		encounter.mode = st.nextByte();
		encounter.x = st.nextInt();
		encounter.y = st.nextInt();
		encounter.width = st.nextInt();
		encounter.height = st.nextInt();
		encounter.parentId = st.nextInt();
		encounter.tags = st.nextIntArray();
		encounter.ids = st.nextIntArray();
		encounter.chanceTable = st.nextIntMatrix();
		encounter.rateTable = st.nextIntMatrix();
		encounter.count = st.nextInt();
		encounter.positions = st.nextIntMatrix();
		encounter.alternates = st.nextIntMatrix();
		encounter.steps = st.nextIntMatrix();
		encounter.spawn = st.nextIntMatrix();
		encounter.hits = st.nextIntMatrix();
		encounter.guards = st.nextIntMatrix();
		encounter.rewards = st.nextIntMatrix();
		return encounter;
	}

	/**
	 * Reads entry[1] as the effect type. Type 0 gives {0, id, random value between entry[3] and
	 * entry[4]}; types 1 to 6 give {type, entry[2]}; any other type gives null. For example, {60,
	 * 0, 5, 10, 20} yields {0, 5, n} with n from randomBetween(10, 20).
	 */
	public static int[] buildEffect(int[] entry) {

		if (entry[1] == 0) {
			return new int[]{ 0, entry[2], GameState.randomBetween(entry[3], entry[4]) };
		} else if (entry[1] == 1) {
			return new int[]{ 1, entry[2] };
		} else if (entry[1] == 2) {
			return new int[]{ 2, entry[2] };
		} else if (entry[1] == 3) {
			return new int[]{ 3, entry[2] };
		} else if (entry[1] == 4) {
			return new int[]{ 4, entry[2] };
		} else if (entry[1] == 5) {
			return new int[]{ 5, entry[2] };
		} else if (entry[1] == 6) {
			return new int[]{ 6, entry[2] };
		} else {
			return null;
		}
	}

	/**
	 * A null or empty table gives null. Otherwise every draw chooses a row uniformly and accepts
	 * it with its column-0 chance, so a row with chance 100 is accepted almost every time it is
	 * drawn.
	 */
	public static int[] pickWeighted(int[][] table) {
		if (table == null || table.length == 0) {
			return null;
		}

		int idx = -1;
		while (idx == -1) {
			int entryIdx = GameState.randomOrZero(table.length);
			int chance = table[entryIdx][0];
			int roll = GameState.randomOrZero(101);
			if (roll <= chance) {
				idx = entryIdx;
			}
		}
		return buildEffect(table[idx]);
	}

	/**
	 * 初期化
	 */
	@Override
	public final void reset() {
		progress = 0;
	}

	/*******************************************************************************
	 * インスタンス管理系メソッド
	 ******************************************************************************/
	@Override
	public final void readFrom(InputStream in) {
		// The saved mode replaces the parsed one. The byte-then-int order must match writeTo.
		mode = (byte) (DataStreams.readFully(in, 1)[0] & 0xFF);
		progress = DataStreams.readInt(in);
	}

	/**
	 * データを保存する
	 */
	@Override
	public final void writeTo(OutputStream out) throws IOException {
		out.write(mode);
		DataStreams.writeInt(out, progress);
	}

	/*******************************************************************************
	 * 実装メソッド
	 ******************************************************************************/

	/**
	 * 画像番号から画像ファイルを指定したスプライトを生成する。
	 *
	 * @return スプライトインスタンス
	 */
	public final SpriteSheet buildIcon() {
		// Pads y and width to two digits to build the sheet names. For example, y 7 and width 12
		// give "img07.inf" and "seb12.inf".
		String sImg = StringUtil.padLeft("" + y, 2, '0');
		String sSeb = StringUtil.padLeft("" + width, 2, '0');

		SpriteSheet mapChip = new SpriteSheet("img" + sImg + ".inf", "seb" + sSeb + ".inf");
		mapChip.load(RecordStorage.read(1, 20));
		return mapChip;
	}

	/**
	 * 通常の候補と現在の時間帯の候補から、確率に従って1つ選ぶ。
	 *
	 * @return 配列 [選ばれた値, 時間帯(通常の候補なら-1)]
	 */
	public final int[] pickTarget() {

		Vector list = new Vector();

		// Each positions row is read as {value, chance} and tagged -1 to mark it as a regular
		// candidate.
		for (int i = 0; i < this.positions.length; i++) {
			list.addElement(new Object[]{this.positions[i], new Integer(-1)});
		}

		if (this.alternates != null) {
			// An alternates row {hour, value, chance} joins only when its hour equals the current
			// time slot. It is tagged with that hour, so {3, 40, 80} at slot 3 adds {40, 80}
			// tagged 3.
			int currentHour = GameState.currentTimeSlot();
			for (int i = 0; i < this.alternates.length; i++) {
				if (this.alternates[i][0] == currentHour) {
					list.addElement(new Object[]{ new int[]{this.alternates[i][1], this.alternates[i][2]}, new Integer(currentHour) });
				}
			}
		}

		int[] result = new int[]{ -1, -1 };

		// Loops until a candidate's chance accepts the roll, and returns {value, tag}. positions
		// must be non-null, since its length is read unconditionally.
		while (result[0] == -1) {
			Object[] item = (Object[]) list.elementAt(GameState.randomOrZero(list.size()));
			int[] pos = (int[]) item[0];
			int hour = ((Integer) item[1]).intValue();
			int roll = GameState.randomOrZero(101);
			if (roll <= pos[1]) {
				result[0] = pos[0];
				result[1] = hour;
			}
		}
		return result;
	}

	/*******************************************************************************
	 * アクセサ
	 ******************************************************************************/

	/**
	 * スポーン用のテーブルから効果を選ぶ。
	 *
	 * @return スポーン時の効果
	 */
	public final int[] getSpawnEffect() {
		// Returns null when spawn is null or empty.
		return pickWeighted(spawn);
	}

	/**
	 * このエンカウントに対応するアクションを取得する。
	 *
	 * @return アクションのインスタンス
	 */
	public final City getLinkedAction() {
		return this.targetIndex < 0 ? null : game.cities[this.targetIndex];
	}

}
