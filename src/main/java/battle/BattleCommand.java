/*
 * Runs one step of a battle turn, picked by the integer `screen`. Screen 0 is the top command
 * menu, 1 picks an item and its target, 2 has each party member choose an action, 3 plays an
 * item's animations and effects, 4 swaps changed party members out and in, 5 shows victory and
 * experience, and 6 picks a skill and its target. Each instance gets start() once, then update()
 * and draw() every frame. `mode` moves each screen through its sub-steps, and finishing hands
 * control back through the shared BattleForm's finishPending(). A parent command queues a child on
 * that form and, on a later update, reads the child's result, selectedItem and selectedTarget. The
 * `teams` and `roster` vectors are the form's own lists, so adding or removing here changes the
 * battle itself.
 */
package battle;

import app.battle.BattleForm;
import app.battle.Dialog;
import game.GameState;
import app.effects.GameHud;
import ralrarex.android.touch.HudLayout;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.interp.Interpolator;
import game.data.Animation;
import game.data.Skill;
import game.data.SkillData;
import game.data.Unit;

import java.util.Vector;

public final class BattleCommand
{

	/**
	 * Shared by every instance and fetched lazily by the int constructor, so an instance made with
	 * the no-arg constructor depends on one built earlier.
	 */
	private static GameState gameState = null;
	private static GameScreen gameScreen = null;

	// top menu entries: label and icon index
	private static final Object[][] commandTable =
	{
		{ new String( "\u305b\u3093\u3068\u3046" ), new int[] { 0 } },
		{ new String( "\u3044\u308c\u304b\u3048" ), new int[] { 1 } },
		{ new String( "\u3069\u3046\u3050" ), new int[] { 2 } }
	};

	/**
	 * State codes written to `state` and `subState` during each handler; they are only read back
	 * by toString as a progress trace.
	 */
	private final static int STATE_INIT = -1;
	private final static int STATE_MENU = 0;

	/**
	 * Progress marker each handler overwrites (for example 4 in updateSelect, 7 in updateAction,
	 * 12 in updateVictory), with subState marking the step inside it.
	 */
	private int state = STATE_INIT;
	private int subState = -1;

	public int counter = 0;


	/**
	 * Form whose sides, messages, pending queue and phase this command drives; chosen in the int
	 * constructor.
	 */
	private BattleForm window = null;

	// unit lists per side (0: party, 1: enemies)
	private Vector[] teams = null;

	/**
	 * Every fighter the form knows, benched ones included; round-end swapping and the victory
	 * screen walk this list rather than the active sides.
	 */
	private Vector roster = null;


	/**
	 * Sub-step of the current screen; its values mean different things on each screen and each
	 * update handler branches on it and moves it on.
	 */
	public int mode = 0;

	/**
	 * Cursor inside the two-column, three-row grid; the cell index on a page is row * 2 + column,
	 * so column 1, row 2 is cell 5.
	 */
	public int column;
	public int row;
	/**
	 * Current page of `pages`; wraps when the column cursor runs off either edge.
	 */
	private int page;
	/**
	 * Frame counter reused by the victory animations and by the skill-grid slide-ins.
	 */
	private int animFrame;
	/**
	 * Victory blink clock; (tick / 8) % 2 turns blinking marks on and off every 8 updates.
	 */
	private int tick;
	/**
	 * Entries split into pages of six, built by start for items and by startSkillList for skills.
	 */
	private Vector[] pages;

	/**
	 * Menu cursor on screen 0; on screen 5 it is the combatant whose level-up panel is shown.
	 */
	public int selectedEntry;
	/**
	 * Index within whichever side is being targeted by an item or skill.
	 */
	public int selectedTarget;

	// outcome read by the parent command (-1 = cancelled)
	public int result;


	/**
	 * Child command queued on the form; the parent keeps it to read its result once control comes
	 * back.
	 */
	private BattleCommand subCommand = null;


	/**
	 * Item picked on screen 1; the top menu passes its index to useItem, and executeActions reads
	 * its effect kind, type and step.
	 */
	public Skill selectedItem = null;
	/**
	 * Fighter whose skills are listed; set only through newSubCommand, and it also stores the
	 * chosen skill position and target back into that fighter.
	 */
	private Fighter actor = null;


	public int selection = -1;
	/**
	 * Counter advanced on every draw; it drives the page-arrow wobble.
	 */
	private int blinkTick = 0;

	/**
	 * Animations started by executeActions; each is removed as it finishes and its effect is
	 * applied then.
	 */
	public Vector actions = new Vector();

	// highlighted targets as { side, index }
	public Vector pendingEntries = new Vector();

	private GameHud ui = null;

	/**
	 * Dialog chained from the top menu; the next update inspects its type and answer and then
	 * drops it.
	 */
	private Dialog dialog;
	/**
	 * Maps visible menu rows to rows of commandTable, so a hidden entry does not leave a gap.
	 */
	private int[] menuOrder;
	private Vector log;
	/**
	 * Party slot of the member choosing on screen 2; on a skill child it is the slot of the acting
	 * member.
	 */
	public int actorIndex = 0;
	/**
	 * Row of Fighter.actionTable under the action cursor.
	 */
	public int actionIndex = 0;
	/**
	 * Enemy cursor while choosing the target of action 0.
	 */
	public int targetIndex = 0;
	/**
	 * Victory rows built by startVictory, each an Object[] of { int[] coords, Fighter, int[] stats
	 * snapshot }.
	 */
	private Vector combatants;
	/**
	 * When set, the victory draw blinks a continue mark.
	 */
	private boolean highlighted = false;
	/**
	 * Which screen this instance runs; fixed at construction.
	 */
	public int screen;


	/**
	 * Sets only the HUD reference; window, teams and roster stay unset, so start, update and draw
	 * need the int constructor.
	 */
	public BattleCommand()
	{
		ui = GameHud.getInstance();
	}

	/**
	 * Binds the command to a screen and to the active form, so every instance built this way works
	 * on the same sides and roster.
	 */
	public BattleCommand(int screen)
	{
		ui = GameHud.getInstance();

		this.screen = screen;

		// Singletons are fetched once and then shared by all later instances through the static
		// fields.
		if (gameState == null)
		{
			gameState = GameState.getInstance();
		}

		if (gameScreen == null)
		{
			gameScreen = GameScreen.getInstance();
		}

		// A pending village trade form takes the place of the battle form when one exists;
		// otherwise the game's battle form is used.
		if (window == null)
		{
			window = (gameState.village.pendingTrade != null) ? gameState.village.pendingTrade : gameState.battleForm;
		}

		// These are aliases, not copies, so removals and additions made on screens 3 and 4 change
		// the form's sides directly.
		this.teams = window.sides;
		this.roster = window.allUnits;

		counter = 0;
	}


	/**
	 * Builds a skill-list child (screen 6) for the fighter at party slot `slot`; the caller queues
	 * it on the form.
	 */
	private static BattleCommand newSubCommand(Fighter fighter, int slot)
	{
		BattleCommand sub = new BattleCommand( 6 );
		sub.actor = fighter;
		sub.actorIndex = slot;
		return sub;
	}

	/**
	 * Draws the victory screen. Mode 0 draws only the HUD, modes 1 onwards dim the whole screen,
	 * mode 1 animates the opening dialog, modes 2 to 6 add one row per combatant, and modes 4 and
	 * 5 stack the level-up panel of selectedEntry on top.
	 */
	private void drawBattle(RenderCanvas r)
	{
		GameHud.createButton( 4 );

		state = 13;
		subState = 0;

		if ( !window.isCurrent() )
			window.drawHud( r );

		// The translation is saved here so the finally block can restore it after the body moves
		// the origin to the dialog content.
		int tx = r.translateX();
		int ty = r.translateY();

		r.translate( 0, 0 );

		try{
			// Mode 0 is still waiting for the victory message, so the dim fill and dialog are held
			// back until mode 1.
			if( mode != 0 ){
				r.setBlend( 1, 128, 127 );
				r.setColor( 0, 0, 0 );
				r.fillRect( 0, 0, ui.getScaledWidth() , ui.getScaledHeight() );
				r.resetBlend();
			}

			subState = 1;
			if( mode == 1 ){
				subState = 2;
				Dialog.drawDialog(r, "\u7d4c\u9a13\u5024\u30b2\u30c3\u30c8!", 0, 190, 187, this.animFrame, 6, false);
			} else if( mode == 2 || mode == 3 || mode == 4 || mode == 5 || mode == 6 ){
				subState = 3;
				// drawDialog returns the content origin; rows are placed relative to it.
				int[] dp = Dialog.drawDialog(r, (mode==6)?("\u6226\u95d8\u7d42\u4e86"):("\u7d4c\u9a13\u5024\u30b2\u30c3\u30c8!"), 0, 190, 187, false );

				r.translate( dp[0] ,dp[1] );

				// Each row clips a 30x30 portrait box at the fixed position but fills it at
				// coords[2] pixels further right, so as coords[2] goes from -60 to 0 the box
				// slides into its clip: at -60 it is fully outside, at 0 it covers it.
				for( int i=0; i < this.combatants.size(); i++ ){
					Object[] o = (Object[])this.combatants.elementAt(i);
					int[] coords = (int[])o[0];
					Fighter f = (Fighter)o[1];
					r.setClip(coords[0]+10, coords[1]+20, 30, 30);
					r.setColor(f.isKnockedOut() ? RenderCanvas.rgb(85, 92, 188) : RenderCanvas.rgb(153, 172, 237));
					r.fillRect(coords[0]+coords[2]+10, coords[1]+20, 30, 30);
					// ct is the box centre (left edge + 15) and cb sits 2 px above its bottom;
					// tier 2 units are drawn 20 px lower.
					int ct = coords[0]+coords[2] + 15 + 10;
					int cb = coords[1]+20+30-2;
					// coords[5] and coords[6] are the animation set and frame, which updateVictory
					// advances each update.
					f.unit.drawWithFrame( r, ct, cb + ((f.unit.tier==2) ? 20 : 0), 0, coords[5], coords[6] );


					if( f.isKnockedOut() ){
						gameState.drawBadgeBar(r, 0, ct, cb - 8);
					}

					r.resetClip();


					Unit u = f.unit;
					// Mode 6 is the closing summary: the level number uses style 48 for members
					// that gained levels (coords[8] > 0) and 49 otherwise, plus a mark when the
					// unit can advance.
					if( mode == 6 ){
						gameState.iconBank.draw( r, coords[0] + 10 + 32, coords[1]+20+10, 15 );
						gameState.drawNumber( r, (coords[8] > 0) ? 48 : 49, u.level, coords[0] + 10 + 48, coords[1]+20+9);

						if( u.canAdvance() ){
							gameState.iconBank.draw( r, coords[0] + 10 + 48 + 16 + 2, coords[1]+20+9 - 2, 84 );
						}
					} else {
						// experience gauge fill in percent
						int totalExp = (Unit.expForLevel( u.level + 1 ) - Unit.expForLevel( u.level )) * 100;
						// pendingExp is kept in hundredths (startVictory sets exp * 100), so this
						// is progress into the level scaled to 105 percent; with a 200-point level
						// span totalExp is 20000, and 100 points into the level gives 10000 * 105
						// / 20000 = 52.
						int expPercent = ((u.pendingExp - Unit.expForLevel(u.level ) * 100) * 105) / totalExp;
						// The 105 factor makes the bar read 100 slightly before the level is full,
						// and these two lines clamp the result into 0..100.
						expPercent = 100 <= expPercent ? 100 : expPercent;
						expPercent = expPercent <= 0 ? 0 : expPercent;

						r.setClip(coords[0]+10+31, coords[1]+20+8, 50, 20);
						// The gain label and bar slide in from -50 to 0 driven by the same step
						// counter coords[4] as the portrait.
						int movex = Interpolator.interpolateInt(-50, 0, 8, coords[4], 80);
						// The gained amount is shown only for a positive gain, so knocked-out
						// members show just the bar.
						if( coords[7] > 0 ){
							gameState.iconBank.draw( r, coords[0]+10+31+movex, coords[1]+20+10+1, 49, 14);
							gameState.drawNumber( r, 49, coords[7], coords[0]+10+31+9+movex, coords[1]+20+10);
						}

						movex = Interpolator.interpolateInt(-50, 0, 8, coords[4], 80);
						GameState.drawBar( r, gameState.iconBank, 6, coords[0]+10+31+movex, coords[1]+20+20, expPercent );
						r.resetClip();
						// blinking level-up mark
						if( mode == 3 && (tick / 8) % 2 == 0 && coords[8] > 0 ){
							gameState.iconBank.draw( r, coords[0]+10+32, coords[1]+20, 16);
						}
					}
				}
				subState = 4;
				// The continue mark blinks on every other 8-tick span once counting is over, in
				// the counting and summary modes.
				if( (mode == 3 || mode == 6) && this.highlighted && (tick / 8) % 2 == 0 ){
					gameState.iconBank.draw( r, 178.0F, 178.0F, 19, 3);
				}
				// Translation is reset to the origin so the level-up panel uses its own
				// coordinates rather than the row dialog's.
				r.translate( 0 ,0 );

				if( mode == 4 ){
					subState = 5;
					// Mode 4 only animates the panel dialog open using animFrame; mode 5 draws its
					// full contents.
					Fighter f = (Fighter)((Object[])combatants.elementAt(selectedEntry))[1];
					Dialog.drawDialog(r, f.getDisplayName(), 0, 190, 109, this.animFrame, 6, false);
				} else if( mode == 5 ){
					subState = 6;
					Object[] o = (Object[])this.combatants.elementAt( selectedEntry );
					int[] coords = (int[])o[0];
					Fighter f = (Fighter)o[1];
					// s is the stats snapshot taken at startVictory, so each shown gain is the
					// current stat minus the value before the battle's experience.
					int[] s = (int[])o[2];
					dp = Dialog.drawDialog(r, f.getDisplayName(), 0, 190, 109, false);

					r.translate( dp[0] ,dp[1] );
					// a dark ground on the placeholder panel's body and the learned skill's line below it, so that the white and light-blue text reads
					r.setColor( 40, 56, 88 );
					r.fillRect( 1.0F, 0.0F, 184.0F, 105.0F );

					if( f.unit.isInGrowthRange() )
						gameState.iconBank.draw( r, -13.0F, 10.0F, 83 );
					// stat names shown and the matching indices into the stats array
					int[] growthSource = {0,1,2,3,4,6};
					// Row i shows statName(growthSource[i]) and the gain at stats index
					// growthStats[i]; for i = 1 that is statName(1) with fs[2] - s[2].
					int[] growthStats = {0,2,4,6,8,10};
					r.setColor( 255, 255, 255 );
					r.drawText( "LV " + f.unit.level + "\u306b\u306a\u3063\u305f", 95.0F, 19.0F, 2);

					subState = 7;
					int[] fs = f.unit.getStats();
					for( int i=0; i < growthSource.length; i++  ){
						// Two columns 84 px apart and three rows 17 px apart; i = 3 lands at x 84,
						// y 17.
						int x = (i % 2) * 84;
						int y = (i / 2) * 17;
						r.setColor( 170, 197, 255 );
						r.drawText( Unit.statName(growthSource[i] , false), x+23, y+36);
						// Only positive gains are drawn, so unchanged stats show a name with no
						// number.
						int gain = fs[growthStats[i]] - s[growthStats[i]];
						if( gain > 0 ){
							r.setClip( x + 63, y + 30,41.0F, 20.0F );
							// Each gain starts (i + 1) * 20 px lower and is interpolated toward 0
							// with animFrame, so later rows start further down and arrive later.
							int movex = Interpolator.interpolateInt( (i+1) * 20,0,20,animFrame,80  );
							r.setColor( 255, 255, 255 );
							r.drawText( "+" + gain, x + 63 + 2, y + 30 + 6 + movex );
							r.resetClip();
						}
					}

					subState = 8;
					// newly learned skill
					if( coords[9] < f.unit.getLinks().size() && f.unit.getLinks().size() > 0 ){
						r.setClip( 0.0F, 83.0F, 190.0F, 22.0F);
						// coords[9] holds the skill-link count from startVictory; a larger current
						// count means a skill was learned here, and the last link's skill id names
						// it.
						int[] skill = (int[]) f.unit.getLinks().lastElement();
						r.setColor( 255, 255, 255 );
						r.drawText( (gameState.skillData[skill[0]].name) + "\u3092\u899a\u3048\u305f", 95.0F, 87 + Interpolator.interpolateInt( growthSource.length * 20,0,20,animFrame,80  ), 2);
						r.resetClip();
					}
					subState = 9;

					// Blinks the continue mark only after updateVictory has set highlighted, which
					// happens once 20 panel frames have passed.
					if( this.highlighted && (tick / 8) % 2 == 0 ){
						gameState.iconBank.draw( r, 179.0F, 100.0F, 19,3 );
					}

				}
			}
		} finally {
			// Restoring here keeps the caller's translation intact even if drawing throws.
			r.translate( tx, ty );
		}
	}


	/**
	 * Draws a paged 2x3 grid of items (mode 0) or skills (mode 1).
	 */
	private void drawItemGrid( RenderCanvas r, int mode, int offsetY )
	{
		// offsetY shifts the whole grid; this method does not undo the move, so callers rely on
		// draw's finally block to restore the translation.
		r.translate( r.translateX() + 0, r.translateY() + offsetY );

		// page indicator
		if( 1 < pages.length ){
			r.setColor( 11 - 0, 62 - 0, 99 - 0 );
			r.drawRect( 80.0F, -14.0F, 86.0F, 14.0F );
			r.setColor( 126 - 0, 193 - 0, 241 - 0 );
			r.fillRect( 81.0F, -13.0F, 85.0F, 13.0F );

			// (blinkTick % 20) / 5 cycles through 0..3, pushing the left arrow left and the right
			// arrow right by that many pixels; blinkTick 13 gives 2.
			GameHud.drawButtonEx( r, 18, 89-((blinkTick%20)/5),-8, gameState.iconBank.sets[27], 0, 16, new HudLayout().margin(80, 40, 50, 5));
			GameHud.drawButtonEx( r, 18, ((blinkTick%20)/5) + 89 + 69 - 2, -8, gameState.iconBank.sets[27], 1, 18, new HudLayout().margin(40, 80, 50, 5));
			gameState.iconBank.draw( r, 120.0F, -11.0F, 49, 16 );

			// Shows the page as page + 1 over pages.length, so the first page reads 1.
			gameState.drawNumber( r, 49, page+1, 118, -11, 0, 4 );
			gameState.drawNumber( r, 49, this.pages.length, 143, -11, 0, 4 );
		}


		String c = null;
		// All six cells are drawn even on a short last page; each gets a touch button with id
		// 0x1e0000 | i, which setCursor turns into row i / 2 and column i % 2.
		for( int i=0; i < 6; i++ ){
			int dx = (i % 2) * 117;
			int dy = (i / 2) * 16;
			boolean selected = (this.column == i % 2 && this.row == i / 2);

			if( selected ){
				r.setColor( GameState.highlightPaint );
				r.fillRect( dx + 4, dy + 6 + 1, 109.0F, 15.0F );
				gameState.iconBank.draw( r, dx + 117, dy + 14 + 3, 5 );
			}

			// The touch button is laid down on empty cells too, so the cursor can rest on a cell
			// with no entry.
			GameHud.drawButtonEx( r, 25, dx+4, dy + 6 + 1, 109, 15, 0x1e0000 | i, new HudLayout().margin(7, 7, 7, 7));

			r.setColor( selected ? RenderCanvas.rgb(0, 0, 0) : RenderCanvas.rgb(255, 255, 255) );
			if( i < this.pages[ page ].size() ){

				String name = "";
				int cnt = 0;
				if( mode == 0 ){
					Skill s = (Skill) this.pages[ page ].elementAt(i);
					name = s.label;
					cnt = s.getCounter();
					// c keeps the description of the selected cell; unselected cells leave the
					// earlier value untouched.
					c = (selected ? s.description : c);

				} else if( mode == 1 ){
					SkillData sd = (SkillData) this.pages[ page ].elementAt(i);
					name = sd.name;
					cnt = sd.cost;
					// Skills build their caption through describe() instead of a stored
					// description.
					if( selected )
						c = sd.describe();
				}

				r.drawText( name, dx + 6, dy + 6 + 3 );

				r.setColor( selected ? RenderCanvas.rgb(0, 0, 0) : RenderCanvas.rgb(191, 195, 98) );
				// The number is the item count in mode 0 and the skill cost in mode 1.
				r.drawLongAt( cnt, (float) (dx + 97), (float) (dy + 6 + 4) );
			}
		}



		r.setColor( 11-0, 62-0, 99-0 );
		r.fillRect( 0.0F, 1 + 54, 240.0F, 1.0F );

		r.setColor( 71-0, 108-0, 135-0 );
		r.fillRect( 0.0F, 2 + 54, 240.0F, 1.0F );

		// The caption appears only when the cursor is on a filled cell, because c stays null
		// otherwise.
		if( c != null ){
			r.setColor( GameState.captionPaint );
			r.drawText( c, 120.0F, 60.0F, 2 );
		}
	}


	/**
	 * Draws the level and five-pip rank row for a fighter inside a strip of width w at x, y. With
	 * w = 240 the level label sits at 120 - 40 - 16 = 64, plus an offset of 12 when the unit icon
	 * is shown.
	 */
	private static void drawLevelInfo( RenderCanvas r, int x, int y, int w, Fighter f ){
		int offset = 0;

		// When the unit's battleF is 0, the row moves right by w / 20 and the unit icon is drawn
		// first.
		if( gameState.units[ f.unit.index ].battleF == 0 ){
			offset = w / 20;

			Unit u = gameState.units[ f.unit.index ];
			u.drawIcon( r, w/2 - w/6 * 3 + x + offset + 4, y + 5 );
		}

		r.setColor( GameState.labelPaint );
		r.drawText( "LV",  w/2 - w/6 + x + offset - 16, y + 5 );
		gameState.drawNumber( r, 48, f.unit.level, w/2 - w/6 + x + offset + 2, y + 3 + 3, 0, 1 );

		r.setColor( GameState.labelPaint );
		r.drawText( "\uff97\uff9d\uff78", w/2 + w/6 + x + offset - 24 - 2, y + 5 );
		// Pips are 10 px apart and lit for i <= rankBonus, so a rankBonus of 0 lights one pip and
		// 4 or more lights all five.
		for( int i=0; i < 5; i++ ){
			gameState.iconBank.draw( r, w/2 + w/6 + x + offset + 4 - 2 + i * 10, y + 10, 30, (i <= f.unit.rankBonus ? 1 : 0) );
		}
	}


	/**
	 * Draws the target list of one side.
	 */
	private void drawCommandList( RenderCanvas r, int fightersType, boolean isTargeted, int offsetY, String commandName )
	{
		// One 16 px row per fighter of side fightersType, knocked-out ones included, so row i
		// matches the side index i used by the touch ids.
		for( int i=0; i < this.window.sides[ fightersType ].size(); i++ ){
			Fighter fm = (Fighter) this.window.sides[ fightersType ].elementAt(i);
			boolean selected = (i == selectedTarget);

			// When isTargeted is set (whole-side effects), every standing fighter is highlighted
			// along with the cursor row.
			if( selected || ( isTargeted && !fm.isKnockedOut() ) )
			{
				r.setColor( GameState.highlightPaint );
				r.fillRect( 14 + 0, 6 + i * 16 + 0 + offsetY, 99.0F, 15.0F );
				gameState.iconBank.draw( r, 14 - 2, 6 + i * 16 + 7 + 0 + offsetY, 6 );
			}

			r.setColor( (selected || (isTargeted && !fm.isKnockedOut())) ? RenderCanvas.rgb(0, 0, 0) : RenderCanvas.rgb(255, 255, 255) );


			// whether this row accepts a touch as a target
			boolean targeted = false;
			// Touch targets are added only for item targeting (screen 1, mode 1) and skill
			// targeting (screen 6, mode 2); rows drawn for any other case take no touch.
			if( this.screen == 1 && mode == 1 ){
				if( selectedItem.getEffectKind() == 0 ){
					if( selectedItem.effectType == 7 || selectedItem.effectType == 8 ){
						targeted = true;
					} else {
						// For single party targets, effectType 2 accepts knocked-out members while
						// the other types accept only standing ones, matching the cursor rules in
						// updateSelect.
						if( GameState.isValidIndex( this.teams[0], i) ){
							Fighter test = (Fighter) this.teams[0].elementAt(i);
							targeted = selectedItem.effectType == 2 ? true : !test.isKnockedOut();
						}
					}
				} else if( selectedItem.getEffectKind() == 1 ){
					if( GameState.isValidIndex(this.teams[1], i) ){
						Fighter test = (Fighter) this.teams[1].elementAt(i);
						targeted = !test.isKnockedOut();
					}
				}
			} else if( this.screen == 6 && mode == 2 ){
				// The skill is read back from the grid cursor, which must still point at the
				// confirmed cell.
				SkillData sd = (SkillData) this.pages[this.page].elementAt( this.row * 2 + this.column );
				int sdKind = sd.getKind();
				if( sdKind == 1 ){
					if( sd.rangeType == 1 ){
						targeted = true;
					} else {
						targeted = true;
					}
				} else if( sdKind == 0 ){
					if( sd.rangeType == 1 ){
						targeted = true;
					} else {
						if( GameState.isValidIndex(this.teams[1], i) ){
							Fighter test = (Fighter) this.teams[1].elementAt(i);
							targeted = !test.isKnockedOut();
						}
					}
				}
			}
			if( targeted ){
				// Each valid row gets two touch areas with the same id: the list row and a 40x60
				// box placed 20 px left of and 60 px above the fighter's field position.
				GameHud.drawButtonWithOffset( r, 3, 14, 6 + i * 16 + 0 + offsetY, 99, 15, 0x1f0000 | i );
				GameHud.drawButtonWithOffset( r, 3, (int)(fm.posX - 20.0F), (int)(fm.posY - 60.0F), 40, 60, 0x1f0000 | i );
			}



			r.drawText( fm.getDisplayName(), 14 + 7, 6 + i * 16 + 2 + offsetY );

			r.drawText( fm.getStatusText( false ), 123.0F, 6 + i * 16 + 2 + offsetY, 4 );
		}


		r.setColor( 11 - 0, 62 - 0, 99 - 0 );
		r.fillRect( 0.0F, 1 + 54 + offsetY, 240.0F, 1.0F );

		r.setColor( 71 - 0, 108 - 0,135 - 0 );
		r.fillRect( 0.0F, 2 + 54 + offsetY, 240.0F, 1.0F );

		// The party side shows a caption around the command name; the enemy side shows the level
		// row of the fighter under selectedTarget.
		if( fightersType == 0 ){
			r.setColor( 255, 255, 255 );
			r.drawText( "<co="+128+","+128+","+128+">\uff62</co>" + commandName + "<co="+128+","+128+","+128+">\uff63\u3092\u4f7f\u3044\u307e\u3059</co>", 120.0F, 60 + offsetY, 2 );
		} else {
			drawLevelInfo( r, 0, offsetY + 54 + 1, 240, (Fighter) this.window.sides[ fightersType ].elementAt(selectedTarget) );
		}
	}

	/**
	 * Marks a unit as highlighted.
	 * @param cmd side (0: party, 1: enemies)
	 * @param target index within the side
	 */
	private void addCommand( int cmd, int target ){
		// Entries are appended without any duplicate check, so per-frame highlighting piles up
		// until clearSelection empties the vector.
		pendingEntries.addElement( new int[] { cmd, target } );
	}

	/**
	 * Item selection and targeting.
	 */
	private boolean updateSelect()
	{
		// Mode 0 browses the item grid, 1 picks a target, 2 shows the no-items message, and 3
		// shows the capture refusal before returning to the grid. The result field stays 0 for a
		// used item and is set to -1 on cancel.
		boolean advancing = true;
		state = 4;
		subState = 0;

		if( mode == 0 ){
			subState = 1;
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[3]);
			// Moving left from column 0 wraps to column 1 of the previous page; with 3 pages, page
			// 0 becomes (0 - 1 + 3) % 3 = 2.
			if( gameScreen.isPressed( 65536 ) ){
				column--;
				if( column < 0 ){
					column = 1;
					page = ( page - 1 + pages.length ) % pages.length;
				}
			}

			// Moving right from column 1 goes to column 0 of the next page, wrapping to the first
			// page.
			if( gameScreen.isPressed( 262144 ) ){
				column++;
				if( 1 < column ){
					column = 0;
					page = ( page + 1 + pages.length ) % pages.length;
				}
			}

			subState = 2;
			if( gameScreen.isPressed( 131072 ) ){
				// Rows wrap within 0..2 on the same page, even past the last filled cell.
				row = ( row - 1 + 3 ) % 3;
			}

			if( gameScreen.isPressed( 524288 ) ){
				row = ( row + 1 + 3 ) % 3;
			}

			subState = 3;

			if( gameScreen.isPressed( 1048576 ) ){
				// Confirming an empty cell is ignored because ptr must be below the page size.
				int ptr = row * 2 + column;

				subState = 4;
				if( ptr < pages[page].size() ){

					subState = 5;
					selectedTarget = 0;
					selectedItem = (Skill) pages[page].elementAt( ptr );

					subState = 6;

					// capture items need the right battle or the required item
					if( selectedItem.effectType == 6 && this.window.battleGroup.kind == 0
						&& VillageState.findBuildingByType(10) == null )
					{
						// The refusal replaces the message text, and mode 3 waits for it to be
						// dismissed before returning to the grid.
						window.clearText();
						window.addMessage("");
						window.addMessage("\u4eca\u306f\u6355\u7372\u3067\u304d\u306a\u3044");
						mode = 3;
					} else {
						subState = 7;
						// Effect kind 1 targets the enemy side; the cursor starts on the first
						// standing enemy from index 0.
						if( selectedItem.getEffectKind() == 1 ){
							Vector team1 = this.teams[1];

							subState = 8;

							// The cursor steps forward with wrap-around until it rests on a
							// standing enemy.
							while( ((Fighter) team1.elementAt(selectedTarget)).isKnockedOut() ){
								selectedTarget = (selectedTarget + 1 + team1.size()) % team1.size();
							}

						} else {
							subState = 9;
							if( selectedItem.effectType == 2 ){
								// start on the first knocked out member
								selectedTarget = 0;
								for( int j=0; j < this.teams[0].size(); j++ ){
									if( ((Fighter)this.teams[0].elementAt(j)).isKnockedOut() ){
										selectedTarget = j;
										break;
									}
								}
							}
						}
						mode = 1;
					}
				}
			} else if( GameState.isPlayable( 3 ) ){
				// Cancelling sets result to -1, which the top menu reads as no item used.
				result = -1;
				advancing = this.window.finishPending();
			}
		} else if( mode == 1 ){
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[3]);

			subState = 10;
			// Effect kind 0 works on the party; types 7 and 8 take everyone standing, the others a
			// single member.
			if( selectedItem.getEffectKind() == 0 ){
				// whole party
				if( selectedItem.effectType == 7 || selectedItem.effectType == 8 ){

					subState = 11;
					// Highlights are appended on every update call. Only clearSelection empties
					// pendingEntries and resets stances.
					for( int j=0; j < this.teams[0].size(); j++ ){
						Fighter f = (Fighter) this.teams[0].elementAt(j);
						if( f.isKnockedOut() )
							continue;

						f.stance = 2;
						addCommand( 0, j );
					}
					subState = 12;
					if( gameScreen.isPressed( 1048576 ) ){
						return this.window.finishPending();
					}
				} else {
					// Single-member party targeting; the cursor wraps over the whole party.
					int size = this.teams[0].size();
					subState = 13;
					if( selectedItem.effectType == 2 ){
						// For effectType 2 the cursor visits every member; for other types it
						// skips knocked-out ones, and the loop is capped at the party size so it
						// stops after one full circle.
						if( gameScreen.isPressed( 262144 ) || gameScreen.isPressed( 524288 ) ){
							selectedTarget = (selectedTarget + 1 + size) % size;
						}
						if( gameScreen.isPressed( 65536 ) || gameScreen.isPressed( 131072 ) ){
							selectedTarget = (selectedTarget - 1 + size) % size;
						}
					} else {
						if( gameScreen.isPressed( 262144 ) || gameScreen.isPressed( 524288 ) ){
							for( int j=0; j < this.teams[0].size(); j++ ){
								selectedTarget = (selectedTarget + 1 + size) % size;
								if( !((Fighter)this.teams[0].elementAt( selectedTarget )).isKnockedOut() )
									break;
							}
						}
						if( gameScreen.isPressed( 65536 ) || gameScreen.isPressed( 131072 ) ){
							for( int j=0; j < this.teams[0].size(); j++ ){
								selectedTarget = (selectedTarget - 1 + size) % size;
								if( !((Fighter)this.teams[0].elementAt( selectedTarget )).isKnockedOut() )
									break;
							}
						}
					}


					subState = 14;
					// The target gets stance 2 and the rest stance 1; clearSelection later sets
					// every stance back to 0.
					for( int j=0; j < this.teams[0].size(); j++ ){
						((Fighter) this.teams[0].elementAt(j)).stance = ( j == selectedTarget ) ? 2 : 1;
						if( j == selectedTarget )
							addCommand( 0, selectedTarget );
					}
					if( gameScreen.isPressed( 1048576 ) ){
						// Confirming returns to the parent with result still 0, which the top menu
						// treats as a chosen item.
						return this.window.finishPending();
					}
				}
			} else if( selectedItem.getEffectKind() == 1  ){
				subState = 15;
				Vector team1 = this.teams[1];
				// On the enemy side the 262144 and 524288 presses step the index down and the
				// 65536 and 131072 presses step it up, skipping knocked-out enemies.
				if( gameScreen.isPressed( 262144 ) || gameScreen.isPressed( 524288 ) ){
					subState = 16;
					do{
						selectedTarget = (selectedTarget - 1 + team1.size()) % team1.size();
					} while( ((Fighter) team1.elementAt(selectedTarget)).isKnockedOut() );
				}
				if( gameScreen.isPressed( 65536 ) || gameScreen.isPressed( 131072 ) ){
					subState = 17;
					do{
						selectedTarget = (selectedTarget + 1 + team1.size()) % team1.size();
					} while( ((Fighter) team1.elementAt(selectedTarget)).isKnockedOut() );
				}

				subState = 18;
				// The enemy under the cursor is highlighted on every update while targeting.
				addCommand( 1, selectedTarget );
				if( gameScreen.isPressed( 1048576 ) ){
					return this.window.finishPending();
				}
			} else {
				// Any other effect kind cancels right away with result -1.
				this.result = -1;
				return this.window.finishPending();
			}

			// The isPlayable(3) check runs after target handling, so it backs out to the grid in
			// any update that has not already returned.
			if( GameState.isPlayable( 3 ) )
				mode = 0;
		} else if( mode == 2 ){
			subState = 19;
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[0]);

			// With no items, the message must be dismissed before the command closes with result
			// -1.
			if( this.window.canAdvance() ){
				result = -1;
				advancing = this.window.finishPending();
			}
		} else if( mode == 3 ){
			subState = 20;
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[0]);

			// After the capture refusal is dismissed the item grid comes back.
			if( this.window.canAdvance() ){
				mode = 0;
			}
		}

		return advancing;
	}

	/**
	 * Prepares the per-member action selection.
	 */
	private void resetTurn()
	{
		// Clears every party member's charging flag so each must choose again, then starts at the
		// first member in mode 1.
		state = 6;

		subState = 0;
		// charging marks members whose turn choice is done or skipped; updateAction reads it to
		// decide whom to skip.
		for( int i=0; i < this.window.sides[0].size(); i++ ){
			((Fighter)this.window.sides[0].elementAt(i)).charging = false;
		}

		subState = 1;
		actorIndex = 0;
		actionIndex = 0;
		targetIndex = 0;
		mode = 1;
	}

	/**
	 * Chooses an action for each party member in turn.
	 */
	private boolean updateAction()
	{
		// Mode 1 finds the next member to act, 2 shows why a member cannot act, 3 is the action
		// menu, 4 picks an enemy for action 0, 5 waits for the skill child, 6 handles action 2,
		// and 7 waits on a message before returning to the menu. Result 1 tells the top menu that
		// every member has chosen.
		boolean advancing = true;
		state = 7;

		subState = 0;
		if( mode == 1 ){
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[0]);
			subState = 1;
			if( actorIndex < this.teams[0].size() ){

				subState = 2;
				Fighter f = (Fighter) this.teams[0].elementAt(actorIndex);
				// A knocked-out member is simply skipped; a standing member that cannot act gets
				// its block reason shown in mode 2. Either way it is marked charging.
				if( f.charging || !f.canActNowFlag() ){

					subState = 3;
					f.charging = true;
					if( f.isKnockedOut() ){
						actorIndex++;
					} else if( !f.canActNowFlag() ){
						mode = 2;
						window.addMessage( "" );
						window.addMessage( f.getBlockReason() );
					}
				} else {
					mode = 3;
					actionIndex = f.actionType;
				}
			} else {
				// Every member has been handled, so result 1 tells the top menu to move the form
				// to phase 3.
				result = 1;
				advancing = this.window.finishPending();
			}
		} else if( mode == 2 ){
			subState = 4;
			// Once the block-reason message can advance, it is cleared and the next member is
			// taken.
			if( this.window.canAdvance() ){
				window.clearText();
				actorIndex++;
				mode = 1;
			}
		} else if( mode == 3 ){
			subState = 5;
			Fighter f = (Fighter) this.teams[0].elementAt(actorIndex);

			subState = 6;
			// The acting member is highlighted and given stance 2 while the others get 1.
			addCommand( 0, actorIndex );

			for( int j=0; j < this.teams[0].size(); j++ ){
				((Fighter) this.teams[0].elementAt(j)).stance = ( j == actorIndex ) ? 2 : 1;
			}

			if( f.isRageReady() ){
				this.window.showMessage(GameState.emptyStrings[30], GameState.emptyStrings[3]);
			} else {
				this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[3]);
			}

			subState = 7;

			int size = Fighter.actionTable.length;

			subState = 8;

			// While script 178 has not run, a rage-ready member unlocks it with the unit name and
			// the menu takes no input.
			if( f.isRageReady() && !gameState.scripts[178].hasRun() ){
				gameState.scripts[178].unlock(f.unit.name);
			} else {
				subState = 9;
				if( gameScreen.isPressed( 131072 ) ){
					actionIndex = ( actionIndex - 1 + size ) % size;
				}

				if( gameScreen.isPressed( 524288 ) ){
					actionIndex = ( actionIndex + 1 + size ) % size;
				}
				// isPlayable(30) goes to mode 7; a rage-ready member also starts BGM 28 there.
				if( GameState.isPlayable( 30 ) ){
					mode = 7;
					subState = 11;
					if( f.isRageReady() ){
						gameState.playBgm(28);
						f.isRageFull();
					}
				} else if( gameScreen.isPressed( 1048576 ) ){
					// Confirming picks the next mode from the action: 0 goes to enemy targeting, 1
					// queues a skill child and waits in mode 5, 2 goes to mode 6.
					if( actionIndex == 0 )
						mode = 4;
					if( actionIndex == 1 ){
						subState = 10;
						subCommand = newSubCommand( f, actorIndex );
						this.window.queueDialog( subCommand );
						mode = 5;
					}
					if( actionIndex == 2 ){
						mode = 6;
					}
					// a different action resets the remembered targets
					if( actionIndex != f.actionType ){
						f.actionType = actionIndex;
						f.targetIndex = f.targetSlot = 0;
					}
					// The enemy cursor starts on the target remembered in the fighter, which is 0
					// when the action has just changed.
					targetIndex = f.targetIndex;


					// move the cursor off a knocked out enemy
					if( actionIndex == 0 ){
						subState = 12;
						// A remembered index beyond the enemy list counts like a knocked-out
						// target; the first standing enemy is used instead, and if none stands
						// targetIndex keeps its value.
						Fighter t = f.targetIndex < this.teams[1].size() ? (Fighter) this.teams[1].elementAt( f.targetIndex ) : null;

						subState = 13;
						if( t == null || (t != null && t.isKnockedOut()) ){
							for( int j=0; j < this.teams[1].size(); j++ ){
								t = (Fighter) this.teams[1].elementAt(j);
								if( !t.isKnockedOut() ){
									targetIndex = j;
									break;
								}
							}
						}
					}
				} else if( actionIndex == 1 && gameScreen.isPressed( 262144 ) ){
					// A 262144 press on action 1 opens the skill list directly, without a confirm.
					subState = 14;
					if( actionIndex != f.actionType ){
						f.actionType = actionIndex;
						f.targetIndex = f.targetSlot = 0;
					}
					subCommand = newSubCommand( f, actorIndex );
					mode = 5;
					advancing = this.window.queueDialog( subCommand );
				} else if( GameState.isPlayable( 3 ) ){
					subState = 15;

					// back to the previous member that can act
					do{
						// Stepping back past the first member leaves the action screen through
						// finishPending with result still 0, which the top menu ignores, so the
						// menu is shown again.
						actorIndex--;
						if( actorIndex < 0 ){
							return this.window.finishPending();
						}
					} while( !( (Fighter) this.teams[0].elementAt(actorIndex) ).canActNowFlag() );

					((Fighter) this.teams[0].elementAt(actorIndex)).charging = false;

					// The earlier member's charging flag is cleared just before this, so mode 1
					// stops on that member again.
					mode = 1;
				}
			}
		} else if( mode == 4 ){
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[3]);

			// Mode 4 serves only action 0; any other action goes back to the menu.
			if( actionIndex != 0 ){
				mode = 3;
			} else {
				Vector team1 = this.teams[1];

				subState = 16;
				// When canActNow holds, every standing enemy is highlighted; otherwise only the
				// one under the cursor.
				if( ((Fighter) this.teams[0].elementAt(actorIndex)).canActNow() ){
					subState = 17;
					for( int j=0; j < team1.size(); j++ ){
						Fighter t = (Fighter) team1.elementAt( j );
						if( t.isKnockedOut() )
							continue;
						addCommand( 1, j );
					}
				} else {
					addCommand( 1, targetIndex );
				}
				// 65536 and 131072 step the cursor back and 262144 and 524288 step it forward,
				// skipping knocked-out enemies.
				if( gameScreen.isPressed( 65536 ) || gameScreen.isPressed( 131072 ) ){
					subState = 18;
					do{
						targetIndex = (targetIndex - 1 + team1.size()) % team1.size();
					} while( ((Fighter) team1.elementAt(targetIndex)).isKnockedOut() );
				} else if( gameScreen.isPressed( 262144 ) || gameScreen.isPressed( 524288 ) ){
					subState = 19;
					do{
						targetIndex = (targetIndex + 1 + team1.size()) % team1.size();
					} while( ((Fighter) team1.elementAt(targetIndex)).isKnockedOut() );

				} else if( gameScreen.isPressed( 1048576 ) ){
					subState = 20;
					Fighter f = (Fighter) this.teams[0].elementAt(actorIndex);
					// The chosen target is stored in the fighter so the next turn starts on it,
					// and charging marks the member as done.
					f.targetIndex = targetIndex;
					f.charging = true;

					actorIndex++;
					if( actorIndex < this.teams[0].size() ){
						mode = 1;
					} else {
						result = 1;
						advancing = this.window.finishPending();
					}
				} else if( GameState.isPlayable( 3 ) ){
					// Backing out returns to the action menu without recording a target.
					mode = 3;
				}
			}
		} else if( mode == 5 ){
			subState = 20;
			if( this.subCommand != null ){
				// Reads the child's result once: 0 means a skill was confirmed in updateSkillList
				// mode 3; any other value, such as the 1 that startSkillList presets, returns to
				// the action menu.
				int r = this.subCommand.result;
				subCommand = null;
				// 0: a skill was chosen
				if( r == 0 ){
					subState = 21;

					((Fighter) this.teams[0].elementAt(actorIndex)).charging = true;
					actorIndex++;
					if( actorIndex < this.teams[0].size() ){
						mode = 1;
					} else {
						result = 1;
						advancing = this.window.finishPending();
					}
				} else {
					mode = 3;
				}
			}
		} else if( mode == 6 ){
			// Action 2 needs no target, so the member is marked done and the next one is taken.
			subState = 22;
			((Fighter) this.teams[0].elementAt(actorIndex)).charging = true;
			actorIndex++;
			mode = 1;
		} else if( mode == 7 ){
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[3]);

			subState = 23;
			// Either dismissing the message or the isPlayable(3) check returns to the menu with
			// the cursor on action 0.
			if( this.window.canAdvance() || GameState.isPlayable( 3 ) ){
				actionIndex = 0;
				window.clearText();
				mode = 3;
			}
		}

		return advancing;
	}


	/**
	 * Runs the chosen item.
	 */
	private boolean executeActions()
	{
		// Mode 0 starts animations or statuses for selectedItem, mode 1 applies each effect as its
		// animation finishes, and mode 2 waits for messages, removes fighters the item retired and
		// spends one item. selectedItem must be set before the first update.
		boolean advancing = true;
		state = 9;

		subState = 0;
		if( mode == 0 ){
			gameScreen.setTitle(GameState.emptyStrings[0], GameState.emptyStrings[0]);
			mode = 1;
			window.clearText();

			int kind = this.selectedItem.getEffectKind();
			// A fresh vector for each run, so animations from an earlier item are dropped.
			actions = new Vector();

			subState = 1;
			if( kind == 0 ){
				subState = 2;

				// Types 7 and 8 give each standing party member its own animation.
				if( this.selectedItem.effectType == 7 || this.selectedItem.effectType == 8 ){
					subState = 3;
					for( int j=0; j < this.teams[0].size(); j++ ){
						Fighter f = (Fighter) teams[0].elementAt(j);
						if( f.isKnockedOut() )
							continue;

						Animation e = selectedItem.getLinkedSkill();
						e.buildCommands();
						// Animations are staggered by 10 frames per slot, so slot 2 waits 20
						// frames.
						e.addWait( j * 10 );
						e.setPlacement(0,j,f.posX, f.posY, f.posZ - 1.0F);
						actions.addElement( e  );
					}
				} else {
					subState = 4;
					Fighter f = (Fighter) this.teams[0].elementAt(selectedTarget);
					Animation e = selectedItem.getLinkedSkill();
					e.buildCommands();
					e.setPlacement(0,selectedTarget, f.posX, f.posY, f.posZ - 1.0F);
					actions.addElement( e );
				}
			} else if( kind == 1 ){
				subState = 5;
				// Among kind 1 items only effectType 6 acts here; other kind 1 items start no
				// animation, so mode 1 finds nothing to wait for.
				if( this.selectedItem.effectType == 6 ){
					subState = 6;
					Fighter f = (Fighter) this.teams[1].elementAt( selectedTarget );
					// random party member that is still standing
					int r = -1;
					// Draws random slots until one holds a standing party member; that member is
					// queued along with the item index.
					while( r == -1 ){
						r = GameState.randomOrZero( this.teams[0].size() );
						if( ((Fighter)this.teams[0].elementAt(r)).isKnockedOut() )
							r = -1;
					}
					subState = 7;
					// Queues a status on the targeted enemy; the resulting removals are collected
					// in the form's retiredUnits, which mode 2 processes.
					f.queueStatus( this.selectedItem.index, r );
					this.window.addMessage( this.selectedItem.label + "\u3092\u6295\u3052\u305f" );
				}
			} else {
				advancing = this.window.finishPending();
			}
		} else if( mode == 1 ){
			subState = 8;
			// finished stays true only when no standing fighter on either side has queued actions.
			boolean finished = true;
			for( int tm=0; tm < this.teams.length; tm++ ){
				for( int j=0; j < teams[tm].size(); j++ ){
					Fighter f = (Fighter) this.teams[tm].elementAt(j);
					if( !f.isKnockedOut() ){
						if( f.actionQueue.size() > 0 )
							finished = false;
					}
				}
			}

			subState = 9;
			if( actions.size() > 0 || !finished ){
				subState = 10;
				// newest animation first; take the first one that finished
				int t = -1;
				// e.frame and e.layer are used as side and index into teams for the fighter an
				// animation belongs to.
				int l = -1;
				for( int j=0; j < actions.size(); j++ ){
					Animation e = (Animation) actions.elementAt( actions.size() - 1 - j );
					boolean b = e.advance();

					subState = 11;
					// Looping animations with a valid side and index restart that unit's cooldown
					// on every update.
					if( e.looping && e.frame != -1 && e.layer != -1 ){
						((Fighter) this.teams[e.frame].elementAt(e.layer)).unit.startCooldown(true);
					}

					if( b  ){
						t = e.frame;
						l = e.layer;
						actions.removeElementAt( actions.size() - 1 - j );
						break;
					}
				}

				subState = 12;
				// No animation finished on this update, so effects wait for a later one.
				if (t == -1 && l == -1) {
					return advancing;
				}
				// The item's step is the amount passed to the damage or heal queue.
				int step = this.selectedItem.getStep();
				subState = 13;
				Fighter f = (Fighter) this.teams[t].elementAt(l);
				// effectType 2 queues damage by step, 0 and 7 queue an HP heal, 1 and 8 an MP
				// heal, and 3, 4 and 5 a recovery.
				if( this.selectedItem.effectType == 0 ||
					this.selectedItem.effectType == 2 ||
					this.selectedItem.effectType == 7 )
				{
					subState = 14;
					if( this.selectedItem.effectType == 2 ){
						f.queueDamage( step );
					} else {
						f.queueHpHeal( step );
					}
				} else if( this.selectedItem.effectType == 1 ||
						   this.selectedItem.effectType == 8 )
				{
					subState = 15;
					f.queueMpHeal( step );
				} else if( this.selectedItem.effectType == 3 ||
						   this.selectedItem.effectType == 4 ||
						   this.selectedItem.effectType == 5 )
				{
					subState = 16;
					// Effect types 3, 4 and 5 map to recovery ids 0, 3 and 2.
					int id = -1;
					if( this.selectedItem.effectType == 3 )
						id = 0;
					if( this.selectedItem.effectType == 4 )
						id = 3;
					if( this.selectedItem.effectType == 5 )
						id = 2;
					f.queueRecover( id );
				}
			} else {
				// Only once no animation is left and every queue is empty does the command move on
				// to cleanup.
				mode = 2;
			}
		} else if( mode == 2 ){

			if( this.window.canAdvance() ){
				subState = 17;

				// the enemies the item made leave go from the field and the turn order
				for( int j=0; j < this.window.retiredUnits.size(); j++ ){
					Fighter t = (Fighter) this.window.retiredUnits.elementAt(j);
					// Retired enemies leave both the active enemy side and the form's target list.
					teams[1].removeElement( t );
					this.window.targetUnits.removeElement( t );
				}

				// One item is spent only after all effects have played.
				this.selectedItem.addAmount( -1 );

				advancing = this.window.finishPending();
			}
		}
		return advancing;
	}

	/**
	 * Swaps changed party members out and in.
	 */
	private boolean updateRoundEnd()
	{
		state = 10;
		subState = 0;
		// Mode 0 announces and queues the departure of changed members, mode 1 removes them and
		// then brings the new lineup in, and mode 2 waits for arrivals and records the new state.
		// A member counts as changed when savedAction differs from its unit's current action.
		if( mode == 0 ){
			window.clearText();

			subState = 1;
			String[] taunts = { "\u3055\u304c\u308c!", "\u4ea4\u4ee3\u3060!", "\u3088\u304f\u3084\u3063\u305f!" };

			subState = 2;
			for( int j=0; j < this.teams[0].size(); j++ ){
				Fighter f = (Fighter) this.teams[0].elementAt(j);
				// Members whose action is unchanged stay on the field without any message or
				// movement.
				if( f.savedAction == f.unit.getAction() )
					continue;
				if( !f.isKnockedOut() )
					this.window.addMessage( taunts[ GameState.randomOrZero(taunts.length) ] + f.getDisplayName() );
				// Departures are staggered by 5 frames per slot.
				f.queueDelay( j * 5 );
				f.queueWait( 3 );
			}
			mode = 1;
		} else if( mode == 1 ){
			subState = 3;
			int won = 0;
			// The list is walked from the end so removeElementAt(j) cannot shift entries not yet
			// visited.
			for( int j=this.teams[0].size()-1; 0 <= j; j-- ){
				Fighter f = (Fighter) this.teams[0].elementAt(j);
				if( f.savedAction == f.unit.getAction() )
					continue;
				won++;

				// A changed member leaves once its queue is empty or it is knocked out; won counts
				// changed members still present, so it reaches 0 only after all have left.
				if( f.actionQueue.size() == 0 || f.isKnockedOut() ){
					this.teams[0].removeElementAt( j );
				} else {
					// Fighters whose first hit box has -99 at index 1 drift 10 px left and 5 px
					// down on each update while leaving.
					if( f.getHitBoxes()[0][1] == -99 ){
						f.posX -= 10;
						f.posY += 5;
					}
				}
			}

			subState = 4;
			if( won == 0 ){
				window.clearText();

				subState = 5;
				// First adds fresh roster members whose action changed, then every other fresh
				// member not already present, and finally orders the party by priority.
				for( int j=0; j < this.roster.size(); j++ ){
					Fighter f = (Fighter) this.roster.elementAt( j );
					if( !f.unit.isFresh() || f.savedAction == f.unit.getAction() )
						continue;
					f.benchState = 0;
					this.teams[0].addElement( f );
				}

				subState = 6;
				for( int j=0; j < this.roster.size(); j++ ){
					Fighter f = (Fighter) this.roster.elementAt( j );
					if( !f.unit.isFresh() || this.teams[0].indexOf(f) != -1 )
						continue;
					f.benchState = 0;
					this.teams[0].addElement( f );
				}
				Unit.sortByPriority( this.teams[0] );

				subState = 7;
				// Slots are 58 px apart and centred for three; with 2 members off is 29, giving x
				// = 47 and 105, and with 3 members off is 0, giving 18, 76 and 134.
				int off = (3 - this.teams[0].size()) * 58/2;
				for( int j=0; j < this.teams[0].size(); j++ ){
					Fighter f = (Fighter) this.teams[0].elementAt(j);
					// Members that stayed slide to their new slot instead of being placed.
					if( f.savedAction == f.unit.getAction() ){
						f.queueSlide( j * 58 + 26 + off - 8 );
						continue;
					}
					// Standing arrivals start 100 px left and 50 px below their slot; knocked-out
					// ones are placed right on it.
					f.posX = ( f.isKnockedOut() ? 0 : -100 ) + (j * 58 + 26 + off - 8);
					f.posY = (f.isKnockedOut() ? 0 : 50) + 157;
					f.posZ = 0;
					f.queueDelay( j * 5 );
					f.queueWait( 9 );
					String[] taunts2 = { "\u884c\u3051!", "\u983c\u3080\u305e!", "\u304c\u3093\u3070\u308c!" };
					if( !f.isKnockedOut() ){
						this.window.addMessage( taunts2[ GameState.randomOrZero(taunts2.length) ] + f.getDisplayName() );
					}
				}
				mode = 2;
			}
		} else if( mode == 2 ){
			subState = 8;
			// selected stays true while any party member still has queued actions.
			boolean selected = false;
			for( int j=0; j < this.teams[0].size(); j++ ){
				Fighter f = (Fighter) this.teams[0].elementAt(j);
				if( f.actionQueue.size() > 0 )
					selected = true;
				if( f.savedAction == f.unit.getAction() )
					continue;
				// This mirrors the departure drift, moving marked arrivals back 10 px right and 5
				// px up.
				if( f.getHitBoxes()[0][1] == -99 ){
					f.posX += 10;
					f.posY -= 5;
				}
			}

			subState = 9;
			// Once every queue is empty, arrivals snap to their final slots.
			if( !selected ){
				int off = (3 - this.teams[0].size()) * 58/2;
				for( int j=0; j < this.teams[0].size(); j++ ){
					Fighter f = (Fighter) this.teams[0].elementAt(j);
					if( f.savedAction == f.unit.getAction() )
						continue;
					f.posX = j * 58 + 26 + off - 8;
					f.posY = 157;
					f.posZ = 0;
				}
				// Recording each roster member's current action as saved means the next round end
				// sees no change.
				for( int j=0; j < this.roster.size(); j++ ){
					Fighter f = (Fighter) this.roster.elementAt( j );
					f.savedAction = f.unit.getAction();
				}
				return this.window.finishPending();
			}
		}
		return true;
	}

	/**
	 * Sets up the victory and experience screen.
	 */
	private void startVictory()
	{
		// Sets up the victory screen: sorts the roster, primes experience in hundredths, and
		// builds one combatants row per fighter with its gain, layout and stats snapshot.
		state = 11;
		subState = 0;
		this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[0]);

		gameState.playSound( -1 );
		gameState.playBgm( 20 );


		animFrame = 0;
		Vector sl = this.roster;

		// Exchange sort by unit action, ascending; it sorts roster in place, which is the form's
		// own list.
		for( int j=0; j < sl.size() - 1; j++ ){
			for( int k=sl.size() - 1; k > j; k-- ){
				Fighter a = (Fighter) sl.elementAt(j);
				Fighter b = (Fighter) sl.elementAt(k);

				if( a.unit.getAction() > b.unit.getAction() ){
					sl.setElementAt( b, j );
					sl.setElementAt( a, k );
				}
			}
		}

		subState = 1;
		for( int j=0; j < sl.size(); j++ ){
			Fighter f = (Fighter) sl.elementAt(j);
			// pendingExp is kept in hundredths so the counting animation can add fractions of a
			// point.
			f.unit.pendingExp = f.unit.exp * 100;
		}

		subState = 2;
		int turns = this.window.stepCount;
		// A battle counted as 0 or fewer steps still counts as 1.
		turns = turns <= 0 ? 1 : turns;
		this.combatants = new Vector();
		for( int j=0; j < sl.size(); j++ ){
			// Five rows 32 px apart per column, columns 86 px apart; j = 6 sits at x 86, y 32.
			int nx = (j / 5) * 86;
			int ny = (j % 5) * 32;
			// Each row waits j * 2 updates before its slide starts.
			int h = j * 2;
			Fighter f = (Fighter) sl.elementAt(j);
			int exp = f.unit.bonusFor(7);
			// bonusFor(7) is a percentage of the experience pool. Example: 150 with 4 gives 6.
			// With no bonus, each turn is worth one point. turns is at least 1.
			exp = (exp > 0) ? (exp * turns / 100) : turns;
			// Knocked-out members gain 0; benchState 1 members get a quarter, at least 1, so 6
			// gives 1 and 10 gives 2.
			exp = f.isKnockedOut() ? 0 : ( (f.benchState == 1) ? (((exp/4) <= 0) ? 1 : exp/4) : exp );

			// A copy of the stats, so later level-ups do not change the snapshot the panel
			// compares against.
			int[] stats = new int[ f.unit.getStats().length ];
			for( int k=0; k < stats.length; k++ )
				stats[k] = f.unit.getStats()[k];

			// { x, y, slide offset, delay, slide step, animation, frame, exp, levels gained, skill count }
			this.combatants.addElement( new Object[] { new int[] { nx,ny,-60,h,0,2,0,exp,0, f.unit.getLinks().size() } , f, stats } );
		}
		window.clearText();
		window.addMessage("");
		window.addMessage("\u52dd\u5229\u3057\u307e\u3057\u305f!!");
		// Marks the form's outcome as a win.
		window.result = 1;
	}

	private boolean updateVictory()
	{
		// Mode 0 waits for the victory message, 1 opens the dialog over 7 frames, 2 slides rows
		// in, 3 counts experience, 4 opens a level-up panel, 5 shows it, and 6 shows the summary
		// and waits to close.
		boolean running = false;
		state = 12;
		subState = 0;
		// Wrapping at Integer.MAX_VALUE keeps the counter from turning negative.
		tick = (tick + 1) % Integer.MAX_VALUE;
		for( int j=0; j < combatants.size(); j++ ){
			Object[] f = (Object[]) combatants.elementAt(j);
			int[] coords = (int[]) f[0];
			Fighter fi = (Fighter) f[1];

			// Only standing, non-benched members play their animation, cycling through the frames
			// of set coords[5].
			if( !fi.isKnockedOut() && fi.benchState != 1  )
				coords[6] = (coords[6] + 1) % gameState.frameBank.sets[coords[5]].frameCount();
		}
		subState = 1;
		// A press counts as fast-forward only after the message step.
		boolean fastForward = (mode != 0 && gameScreen.isPressed( 1048576 ));
		if( mode == 0 ){
			subState = 2;
			if( this.window.canAdvance() || this.window.isCurrent() ){
				mode = 1;
				gameState.playSound(6);
			}
		} else if( mode == 1 ){
			subState = 3;
			animFrame++;

			// The dialog opening ends once animFrame passes 6, which is 7 updates, or at once on a
			// press.
			if( 6 < animFrame || fastForward ){
				animFrame = 0;
				mode = 2;
			}
		} else if( mode == 2 ){
			// slide the portraits in
			subState = 4;
			// Fast-forward puts every row at its final offset and step.
			if( fastForward ){
				for( int j=0; j < combatants.size(); j++ ){
					Object[] f = (Object[]) combatants.elementAt(j);
					int[] coords = (int[]) f[0];
					coords[2] = 0;
					coords[4] = 8;
				}
			} else {
				for( int j=0; j < combatants.size(); j++ ){
					Object[] f = (Object[]) combatants.elementAt(j);
					int[] coords = (int[]) f[0];
					// Each row first counts down its delay coords[3], then interpolates its offset
					// from -60 toward 0 as coords[4] grows.
					coords[3] -= 1;
					if( coords[3] < 0 ){
						coords[2] = Interpolator.interpolateInt( -60,0,8,coords[4],80 );
						coords[4]++;
					}
				}
			}

			subState = 5;
			// Counting starts only when every row's offset has reached 0.
			boolean all = true;
			for( int j=0; j < combatants.size(); j++ ){
				Object[] f = (Object[]) combatants.elementAt(j);
				int[] coords = (int[]) f[0];
				if( coords[2] != 0 )
					all = false;
			}
			if( all )
				mode = 3;
		} else if( mode == 3 ){
			// count the experience up over 20 frames
			subState = 6;
			if( animFrame <= 20 ){
				// Fast-forward runs all remaining steps in one update: at animFrame 5 that is 15
				// steps.
				int as = fastForward ? (20 - this.animFrame) : 1;

				subState = 7;
				for( int a=0; a < as; a++ ){
					for( int j=0; j < combatants.size(); j++ ){
						// The step at animFrame 0 applies nothing; steps 1 to 20 each add the
						// interpolation difference between two frames, so together they add the
						// interpolated total of coords[7] * 100.
						if (animFrame > 0) {
							Object[] f = (Object[]) combatants.elementAt(j);
							int[] coords = (int[]) f[0];
							Fighter fi = (Fighter) f[1];
							int frame = animFrame - 1;
							// i and q are the interpolated totals at consecutive frames; their
							// difference is this step's share in hundredths.
							int i = Interpolator.interpolateInt(0, coords[7] * 100, 20, frame, 0);
							int q = Interpolator.interpolateInt(0, coords[7] * 100, 20, frame + 1, 0);

							q -= i;
							if (q >= 0) {
								fi.unit.pendingExp += q;
								int bef = coords[8];
								// Only whole points go to gainExp (q / 100), so a share of 150
								// adds 1 point while pendingExp keeps the full 150; the returned
								// level count accumulates in coords[8].
								coords[8] += fi.unit.gainExp( q / 100 );
								// The first level gained switches the row to animation set 32 from
								// frame 0.
								if (bef != coords[8] && coords[5] != 32) {
									coords[5] = 32;
									coords[6] = 0;
								}
							}
						}
					}
					animFrame++;
				}
			} else {
				subState = 8;
				// After counting, a press jumps to the first member that gained a level, or to the
				// summary if none did.
				highlighted = true;
				if( fastForward ){
					highlighted = false;
					selectedEntry = -1;
					for( int j=0; j < combatants.size(); j++ ){
						Object[] f = (Object[]) combatants.elementAt(j);
						int[] coords = (int[]) f[0];
						if( coords[8] > 0 ){
							selectedEntry = j;
							break;
						}
					}
					if( selectedEntry != -1 ){
						animFrame = 0;
						mode = 4;
					} else {
						mode = 6;
					}
				}
			}
		} else if( mode == 4 ){
			subState = 9;
			animFrame++;

			// The panel opening ends after 6 frames or at once on a press, and BGM 16 starts.
			if( 6 < animFrame || fastForward ){
				gameState.playBgm(16);
				animFrame = 0;
				mode = 5;
			}
		} else if( mode == 5 ){
			subState = 10;
			animFrame = (animFrame+1) % Integer.MAX_VALUE;
			// The continue mark appears after 20 frames; a press before that jumps animFrame to 20
			// (below), and a later press moves on.
			highlighted = 20< animFrame;

			if( 20 < animFrame && fastForward ){
				Fighter f = (Fighter)((Object[])combatants.elementAt(selectedEntry))[1];
				// Units in growth range unlock script 195 with their name before the next panel.
				if( f.unit.isInGrowthRange() ){
					gameState.scripts[195].unlock( f.unit.name );
				}
				// next member that gained a level
				selectedEntry++;
				boolean found = false;
				while( selectedEntry < combatants.size() ){
					Object[] o = (Object[]) combatants.elementAt(selectedEntry);
					int[] coords = (int[]) o[0];
					if( coords[8] > 0 ){
						found = true;
						break;
					}
					selectedEntry++;
				}
				if( found ){
					animFrame = 0;
					return true;
				}
				animFrame = 0;
				mode = 6;
				return true;
			}
			if( fastForward ){
				animFrame = 20;
			}
		} else if( mode == 6 ){
			subState = 10;
			highlighted = true;
			if( fastForward ){
				// Closing waits while the form is current; running then stays false.
				if( !this.window.isCurrent() ){
					running = this.window.finishPending();
				}
				return running;
			}
		}
		return true;
	}

	/**
	 * Builds the skill pages of the acting member.
	 */
	private void startSkillList()
	{
		// Builds skill pages from the actor's links, whose first element indexes
		// gameState.skillData, and restores the cursor from actor.targetIndex; 8 gives page 1,
		// cell 2, so column 0, row 1. result is preset to 1, which the parent reads as no skill
		// chosen.
		state = 14;

		subState = 0;

		this.window.clearText();
		Vector list = actor.unit.getLinks();
		if( list.size() > 0 ){
			subState = 1;
			// Rounds up to whole pages, so 7 skills give 2 pages.
			pages = new Vector[ GameState.ceilDivide( list.size(), 6) ];
			for( int j=0; j < pages.length; j++ )
				pages[j] = new Vector();

			subState = 2;
			int pIndex = 0;
			for( int j=0; j < list.size(); j++ ){
				// Skills fill pages in link order, moving to the next page after every sixth.
				int id = ((int[])(list.elementAt(j)))[0];
				pages[ pIndex ].addElement( gameState.skillData[ id ] );
				if( (j+1) % 6 == 0 )
					pIndex++;
			}

			subState = 3;
			page = (actor.targetIndex / 6);
			column = ((actor.targetIndex % 6) % 2);
			row = ((actor.targetIndex % 6) / 2);
			actor.targetSlot = 0;
		} else {
			subState = 4;
			this.window.addMessage( "" );
			this.window.addMessage( "\u3068\u304f\u304e\u3092\u899a\u3048\u3066\u3044\u307e\u305b\u3093" );
			// With no skills a message is shown and mode 4 closes the command once it is
			// dismissed.
			mode = 4;
		}
		this.result = 1;
	}

	/**
	 * Skill selection and targeting.
	 */
	private boolean updateSkillList()
	{
		// Mode 0 browses the skill grid, 1 shows the MP shortage message, 2 picks a target, 3
		// stores the choice with result 0, and 4 closes after the no-skills message.
		boolean advancing = true;
		state = 15;

		subState = 0;
		if( mode == 0 ){
			subState = 1;
			// Script 185 is played on every grid update.
			gameState.scripts[185].play();

			subState = 2;
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[3]);
			addCommand( 0, actorIndex );
			// A single empty page offers only closing, via confirm or isPlayable(3).
			if( this.pages.length == 1 && this.pages[0].size() <= 0 ){
				subState = 3;
				if( gameScreen.isPressed( 1048576 ) || GameState.isPlayable( 3 ) ){
					result = 1;
					actor.targetIndex = 0;
					advancing = this.window.finishPending();
				}
			} else {
				subState = 4;
				if( gameScreen.isPressed( 65536 ) ){
					column--;
					if( column < 0 ){
						column = 1;
						page = ( page - 1 + pages.length ) % pages.length;
					}
				}

				if( gameScreen.isPressed( 262144 ) ){
					column++;
					if( 1 < column ){
						column = 0;
						page = ( page + 1 + pages.length ) % pages.length;
					}
				}

				subState = 5;
				if( gameScreen.isPressed( 131072 ) ){
					row = ( row - 1 + 3 ) % 3;
				}

				if( gameScreen.isPressed( 524288 ) ){
					row = ( row + 1 + 3 ) % 3;
				}

				subState = 6;
				if( gameScreen.isPressed( 1048576 ) ){
					int ptr = row * 2 + column;
					if( ptr < pages[page].size() ){
						subState = 7;
						SkillData selectedSkill = (SkillData) pages[page].elementAt( ptr );
						// enough MP
						if( selectedSkill.cost <=  actor.getStat(1) ){
							selectedTarget = 0;
							subState = 8;
							// Kind 0 skills target enemies, so the cursor starts on the first
							// standing enemy.
							if( selectedSkill.getKind() == 0 ){
								Vector team1 = this.teams[1];
								while( ((Fighter) team1.elementAt(selectedTarget)).isKnockedOut() ){
									selectedTarget = (selectedTarget + 1 + team1.size()) % team1.size();
								}
							}
							mode = 2;
						} else {
							window.clearText();
							window.addMessage( "" );
							window.addMessage( "MP\u304c\u305f\u308a\u307e\u305b\u3093" );
							mode = 1;
						}
					}
				} else if( GameState.isPlayable( 3 ) ){
					result = 1;
					actor.targetIndex = 0;
					advancing = this.window.finishPending();
				}
			}
		} else if( mode == 1 ){
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[0]);
			if( this.window.canAdvance() ){
				mode = 0;
			}
		} else if( mode == 2 ){
			subState = 10;
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[3]);

			SkillData selectedSkill = (SkillData) pages[page].elementAt( row * 2 + column );

			subState = 11;
			if( selectedSkill.getKind() == 1 ){
				subState = 12;
				// whole party
				if( selectedSkill.rangeType == 1 ){
					// Party-wide skills highlight and set stance 2 on every standing member.
					subState = 13;
					for( int j=0; j < this.teams[0].size(); j++ ){
						Fighter f = (Fighter) teams[0].elementAt(j);
						if( f.isKnockedOut() )
							continue;

						f.stance = 2;

						addCommand( 0, j );
					}
					if( gameScreen.isPressed( 1048576 ) ){
						mode = 3;
					}
				} else {
					subState = 14;
					// Single party targets may be knocked out; the cursor wraps over the whole
					// party.
					int size = this.teams[0].size();

					if( gameScreen.isPressed( 262144 ) || gameScreen.isPressed( 524288 ) ){
						selectedTarget = (selectedTarget + 1 + size) % size;
					}
					if( gameScreen.isPressed( 65536 ) || gameScreen.isPressed( 131072 ) ){
						selectedTarget = (selectedTarget - 1 + size) % size;
					}

					subState = 15;
					for( int j=0; j < this.teams[0].size(); j++ ){
						((Fighter)this.teams[0].elementAt(j)).stance = ( j == selectedTarget ) ? 2 : 1;
						if( j == selectedTarget )
							addCommand( 0, selectedTarget );
					}
					if( gameScreen.isPressed( 1048576 ) ){
						mode = 3;
					}
				}
			} else if( selectedSkill.getKind() == 0 ){
				Vector team1 = this.teams[1];

				subState = 16;
				// all enemies
				if( selectedSkill.rangeType == 1 ){
					// Enemy-wide skills highlight every standing enemy.
					subState = 17;
					for( int j=0; j < team1.size(); j++ ){
						Fighter f = (Fighter) team1.elementAt( j );
						if( f.isKnockedOut() )
							continue;
						addCommand( 1, j );
					}
					subState = 18;
					if( gameScreen.isPressed( 1048576 ) ){
						mode = 3;
					}
				} else {
					subState = 19;
					// Single enemy targets skip knocked-out enemies in both directions.
					if( gameScreen.isPressed( 262144 ) || gameScreen.isPressed( 524288 ) ){
						do{
							selectedTarget = (selectedTarget + 1 + team1.size()) % team1.size();
						} while( ((Fighter) team1.elementAt(selectedTarget)).isKnockedOut() );
					}
					subState = 20;
					if( gameScreen.isPressed( 65536 ) || gameScreen.isPressed( 131072 ) ){
						do{
							selectedTarget = (selectedTarget - 1 + team1.size()) % team1.size();
						} while( ((Fighter) team1.elementAt(selectedTarget)).isKnockedOut() );
					}
					addCommand( 1, selectedTarget );
					if( gameScreen.isPressed( 1048576 ) ){
						mode = 3;
					}
				}
			} else {
				mode = 0;
			}

			// Checked after the confirm, so if both happen in one update the grid wins and the
			// choice is not stored.
			if( GameState.isPlayable( 3 ) ){
				mode = 0;
			}
		} else if( mode == 3 ){
			// Stores the skill position as page * 6 + cell so startSkillList can restore the
			// cursor; page 1, row 1, column 0 gives 8.
			actor.targetIndex = page * 6 + row * 2 + column;
			actor.targetSlot = selectedTarget;
			result = 0;
			advancing = this.window.finishPending();
		} else if( mode == 4 ){
			this.window.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[0]);
			if( this.window.canAdvance() ){
				advancing = this.window.finishPending();
			}
		}
		return advancing;
	}

	public final void start()
	{
		// Screen 0 shows all commandTable rows when a house exists; otherwise only rows 0 and 2.
		if (this.screen == 0) {
			state = STATE_MENU;
			subState = 0;
			if (VillageState.hasHouse()) {
				menuOrder = new int[commandTable.length];
				for (int j = 0; j < commandTable.length; j++)
					menuOrder[j] = j;
			} else {
				menuOrder = new int[2];
				menuOrder[0] = 0;
				menuOrder[1] = 2;
			}
		}

		// Screen 1 lists skills with a positive counter and kind 0 or 1, paged by six; with none,
		// mode 2 shows a message and closes with result -1.
		if( screen == 1 ){
			state = 3;
			subState = 0;
			Vector list = new Vector();
			for( int i=0; i < gameState.skills.length; i++ ){
				Skill s = gameState.skills[i];
				if( s.getCounter() > 0 && ( s.kind == 0 || s.kind == 1 ) ){
					list.addElement( s );
				}
			}
			subState = 1;
			if( list.size() > 0 ){
				subState = 2;

				pages = new Vector[ GameState.ceilDivide(list.size(), 6) ];

				for( int j=0; j < pages.length; j++ )
					pages[j] = new Vector();

				int pIndex = 0;
				for( int j=0; j < list.size(); j++ ){
					Skill s = (Skill) list.elementAt(j);
					pages[ pIndex ].addElement( s );
					if( (j+1) % 6 == 0 )
						pIndex++;
				}
				mode = 0;
			} else {
				window.clearText();
				window.addMessage( "" );
				window.addMessage( "\u30a2\u30a4\u30c6\u30e0\u3092\u6301\u3063\u3066\u3044\u307e\u305b\u3093" );
				mode = 2;
			}

		} else if( this.screen == 2 ){
			// Other screens have their own setup; screen 4 needs none, and screen 3 only gets a
			// fresh log.
			resetTurn();
		} else if( this.screen == 3 ){
			log = new Vector();
		} else if( this.screen == 5 ){
			startVictory();
		} else if( this.screen == 6 ){
			startSkillList();
		}
	}

	/**
	 * Draws the current screen at vertical offset ty and restores the caller's translation
	 * afterwards, since the helpers move it.
	 */
	public final void draw( RenderCanvas r, int ty )
	{
		int tx = r.translateX();
		int sy = r.translateY();
		// Advanced on every draw, so the page-arrow wobble runs even while update is idle.
		blinkTick = (blinkTick + 1) % Integer.MAX_VALUE;

		try{
			if( this.screen == 0 ){
				state = 2;
				subState = 0;
				r.setColor( 11-0, 62-0, 99-0 );
				r.fillRect( 73.0F, ty + 3, 2.0F, 70.0F );

				String item = "";
				// Rows share 76 px; with 3 rows each gets 25 and the first starts at ty + 5, with
				// 2 rows each gets 38 and the first starts at ty + 12.
				int itemHeight = 76 / menuOrder.length;
				int iy = ty + itemHeight / 2 - 8 + 1;
				for( int j=0; j < menuOrder.length; j++ ){
					subState = 1;
					item = (String) commandTable[ menuOrder[j] ][0];
					int icon = ((int[])commandTable[ menuOrder[j] ][1])[0];
					this.window.uiSprite.draw( r, 4.0F, iy + j * itemHeight , 4, icon );
					subState = 2;
					if( selectedEntry == j ){
						r.setColor( GameState.cursorPaint );
						r.fillRect( 20.0F, iy + j * itemHeight + 0, 51.0F, 16.0F );
						gameState.iconBank.draw( r, 77.0F, iy + j * itemHeight + 8, 5 );
					}
					subState = 3;
					r.setColor( (selectedEntry == j) ? GameState.selectedTextPaint : RenderCanvas.rgb(255, 255, 255) );

					r.drawText( item, 21.0F, iy + j * itemHeight + 2 );
					// Touch ids 0x190000 | j put the menu cursor on row j through setCursor.
					GameHud.drawButtonEx( r, 3, 20, iy + j * itemHeight + 0, 51, 16, 0x190000 | j, new HudLayout().margin(16, 16, 12, 12));
				}
			} else if( this.screen == 1 ){
				state = 5;
				subState = 0;
				if( mode == 0 ){
					subState = 1;
					drawItemGrid( r, 0, ty );
				} else if( mode == 1 ){
					subState = 2;
					drawCommandList( r, (this.selectedItem.getEffectKind() == 0) ? 0 : 1, (this.selectedItem.effectType == 7 || this.selectedItem.effectType == 8), ty, this.selectedItem.label );
				} else if( mode == 2 || mode == 3 ){
					this.window.drawHud( r );
					GameHud.createButton( 4 );
				}
			} else if( this.screen == 2 ){
				state = 8;

				subState = 0;
				// Mode 1 draws nothing, modes 2 and 7 draw only the message list, and the other
				// modes draw the action menu.
				if( mode != 1 ){
					if( mode != 2 && mode != 7 ){
						r.setColor( 11-0, 62-0, 99-0 );
						r.fillRect( 73.0F, ty + 3, 2.0F, 70.0F );

						subState = 1;
						this.window.sides[0].elementAt(actorIndex);
						int count2 = Fighter.actionTable.length;
						int itemHeight = 76 / Fighter.actionTable.length;
						int iy = ty + itemHeight / 2 - 8 + 1;
						for( int j=0; j < count2; j++ ){
							subState = 2;
							String item = (String) Fighter.actionTable[ j ][0];
							int icon = ((int[])Fighter.actionTable[ j ][1])[0];
							this.window.uiSprite.draw( r, 4.0F, iy + j * itemHeight , 4, icon );

							if( actionIndex == j ){
								r.setColor( GameState.cursorPaint );
								r.fillRect( 20.0F, iy + j * itemHeight + 0, 49.0F, 16.0F );
								if( mode == 3 ){
									gameState.iconBank.draw( r, 77.0F, iy + j * itemHeight + 8, 5 );
								}
							}

							r.setColor( (actionIndex == j) ? GameState.selectedTextPaint : RenderCanvas.rgb(255, 255, 255) );
							r.drawText( item, 21.0F, iy + j * itemHeight + 2 );

							// Action buttons use style 3 while the menu takes input (mode 3) and
							// 25 otherwise.
							GameHud.drawButtonEx( r, (mode != 3) ? 25 : 3, 20, iy + j * itemHeight + 0, 49, 16, 0x1a0000 | j, new HudLayout().margin(16, 16, 12, 12));

						}
					}


					if( mode == 3 ){
						subState = 3;
						r.setColor( 255, 255, 255 );
						r.drawText( ((Fighter) this.window.sides[0].elementAt(actorIndex)).unit.name + "\u306f\u3069\u3046\u3059\u308b\uff1f", 159.0F, ty + 37 - 6, 2 );
						subState = 4;
					} else if( mode == 2 ){
						this.window.drawMessages( r, 177 );
						GameHud.createButton( 4 );
					} else if( mode == 4 ){
						subState = 5;
						Vector tg = this.teams[1];

						// ty2 counts drawn rows, so knocked-out enemies leave no gap, while touch
						// ids still carry the side index j.
						int ty2 = 0;

						r.setColor( 255, 255, 255 );

						// When canActNow holds, every listed enemy is highlighted, matching the
						// highlighting in updateAction.
						boolean force = ((Fighter) this.teams[0].elementAt(actorIndex)).canActNow();

						subState = 6;
						for( int j=0; j < tg.size(); j++ ){
							Fighter f = (Fighter) tg.elementAt(j);

							if( f.isKnockedOut() )
								continue;
							if( targetIndex == j || force ){
								r.setColor( GameState.cursorPaint );
								r.fillRect( 84.0F, ty + 6 + ty2 * 16, 78.0F, 16.0F );
								gameState.iconBank.draw( r, 77.0F, ty + 6+8 + ty2 * 16, 6 );
							}
							r.setColor( (targetIndex == j) ? GameState.selectedTextPaint : RenderCanvas.rgb(255, 255, 255) );
							r.drawText( f.getDisplayName(), 86.0F, ty + 6+2+0 + ty2 * 16 );
							r.drawText( f.getStatusText( true ), 166.0F, ty + 6+2+0 + ty2 * 16, 4 );
							// Like the item list, each enemy gets a row button and a 40x60 box
							// over its field position, both with id 0x1b0000 | j.
							GameHud.drawButtonWithOffset(r, 3, 73+11, ty + 6 + ty2 * 16, 78, 16, 0x1b0000 | j );
							GameHud.drawButtonWithOffset( r, 3, (int)(f.posX - 20.0F), (int)(f.posY - 60.0F), 40, 60, 0x1b0000 | j );

							ty2++;
						}

						subState = 6;
						r.setColor( 11 - 0, 62 - 0, 99 - 0 );
						r.fillRect( 74.0F, 55 + ty + 0, 166.0F, 1.0F );

						r.setColor( 71 - 0, 108 - 0, 135 - 0 );
						r.fillRect( 74.0F, 55 + 1+ty, 166.0F, 1.0F );

						// The level row follows the enemy under targetIndex.
						drawLevelInfo( r, 74, 55 + ty, 166, (Fighter) this.window.sides[1].elementAt( this.targetIndex ) );
					} else if( mode == 7 ){
						this.window.drawMessages( r, 177 );
						GameHud.createButton( 4 );
					}
				}
			} else if( this.screen == 3 ){
				this.window.drawHud( r );
				GameHud.createButton( 4 );
			} else if( this.screen == 4 ){
				this.window.drawHud( r );
				GameHud.createButton( 4 );
			} else if( this.screen == 5 ){
				this.drawBattle( r );
			} else if( this.screen == 6 ){
				if( mode == 0 ){
					this.drawItemGrid( r, 1, ty );
				}
				if( mode == 1 ){
					this.window.drawHud( r );
					GameHud.createButton( 4 );
				}
				if( mode == 2 ){
					// The target list is drawn for the skill under the grid cursor.
					SkillData selectedSkill = (SkillData) pages[page].elementAt( this.row * 2 + this.column );
					drawCommandList(r, (selectedSkill.getKind() == 1) ? 0 : 1, (selectedSkill.rangeType == 1), ty, selectedSkill.name );
				} else if( mode == 4 ){
					this.window.drawHud( r );
					GameHud.createButton( 4 );
				}
			}
		} finally {
			r.translate( tx, sy );
		}
	}

	/**
	 * Applies a touch: the upper 16 bits of cursor pick the field and value is stored there; a
	 * grid value of 5 gives row 2, column 1. Unknown kinds return false.
	 */
	public final boolean setCursor(int cursor, int value)
	{
		boolean result = true;
		switch( cursor & 0xFFFF0000 ){
			case 0x190000: // menu cursor
				selectedEntry = value;
				break;
			case 0x1a0000: // action cursor
				actionIndex = value;
				// Touching an action on screen 2 also brings the menu back to mode 3.
				if( screen == 2 )
					mode = 3;
				break;
			case 0x1b0000: // enemy target
				targetIndex = value;
				break;
			case 0x1c0000:
				column = value;
				break;
			case 0x1d0000:
				row = value;
				break;
			case 0x1e0000: // grid cell
				row = value / 2;
				column = value % 2;
				break;
			case 0x1f0000:
				selectedTarget = value;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Per-frame update.
	 * @return false once the command has finished
	 */
	public final boolean update()
	{
		// Dispatches to the handler for this screen and returns its result; screen 0 handles the
		// top menu here and reacts to dialogs and children that have finished.
		boolean advancing = true;
		if( this.screen == 0 ){
			state = 1;

			subState = 0;
			// Once escape is allowed, the form resets targets and moves to phase 3 before closing.
			if( this.window.canEscape ){
				window.resetTargets();
				window.setPhase( 3 );
				advancing = this.window.finishPending();
			} else {
				subState = 1;
				if( this.dialog != null ){
					// escape confirmation
					if( this.dialog.type == 1 && this.dialog.timeout == Integer.MAX_VALUE ){
						int result = this.dialog.selectedIndex;
						this.dialog = null;
						if( result == 0 ){
							window.setPhase( 10 );
							advancing = this.window.finishPending();
						}
						return advancing;
					}
					// member change screen
					if( this.dialog.type == 19 ){
						dialog = null;
						subState = 2;
						// allChange becomes true when any member with a saved action below 3 now
						// has a different action.
						boolean allChange = false;
						for( int j=0; j < teams[0].size(); j++ ){
							Fighter ft = (Fighter) teams[0].elementAt(j);
							if( ft.savedAction < 3 && ft.savedAction != ft.unit.getAction() )
								allChange = true;
						}
						subState = 3;
						// Otherwise it still becomes true when the party differs from the fresh
						// roster members, either in count or in membership.
						if( !allChange ){
							Vector roster = new Vector();
							for( int j=0; j < this.roster.size(); j++ ){
								Fighter f = (Fighter) this.roster.elementAt( j );
								if( f.unit.isFresh() )
									roster.addElement( f );
							}
							Unit.sortByPriority( roster );
							// Same size and every fresh member present means the lineup is
							// unchanged.
							if( this.teams[0].size() == roster.size() ){
								for( int j=0; j < roster.size(); j++ ){
									Fighter f = (Fighter) roster.elementAt(j);
									if( teams[0].indexOf(f) == -1 ){
										allChange = true;
										break;
									}
								}
							} else {
								allChange = true;
							}
						}
						subState = 4;
						if( allChange ){
							window.rebuildParty();
							window.setPhase( 3 );
							return this.window.finishPending();
						}
						// With no change the saved actions are refreshed so later checks see none.
						for( int j=0; j < this.roster.size(); j++ ){
							Fighter f = (Fighter) this.roster.elementAt( j );
							f.savedAction = f.unit.getAction();
						}

					}
					// Any other dialog type is dropped without effect.
					dialog = null;
				}

				if( this.subCommand != null ){
					subState = 5;

					// An action child that finished with result 1 sends the form to phase 3.
					if( this.subCommand.screen == 2 && this.subCommand.result == 1 ){
						window.setPhase( 3 );
						return this.window.finishPending();
					}
					// An item child with any result other than -1 uses its item on its target,
					// then goes to phase 3.
					if( this.subCommand.screen == 1 && this.subCommand.result != -1 ){
						this.window.useItem( subCommand.selectedItem.index, subCommand.selectedTarget );
						this.window.setPhase( 3 );
						return this.window.finishPending();
					}
				}


				if( mode == 0 ){
					this.window.showMessage(GameState.emptyStrings[24], GameState.emptyStrings[29]);
					subState = 6;
					// The menu cursor wraps over the visible rows only.
					int size = this.menuOrder.length;
					if( gameScreen.isPressed( 131072 ) ){
						this.selectedEntry = (selectedEntry - 1 + size) % size;
					} else if( gameScreen.isPressed( 524288 ) ){
						this.selectedEntry = (selectedEntry + 1 + size) % size;
					} else if( gameScreen.isPressed( 1048576 ) ){
						subState = 7;
						// The commandTable row behind the cursor picks the step: 0 queues the
						// action child, 1 chains the member-change dialog, 2 queues the item
						// child, and 3 chains the escape confirmation.
						if( this.menuOrder[ selectedEntry ] == 0 ){
							subCommand = new BattleCommand(2);
							advancing = this.window.queueDialog( subCommand );

						} else if( this.menuOrder[ selectedEntry ] == 1 ){
							// The member-change dialog is checked by type 19 on the next update.
							dialog = new Dialog(19);
							dialog.param = 1;
							advancing = this.window.chain( dialog );

						} else if( this.menuOrder[ selectedEntry ] == 2 ){
							subCommand = new BattleCommand(1);
							advancing = this.window.queueDialog( subCommand );
						} else if( this.menuOrder[ selectedEntry ] == 3 ){
							dialog = Dialog.createDialog( "\u6226\u95d8\u304b\u3089\u96e2\u8131\u3057\n\u62e0\u70b9\u306b\u5e30\u308a\u307e\u3059", "\u306f\u3044\t\u3044\u3044\u3048" );
							dialog.timeout = Integer.MAX_VALUE;
							advancing = this.window.chain(dialog);
						}
					} else if( GameState.isPlayable( 24 ) ){
						this.window.canEscape = true;
					} else if( GameState.isPlayable( 26 ) ){
						this.window.chain( new Dialog(5) );
					} else if( GameState.isPlayable( 29 ) ){
						dialog = Dialog.createDialog( "\u6226\u95d8\u304b\u3089\u96e2\u8131\u3057\n\u62e0\u70b9\u306b\u5e30\u308a\u307e\u3059", "\u306f\u3044\t\u3044\u3044\u3048" );
						dialog.timeout = Integer.MAX_VALUE;
						advancing = this.window.chain(dialog);
					}
				}
			}
		} else if( this.screen == 1 ){
			advancing = this.updateSelect();
		} else if( this.screen == 2 ){
			advancing  = this.updateAction();
		} else if( this.screen == 3 ){
			advancing = this.executeActions();
		} else if( this.screen == 4 ){
			advancing = updateRoundEnd();
		} else if( this.screen == 5 ){
			advancing = updateVictory();
		} else if( this.screen == 6 ){
			advancing = updateSkillList();
		}


		return advancing;
	}


	public final void clearSelection()
	{
		// Resets every party stance to 0 and empties the highlight list that the update handlers
		// fill on each frame.
		for( int i=0; i < this.teams[0].size(); i++ ){
			((Fighter)this.teams[0].elementAt(i)).stance = 0;
		}
		pendingEntries.removeAllElements();
	}

	@Override
	public final String toString(){
		// Reports the state and subState markers the handlers leave behind.
		return "BattleCommand:"+this.state+","+this.subState+"\n";
	}


}
