/*
 * Holds an isometric battle grid of Equipment tiles, converts between tile and pixel coordinates,
 * draws the map in two passes and runs grid path searches. loadMap builds the grid from text and
 * then calls computeBounds, which sets the pixel bounds and rebuilds visibleTiles,
 * interactiveTiles and focusTile that the lookup methods scan. findPath sets mode, runs the A*
 * search in computePaths, may retry it in mode 2, and afterwards restores mode 1 and clears the
 * focus tile. The coordinate helpers and computePaths return shared arrays that the next call
 * overwrites.
 */
package battle;

import game.GameState;
import game.data.Item;
import game.data.Resource;
import java.util.Vector;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.StringUtil;

public final class TileMap2 
{

	// vertical pixel offset per tile height level
	public static final int[] heightOffsets;
	/**
	 * Shared result for pixelToTile; each call overwrites the array returned by the previous one.
	 */
	private static int[] pixelToTileResult;
	/**
	 * Shared result for tileToPixel, reused the same way; locateUnit and locateObject hand out
	 * this same array.
	 */
	private static int[] tileToPixelResult;
	public int minX = 0;
	public int minY = 0;
	public int maxX = 0;
	public int maxY = 0;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	// tiles[row][col]
	public Equipment[][] tiles;
	private int[] _findPlaceTemp = new int[2];
	/**
	 * Selects the cost rules in computePaths; findPath sets it for each search and resets it to 1
	 * afterwards.
	 */
	public int mode;
	// tile that is always passable while searching a path
	public int focusCol;
	public int focusRow;
	static {
		heightOffsets = new int[] {
				0, 2, 4, 6, 8, 9
		};
		TileMap2.pixelToTileResult = new int[2];
		TileMap2.tileToPixelResult = new int[2];
	}
	
	/**
	 * Allocates the 256-slot open list used by computePaths and fills the static GameState handle
	 * on first construction, which the draw methods read.
	 */
	public TileMap2() {
		this.queue = new int[256][];
		if(constants == null) {
			constants = GameState.getInstance();
		}
	}

	public static int[] pixelToTile(final float x, final float y) {
		return TileMap2.pixelToTile((int)x, (int)y);
	}
	
	/**
	 * Inverts tileToPixel; the +1000 and +500 offsets keep the sums positive so integer division
	 * rounds down for small negative inputs. Example: pixel (20, 10) gives tx 1030 and ty 505, so
	 * column (103 - 100) / 2 = 1 and row (101 - 100) / 2 = 0.
	 */
	public static int[] pixelToTile(final int x, final int y) {
		int tx = x - 10 + y * 10 / 5 + 1000;
		int ty = y + 5 - x * 5 / 10 + 500;
		TileMap2.pixelToTileResult[0] = (tx / 10 - 100) / 2;
		TileMap2.pixelToTileResult[1] = (ty / 5 - 100) / 2;
		return TileMap2.pixelToTileResult;
	}
	
	// returns the neighbouring cell with the lowest cost, or null if none is inside the map
	public static int[] findMinNeighbor(int[][][] array, int c1, int r1) {
		// Cells still at Integer.MAX_VALUE never win the strict comparison, so null also comes
		// back when no neighbour was reached; the width is read from array[0], so the array needs
		// at least one row.
		int[] minq = null;
		int mind = Integer.MAX_VALUE;
		for(int i = 0; i < GameState.directionOffsets.length; i += 1) {
			int c2 = c1 + GameState.directionOffsets[i][0];
			int r2 = r1 + GameState.directionOffsets[i][1];
			int[] v = null;
			if(0 <= r2 && array.length > r2 && 0 <= c2 && array[0].length > c2) {
				v = array[r2][c2];
			} else {
				continue;
			}
			
			if(v[0] < mind) {
				mind = v[0];
				minq = v;
			}
		}
		
		return minq;
	}
	
	// open list ordered by estimated total cost (ring buffer)
	private int[] queue[];
	// per cell: [0] cost, [1] cost + heuristic, [2] col, [3] row, [4] parent col, [5] parent row, [6] visited, [7] queued
	private int[][][] distances;
	private int queueHead;
	private int queueSize;
	private static GameState constants;
	
	// A* search from (c, r) towards (ic, ir); ic == -1 searches without a heuristic
	private int[][][] computePaths(int c, int r, int ic, int ir) {
		// The buffer is sized to the map and reused while the size stays the same. Callers receive
		// this same array, so a later search overwrites earlier results.
		if(this.distances == null || this.distances.length != this.tiles.length
				|| (this.distances.length > 0 && this.distances[0].length != this.getWidth())) {
			this.distances = new int[this.tiles.length][this.getWidth()][8];
		}
		// Every cell is reset before each search so costs, parents and flags from an earlier
		// search never leak in; [2] and [3] let a cell taken from the queue know its own position.
		for(int r1 = 0, rn = this.tiles.length; r1 < rn; r1 += 1) {
			for(int c1 = 0, cn = this.getWidth(); c1 < cn; c1 += 1) {
				int[] w = this.distances[r1][c1];
				w[0] = Integer.MAX_VALUE;
				w[1] = Integer.MAX_VALUE;
				w[2] = c1;
				w[3] = r1;
				w[4] = -1;
				w[5] = -1;
				w[6] = 0;
				w[7] = 0;
			}
		}
		// The start cell gets cost 0 and is the only queue entry; its parent stays -1, so the
		// first step never pays a turn penalty.
		this.distances[r][c][1] = (this.distances[r][c][0] = 0);
		this.queueHead = 0;
		this.queue[this.queueHead] = this.distances[r][c];
		this.queueSize = 1;
		while(this.queueSize > 0) {
			int[] v = this.queue[this.queueHead];
			// Popping advances the head modulo the buffer length; clearing [7] lets the cell be
			// queued again if a cheaper route to it turns up later.
			this.queueHead = (this.queueHead + 1) % this.queue.length;
			this.queueSize -= 1;
			v[7] = 0;
			v[6] = 1;
			if(v[0] == Integer.MAX_VALUE) {
				break;
			}
			// With a target the search stops as soon as the target is popped, so cells still
			// queued keep provisional costs; with ic -1 this never matches and every reachable
			// cell is filled.
			if(ic == v[2] && ir == v[3]) {
				return this.distances;
			}
			for(int i = 0; i < GameState.directionOffsets.length; i += 1) {
				int nc = v[2] + GameState.directionOffsets[i][0];
				int nr = v[3] + GameState.directionOffsets[i][1];
				if(0 <= nc && this.getWidth() > nc && 0 <= nr && this.tiles.length > nr) {
					Equipment tc = this.tiles[nr][nc];
					Item mw = tc.getWeapon();
					int d = Integer.MAX_VALUE;
					if(mw == null) {
						// impassable
					} else {
						d = v[0];
						// Mode 8 and the focus tile skip all blocking rules and cost a flat 10 per
						// step; any mode other than 1 and 4, such as the retry mode 2, does the
						// same everywhere, so only a null weapon blocks there.
						if(this.mode != 8 && (nc != this.focusCol || nr != this.focusRow)) {
							switch(this.mode) {
							case 1:
								// Mode 1 blocks tiles whose weapon kind is 0, and the tile kind
								// serves as the height level compared next.
								if(mw.kind == 0) {
									d = Integer.MAX_VALUE;
									break;
								}
								
								// height difference of more than one level blocks movement
								if(1 < Math.abs(this.tiles[v[3]][v[2]].kind - this.tiles[nr][nc].kind)) {
									d = Integer.MAX_VALUE;
									break;
								}
								
								// penalty for changing direction
								if(v[4] != -1 && v[5] != -1 && (nc - v[2] != v[2] - v[4] || nr
										- v[3] != v[3] - v[5])) {
									// Example: at (3, 3) entered from (2, 3), stepping to (4, 3)
									// keeps the direction and costs 10, while stepping to (3, 4)
									// gives a column change of 0 against 1 and costs 11.
									d += 1;
								}
								d += 10;
								break;
							case 4:
								// Mode 4 instead blocks weapon kind 1, ignores height differences
								// for passing, and adds the entered tile's kind, so a straight
								// step onto a kind 2 tile costs 12 and a turning one 13.
								if(mw.kind == 1) {
									d = Integer.MAX_VALUE;
									break;
								}
								
								// penalty for changing direction
								if(v[4] != -1 && v[5] != -1 && (nc - v[2] != v[2] - v[4] || nr
										- v[3] != v[3] - v[5])) {
									d += 1;
								}
								
								d += tc.kind;
								
								d += 10;
								break;
							default:
								d += 10;
								break;
							}
						} else {
							d += 10;
						}
					}
					
					// A negative d means the addition overflowed, so such steps are dropped along
					// with blocked ones.
					if(d == Integer.MAX_VALUE || d < 0) {
						continue;
					}
					int hd = 0;
					if(ic != -1) {
						// Manhattan distance to the target
						hd = (Math.abs(nc - ic) + Math.abs(nr - ir)) * 10;
					}
					// The heuristic is scaled by 10 to match the base step cost; neighbour (5, 2)
					// with target (8, 6) adds (3 + 4) * 10 = 70.
					int[] w = this.distances[nr][nc];
					// The comparison uses the estimated total and accepts ties, so an equal route
					// also replaces the stored parent with the current cell.
					if(d + hd <= w[1]) {
						w[4] = v[2];
						w[5] = v[3];
						w[0] = d;
						w[1] = d + hd;
						if(w[7] == 0) {
							// sorted insert into the open list
							int j = this.queueSize - 1;
							// Walks back from the tail, shifting each entry with a larger total
							// one slot toward the tail; entries with an equal total stay ahead, so
							// ties leave in insertion order.
							while(j >= 0) {
								int[] xv = this.queue[(this.queueHead + j) % this.queue.length];
								if(w[1] < xv[1]) {
									this.queue[(j + this.queueHead + 1) % this.queue.length] =
											xv;
								} else {
									break;
								}
								j += -1;
							}
							// Places the cell right after the last entry whose total is not
							// larger; j ends at -1 when it is the smallest, which puts it at the
							// head.
							this.queue[(j + this.queueHead + 1) % this.queue.length] = w;
							this.queueSize += 1;
							w[7] = 1;
						}
					}
				}
			}
		}
		
		// Only when the search runs to the end in mode 1 does a start tile with weapon kind 0 get
		// cost Integer.MAX_VALUE, so findMinNeighbor will not pick it; an early return at the
		// target skips this.
		if(this.mode == 1) {
			if(this.tiles[r][c].getWeapon().kind == 0) {
				this.distances[r][c][0] = Integer.MAX_VALUE;
			}
		}
		
		return this.distances;
	}

	/**
	 * Each column moves the anchor 10 right and 5 down and each row 10 left and 5 down, so tile
	 * (1, 0) maps to pixel (20, 10).
	 */
	public static int[] tileToPixel(final int x, final int y) {
		TileMap2.tileToPixelResult[0] = x * 10 - y * 10 + 10 + 0;
		TileMap2.tileToPixelResult[1] = y * 5 + x * 5 + 5 + 0;
		return TileMap2.tileToPixelResult;
	}
	
	/**
	 * Compares against the object index of each entry in interactiveTiles, so the result reflects
	 * the last computeBounds; the first match wins.
	 */
	public final Equipment findByObjectId(final int code) {
		for(int i = 0; i < interactiveTiles.size(); i += 1) 
		{
			Equipment tile = (Equipment) interactiveTiles.elementAt(i);
			
			Resource obj = tile.getArmor();
			
			if(code == obj.index) 
			{
				return tile;
			}
		}
		return null;
	}

	/**
	 * Finds the first visible tile whose shipIndex equals the object's index; a null object gives
	 * null.
	 */
	public final Equipment findVisibleByObject(final Resource obj) 
	{
		if(obj != null) 
		{
			for(int i = 0; i < visibleTiles.size(); i += 1) 
			{
				Equipment tile = (Equipment) visibleTiles.elementAt(i);
				
				if(tile.shipIndex == obj.index) 
				{
					return tile;
				}
			}
		}
		
		return null;
	}

	/**
	 * Finds the first visible tile sharing the given tile's shipIndex, which may be the given tile
	 * itself when it is visible.
	 */
	public final Equipment findVisibleMatch(final Equipment place2)
	{
		if(place2 != null) 
		{
			for(int i = 0; i < visibleTiles.size(); i += 1) 
			{
				Equipment place = (Equipment) visibleTiles.elementAt(i);
				
				if(place.shipIndex == place2.shipIndex)
				{
					return place;
				}
			}
		}
		
		return null;
	}
	
	public Equipment focusTile = null;
	public Vector visibleTiles = new Vector();
	public Vector interactiveTiles = new Vector();

	/**
	 * Scans the whole grid: true collects tiles whose weapon tier is 0, false those whose weapon
	 * weight is 0, in row-major order into a new Vector.
	 */
	public final Vector collectTilesByFlag(final boolean value)
	{
		Vector matches = new Vector();

		for( int i = 0; i < tiles.length; i++ )
		{
			for( int j = 0; j < tiles[i].length; j++ )
			{
				Equipment tile = tiles[i][j];
				Item weapon = tile.getWeapon();

				if( value && weapon.tier == 0 )
				{
					matches.addElement(tiles[i][j]);
				}
				else if( !value && weapon.weight == 0 )
				{
					matches.addElement(tiles[i][j]);
				}
			}
		}
		return matches;
	}
	
	public final void computeBounds() 
	{
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		maxY = Integer.MIN_VALUE;
		Equipment[][] cs = tiles;
		
		for(int i = 0; i < cs.length; i += 1)
		{
			for(int j = 0; j < cs[i].length; j += 1) 
			{
				Resource of = cs[i][j].getArmor();

				// Tiles whose object reports isOpenA are left out, the same tiles the draw passes
				// skip; each counted tile spans 20 left and 10 right of its attack value and 9
				// above and below its defense value.
				if(of == null || !of.isOpenA())
				{
					if(cs[i][j].getAttackValue() - 20 < minX)
					{
						minX = cs[i][j].getAttackValue() - 20;
					}

					if(cs[i][j].getDefenseValue() - 9 < minY)
					{
						minY = cs[i][j].getDefenseValue() - 9;
					}

					if(maxX < cs[i][j].getAttackValue() + 10)
					{
						maxX = cs[i][j].getAttackValue() + 10;
					}

					if(maxY < cs[i][j].getDefenseValue() + 9)
					{
						maxY = cs[i][j].getDefenseValue() + 9;
					}
				}
			}
		}
		
		// maxX and maxY become width and height
		maxX -= minX;
		maxY -= minY;
		// Example with one tile at (100, 50): minX 80 and width 30 + 40 = 70, minY 41 and height
		// 18 + 36 = 54, then minY moves up to 28.
		minY -= 13;
		
		maxX += 40;
		maxY += 36;
		
		viewX = minX;
		viewY = minY;
		viewWidth = maxX;
		viewHeight = maxY;
		
		// The lists are replaced with new Vectors rather than cleared, so references taken before
		// this call keep the old contents.
		visibleTiles = new Vector();
		interactiveTiles = new Vector();

		focusTile = null;

		for(int i = 0; i < tiles.length; i++)
		{
			for(int j = 0; j < tiles[i].length; j++) 
			{
				Equipment tile = tiles[i][j];
				Resource obj = tile.getArmor();
				Item weapon =tile.getWeapon();

				// focusTile ends as the last such tile in row-major order, or null when none
				// qualifies.
				if(obj != null && obj.nameMode == 0 && tile.stage == 0)
				{
					focusTile = tile;
				}

				if(tile.stage == 0)
				{
					visibleTiles.addElement(tile);
				}

				if(weapon.rarity == 0)
				{
					interactiveTiles.addElement(tile);
				}
			}
		}
	}
	
	// first line is a header with the row and column counts, followed by one line per tile
	public final void loadMap(String mapData) 
	{
		// Tile lines start right after the header and are read row by row; the header's first
		// field is not used.
		int lineIndex = 1;
		
		String[] lines = StringUtil.split( mapData, "\n", true, false );
		
		String[] header = StringUtil.split( lines[0], ",", true, false );
		
		int rows = Integer.parseInt(header[1]);
		int cols = Integer.parseInt(header[2]);
		
		tiles = new Equipment[rows][];

		for(int row = 0; row < rows; row++) 
		{
			tiles[row] = new Equipment[cols];
			for(int col = 0; col < cols; col++, lineIndex++)
			{
				// Each tile gets its column and row before loadFrom parses its line; the text must
				// hold rows * cols tile lines.
				tiles[row][col] = new Equipment(col, row);
				tiles[row][col].loadFrom(lines[lineIndex]);
			}
		}
		
		// Bounds and cached lists depend on the new grid, so they are rebuilt only after every
		// tile is loaded.
		computeBounds();
	}
	
	/**
	 * Draws each tile at its stored pixel position plus (x, y), clipping to the tile's bonuses
	 * rectangle when present and resetting the clip before the next tile.
	 */
	public final void drawTiles(final RenderCanvas canvas, final int x, final int y) 
	{
		for(int row = 0; row < tiles.length; row++) 
		{
			for(int col = 0; col < tiles[row].length; col++) 
			{
				Equipment tile = tiles[row][col];
				
				Resource obj = tile.getArmor();

				Item weapon =tile.getWeapon();
				
				int tx = tile.getAttackValue() + x;
				int ty = tile.getDefenseValue() + y;

				if(tile.bonuses != null )
				{
					canvas.setClip( tile.bonuses[0] + x, tile.bonuses[1] + y, tile.bonuses[2], tile.bonuses[3] );
				}
				
				boolean showPlaceIcon = false;
				
				// A tile shows the generic structure sprite instead of its own when its weapon
				// kind is 0, its object reports isOpenB, or its weapon tier or weight is 0 while
				// village unlock 2 or 3 is missing.
				if(weapon.kind == 0)
				{
					showPlaceIcon = true;
				}
				
				if(obj != null)
				{
					if(obj.isOpenA()) 
					{
						if(tile.bonuses != null)
						{
							canvas.resetClip();
						}
						continue;
					}
					else if(obj.isOpenB())
					{
						showPlaceIcon = true;
					}
				}
				
				if(weapon.tier == 0 && !constants.village.isUnlocked(2))
				{
					showPlaceIcon = true;
				}
				
				if(weapon.weight == 0 && !constants.village.isUnlocked(3))
				{
					showPlaceIcon = true;
				}
				
				if(showPlaceIcon) 
				{
					constants.unitSpriteBank.draw( canvas, tx, ty, constants.structures[Item.firstId].spriteId );
					
					if(tile.bonuses != null)
					{
						canvas.resetClip();
					}
				}
				else
				{
					if(tile.kind != 0) 
					{
						// Raised tiles move up by heightOffsets for their kind, e.g. kind 3 by 6
						// pixels, and get sprite set 0 drawn first; kind must stay within 0 to 5.
						ty -= TileMap2.heightOffsets[tile.kind];
					}

					if(tile.kind != 0)
					{
						constants.unitSpriteBank.draw(canvas, tx, ty, 0, tile.kind);
					}
					
					constants.unitSpriteBank.draw(canvas, tx, ty, weapon.value, tile.kind);
					
					if(tile.bonuses != null)
					{
						canvas.resetClip();
					}
				}
			}
		}
	}
	
	/**
	 * With render_conquered it draws flat content straight to the canvas without height shifts;
	 * otherwise it queues raised and tall content through enqueueDraw, with the third argument
	 * built from the tile's unshifted y plus 4 plus its kind.
	 */
	public final void drawTileObjects(final RenderCanvas canvas, final int x, final int y, final Equipment _focusTile, final boolean render_conquered, final boolean render_mask) 
	{
		boolean renderRegion = false;
		
		// The border overlay is only drawn when the focus tile has an object and
		// isEquippable(false) holds.
		if((_focusTile == null) || (_focusTile.getArmor() == null) || (!_focusTile.isEquippable(false))) 
		{
			renderRegion = false;
		}
		else 
		{
			renderRegion = true;
		}
		
		for(int row = 0; row < tiles.length; row++)
		{
			for(int col = 0; col < tiles[row].length; col++) 
			{
				Equipment tile = tiles[row][col];
				
				Resource obj = tile.getArmor();

				Item weapon =tile.getWeapon();
				
				int tx = tile.getAttackValue() + x;
				int ty = tile.getDefenseValue() + y;
				
				int ny = 0;
				
				int mapZ = 0;
				
				// ny records the shift so the queued value can add it back; a kind 2 tile at y 100
				// is drawn at 96 and queues 96 + 4 + 4 + 2 = 106.
				if(tile.kind != 0 && !render_conquered) 
				{
					ny = TileMap2.heightOffsets[tile.kind];
					
					ty -= ny;
					
					mapZ += tile.kind;
				}
				
				boolean showPlaceIcon = false;
				
				if(weapon.kind == 0)
				{
					showPlaceIcon = true;
				}
				
				if(obj != null) 
				{
					if(obj.isOpenA())
					{
						continue;
					}
					else if(obj.isOpenB())
					{
						showPlaceIcon = true;
					}
				}
				
				if(weapon.tier == 0 && !constants.village.isUnlocked(2))
				{
					showPlaceIcon = true;
				}
				
				if(weapon.weight == 0 && !constants.village.isUnlocked(3))
				{
					showPlaceIcon = true;
				}
				
				if(showPlaceIcon) 
				{
					if(render_conquered)
					{
						constants.unitSpriteBank.draw( canvas, tx, ty, constants.structures[Item.firstId].spriteId );
					}
					else 
					{
						// Borders mark tiles sharing the focus tile's shipIndex, using map set 20
						// for stage 0 tiles and 19 otherwise, queued 5 above the tile's own value.
						if(render_mask && renderRegion && _focusTile.shipIndex == tile.shipIndex)
						{
							int border = 19;
							
							if( tile.stage == 0 )
							{
								border = 20;
							}
							
							constants.enqueueDraw( 4, 0, ty + 4 + ny + mapZ + 5, border, constants.mapBank.sets[border].getCurrentFrame(), tx, ty );
						}
					}
				}
				else 
				{
					if(render_conquered) 
					{
						if(tile.kind != 0) 
						{
							// raised tiles are not drawn in this pass
						}
						else 
						{
							// Flat tiles with nonzero weapon tier and weight are split by sprite
							// height: this pass draws those whose bounds span exactly 9 pixels,
							// and the queued pass takes the taller ones.
							if(weapon.tier != 0 && weapon.weight != 0) 
							{
								int[] bounds = constants.unitSpriteBank.sets[weapon.value].getBounds();
								
								// only flat sprites
								if(bounds[3] - bounds[1] == 10 - 1)
								{
									constants.unitSpriteBank.draw( canvas, tx, ty, weapon.value );
								}
							}
						}
					}
					else 
					{
						if(tile.kind != 0)
						{
							constants.enqueueDraw( 8, 0, ty + 4 + ny + mapZ, 0, tile.kind, tx, ty );
						}
						
						if(tile.kind != 0)
						{
							constants.enqueueDraw( 8, weapon.typeId, ty + 4 + ny + mapZ, weapon.value, 0, tx, ty );
						}
						else 
						{
							if(weapon.tier != 0 && weapon.weight != 0) 
							{
								int[] bounds;
								bounds = constants.unitSpriteBank.sets[weapon.value].getBounds();
								
								// only sprites taller than a flat tile
								if(10 - 1 < bounds[3] - bounds[1])
								{
									constants.enqueueDraw( 8, weapon.typeId, ty + 4 + ny + mapZ, weapon.value, 0, tx, ty );
								}
							}
							else 
							{
								// Flat tiles with weapon tier or weight 0 borrow heightOffsets[4],
								// which is 8, so their queued value sits 8 above other flat tiles
								// at the same y.
								ny = TileMap2.heightOffsets[TileMap2.heightOffsets.length - 2];
								constants.enqueueDraw( 8, weapon.typeId, ty + 4 + ny + mapZ, weapon.value, 0, tx, ty );
							}
						}
						
						if(weapon.kind != 0)
						{
							if(render_mask && renderRegion && _focusTile.shipIndex == tile.shipIndex) 
							{
								int border = 19;
								
								if( tile.stage == 0 )
								{
									border = 20;
								}

								constants.enqueueDraw( 4, 0, ty + 4 + ny + mapZ + 5, border, constants.mapBank.sets[border].getCurrentFrame(), tx, ty );
							}
						}
					}
				}
			}
		}
	}
	
	// draws every tile that shares the given tile's object, relative to that tile
	public final void drawStackOf(final RenderCanvas canvas, final Equipment tile, final int x, final int y) 
	{
		if( tile != null )
		{
			tile.getArmor();
		}
		
		for(int row = 0; row < tiles.length; row++) 
		{
			for(int col = 0; col < tiles[row].length; col++) 
			{
				Equipment tile2 = tiles[row][col];
				
				Resource obj1 = tile2.getArmor();
				
				if(obj1 != null && tile.getArmor() == obj1)
				{
					// Offsets come from differences of stored pixel positions, so the given tile
					// lands at (x, y) and the others keep their layout around it; matching
					// compares object references.
					int mx = tile2.getAttackValue() - tile.getAttackValue() + x;
					int my = tile2.getDefenseValue() - tile.getDefenseValue() + y;
					
					if(tile2.kind != 0) 
					{
						my -= TileMap2.heightOffsets[tile2.kind];
						
						constants.unitSpriteBank.draw(canvas, mx, my, 0, tile2.kind);
					}
					
					Item weapon = tile2.getWeapon();
					
					constants.unitSpriteBank.draw( canvas, mx, my, weapon.value );
				}
			}
		}
	}

	/**
	 * Returns the pixel anchor of the first interactive tile whose object typeId equals
	 * f.levelIndex, via tileToPixel of the tile's getLevel and getTier, or null.
	 */
	public final int[] locateUnit(TileMap f) 
	{
		for(int i = 0; i < interactiveTiles.size(); i += 1)
		{
			Equipment tile = (Equipment) interactiveTiles.elementAt(i);
			
			Resource obj = tile.getArmor();
			
			if(f.levelIndex == obj.typeId)
			{
				return TileMap2.tileToPixel(tile.getLevel(), tile.getTier());
			}
		}
		return null;
	}
	
	/**
	 * Same lookup by object index; the argument's index is read first, so it cannot be null.
	 */
	public final int[] locateObject(Resource obj) 
	{
		int index = obj.index;
		
		for(int i = 0; i < interactiveTiles.size(); i += 1)
		{
			Equipment tile = (Equipment) interactiveTiles.elementAt(i);
			
			if(index == tile.getArmor().index)
			{
				return TileMap2.tileToPixel(tile.getLevel(), tile.getTier());
			}
		}
		return null;
	}
	
	public final int[][][] findPath(int mode, int c, int r, int ic, int ir) 
	{
		// computePaths reads the mode from the field, so it is set before the search.
		this.mode = mode;
		
		try
		{
			int[][][] p = this.computePaths(c, r, ic, ir);
			
			// target unreachable: retry in mode 2
			if(ic != -1 && ir != -1 && TileMap2.findMinNeighbor(p, ic, ir) == null)
			{
				// The test looks at the target's neighbours, so a target with no reached neighbour
				// triggers a second search in mode 2, where only tiles without a weapon block.
				this.mode = 2;
				
				p = this.computePaths(c, r, ic, ir);
			}
			
			return p;
		}
		finally
		{
			// These resets run even when the search throws; callers must set focusCol and focusRow
			// again before each findPath.
			this.mode = 1;
			this.focusCol = -1;
			this.focusRow = -1;
		}
	}
	
	public final int getHeight()
	{
		return this.tiles.length;
	}
	
	public final int getWidth()
	{
		// Width comes from row 0, so rows are taken to share one length; an empty grid gives 0.
		return (this.tiles.length > 0) ? this.tiles[0].length : 0;
	}

	public final Equipment getTileAt(int col, int row) 
	{
		// Checks each row's own length, so any position outside the grid gives null instead of
		// throwing.
		if(row < 0 || row >= tiles.length || col < 0 || col >= tiles[row].length) 
		{
			return null;
		}
		
		return tiles[row][col];
	}

	/**
	 * Collects every tile whose shipIndex equals the argument, in row-major order.
	 */
	public final Vector getTilesWithCode( int ship)
	{
		Vector list = new Vector();

		for(int r = 0; r < tiles.length; r++)
		{
			for(int c = 0; c < tiles[r].length; c++)
			{
				Equipment tile = tiles[r][c];
				
				if( tile.shipIndex == ship )
				{
					list.addElement(tile);
				}
			}
		}
		return list;
	}
}
