/*
 * Holds one adjacency trigger: parse reads its slot, weight and three int arrays, reset, readFrom
 * and writeTo handle the done and enabled bytes, and matches decides whether a map tile fires it.
 * A match needs a unit on the tile, a slot equal to the given index, any extra condition on the
 * acting unit to pass, every stat of the tile's unit to meet requiredCounts, and each target stage
 * index to be found on one of the eight neighbouring tiles.
 */
package game.data;

import game.GameState;
import battle.MapCell;
import battle.TileMap;
import battle.Unit;
import battle.UnitState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

/*
 * 隣接条件データクラス
 */
public final class Trigger2 extends GameObject{

	// 内部パラメータ
	public int slot;  // 発動スロット
	public int weight;  // ウェイト
	/**
	 * requiredCounts[i] is the minimum for stat i of the tile's unit.
	 */
	public int[] requiredCounts;  // 条件パラメータ
	/**
	 * Stage indices that must each appear on some neighbouring occupied tile.
	 */
	public int[] targets;  // 対象
	/**
	 * When present, [0] selects the extra test and [1] supplies the faction or base index that
	 * modes 0 and 1 compare with.
	 */
	public int[] conditionArgs;  // 追加条件

	// ワーク変数
	public byte enabled = 1;
	public byte done = 0;
	
	/*
	 * コンストラクタ
	 */
	public Trigger2(){
	}
	
	public static Trigger2 parse( String data ) {
		if( game == null ){
			game = GameState.getInstance();
		}
		
		// パラメータ読み込み
		Tokenizer token = new Tokenizer( data );
		
		// インデックス読み込み
		Trigger2 trigger2 = new Trigger2();
		trigger2.index = token.nextInt();  // 発動パターンインデックス
		
		// 各パラメータ読み込み
		trigger2.slot = token.nextInt();  // 発動スロット
		trigger2.weight = token.nextInt();  // ウェイト
		trigger2.requiredCounts = token.nextIntArray();  // 条件パラメータ
		trigger2.targets = token.nextIntArray();  // 対象
		trigger2.conditionArgs = token.nextIntArray();  // 追加条件

		return trigger2;
	}
	
	/*
	 * 隣接条件データ初期化
	 */
	@Override
	public final void reset() {
		// 各パラメータ初期化
		done = 0;  // 処理済み
		enabled = 1;  // 有効/無効
	}

	/*
	 * 隣接条件データ読み込み
	 */
	@Override
	public final void readFrom( InputStream in ) {
		// 各パラメータ読み込み
		done = DataStreams.readFully( in, 1 )[0];  // 処理済み
		// Same order as writeTo: done first, then enabled.
		enabled = DataStreams.readFully( in, 1 )[0];  // 有効/無効
	}
	
	/*
	 * 隣接条件データ書き込み
	 */
	@Override
	public final void writeTo( OutputStream out ) throws IOException {
		// 各パラメータ書き込み
		out.write( done );  // 処理済み
		out.write( enabled );  // 有効/無効
	}
	
	/*
	 * 隣接条件判定
	 * 引数 unit Unit 現在ユニット
	 * 引数 map TileMap マップオブジェクト
	 * 引数 tile MapCell マップチップ
	 * 引数 index int スロットのインデックス
	 * 戻値 boolean 判定結果
	 */
	public final boolean matches( Unit unit, TileMap map, MapCell tile, int index ) {
		if( tile == null || tile.unit == null ){
			return false;
		}
		if( index != slot ){
			return false;
		}
		
		// 追加条件
		if( 0 < conditionArgs.length ){
			// Any extra condition rejects a null unit or one with firstVisit 1. Mode 0 needs team
			// 0 and faction index [1], mode 1 needs team 2 and base index [1], modes 2 to 4 always
			// fail, 5 needs team 0 and 6 team 2; other modes add no test. These tests read the
			// unit argument, not the tile's unit.
			if( unit == null || unit.firstVisit == 1 ){
				return false;
			}
			int flag = conditionArgs[0];
			if( flag == 0 ){
				if( unit.team != 0 || unit.getFaction().index != conditionArgs[ 1 ] ){  // 国有効
					return false;
				}
			} else if( flag == 1 ){
				if( unit.team != 2 || unit.base.index != conditionArgs[ 1 ] ){  // 拠点有効
					return false;
				}
			} else if( flag == 2 ){
				return false;
			} else if( flag == 3 ){
				return false;
			} else if( flag == 4 ){
				return false;
			} else if( flag == 5 ){
				if( unit.team != 0 ){  // 味方有効
					return false;
				}
			} else if( flag == 6 ){
				if( unit.team != 2 ){  // 敵有効
					return false;
				}
			}
		}

		UnitState status = tile.unit;
		
		// パラメータ条件判定
		int paramCount = requiredCounts.length;
		int paramCheck = 0;
		while( paramCheck < paramCount ){
			// Any stat below its required value fails the match; an empty requiredCounts passes.
			if( status.getStat( paramCheck ) < requiredCounts[ paramCheck ] ){
				return false;
			}
			paramCheck ++;
		}

		// 隣接対象条件判定
		int matchCount = 0;
		int matchCheck = 0;
		// Each target scans the 3x3 block around the tile on its own, skipping the centre and
		// off-map cells, so one neighbour can satisfy several targets.
		while( matchCheck < targets.length ){
			int existCheck = 0;
			int mapX = tile.getPosX();
			int mapY = tile.getPosY();
			int ty = mapY - 1;
			// The labelled break leaves both loops at the first hit for this target.
			existLoop:
			while( ty < mapY + 2 ){
				int tx = mapX - 1;
				while( tx < mapX + 2 ){
					// 同一タイル判定
					if( mapX == tx && mapY == ty ){
						tx ++;
						continue;
					}
					
					// 座標正常判定
					if( ty < 0 || map.tiles.length <= ty ||
							tx < 0 || map.tiles[ty].length <= tx ){
						tx ++;
						continue;
					}
					
					// 周囲チェック
					MapCell around = map.tiles[ty][tx];
					if( around.unit != null ){
						if( targets[ matchCheck ] == around.getStageIndex() ){
							// 武将判別
							existCheck = 1;
							break existLoop;
						}
					}
					tx ++;
				}
				ty ++;
			}
			if( existCheck == 1 ){
				// 隣接武将ヒット
				matchCount ++;
			}
			matchCheck ++;
		}
		
		// 隣接条件成功判定
		if( targets.length <= matchCount ){
			return true;
		}
		return false;
	}
}
