/*
 * Runs the game's touch overlay as one sprite: each frame onRender draws the scene tasks into an
 * offscreen image sized in units, scales that image onto the screen, then draws the side gauge
 * buttons, and on request writes the image to external storage. Drawing helpers such as
 * drawButtonEx and buildButton both paint decorations and register HudItem touch areas. Those
 * areas are padded, clamped, zoomed and split where they overlap. onPaint derives extra items from
 * the registered ones and drains the cursor rectangles that buildButton queued in pendingRects.
 * onTouch maps each item kind and action to key presses on the screen manager or setting writes on
 * the current task; the static helpers go through instance, so getInstance must have run first.
 */
package app.effects;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;

import app.battle.Dialog;
import app.battle.FrameTimer;
import app.battle.GameForm;
import app.battle.TouchFilter;
import game.GameState;
import ralrarex.game.server.ServerApi;
import ralrarex.android.touch.HudEvent;
import ralrarex.android.touch.HudItem;
import ralrarex.android.touch.HudLayout;
import ralrarex.android.scene.Sprite;
import ralrarex.android.task.Task;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.loop.BaseTask;
import ralrarex.android.ui.DrawState;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.BitOps;
import ralrarex.android.util.ResourceArchive;

public final class GameHud extends Sprite {
    /**
     * Images that loadIcons decodes into icons, in the same order. Column 0 of each frameRects row
     * picks an entry here, so with one name that column must stay 0.
     */
    protected static final String[] iconFileNames = new String[]{
            "buttoneffect.png"
    };

    /**
     * Reference width that frameRects source coordinates are written against, one per icon.
     * drawFrame and spawnEffect divide the loaded image's real width by it to scale those
     * coordinates; a 256-pixel-wide image against 128 gives a factor of 2.
     */
    protected static final int[] iconScales = new int[]{
            128
    };

    /**
     * Rows of seven: icon index, draw offset x and y (multiplied by 0.75 when drawn), then source
     * x, y, width and height in reference units. Index use in this class: 0 to 3 horizontal
     * buttons, 4 to 7 arrows, 8 to 10 the left cap, middle and right cap of the cursor frame, 11
     * the slider knob, and 12 to 15 vertical buttons.
     */
    public static final int[][] frameRects = new int[][]{
            {0, -5, -8, 0, 57, 15, 20},
            {0, -4, -8, 15, 57, 15, 20},
            {0, -9, -12, 31, 57, 20, 26},
            {0, -6, -12, 52, 57, 20, 26},
            {0, -11, -11, 1, 85, 22, 21},
            {0, -11, -11, 24, 85, 22, 21},
            {0, -14, -14, 47, 85, 28, 28},
            {0, -14, -14, 76, 85, 28, 28},
            {0, 0, 0, 70, 1, 7, 26},
            {0, 0, 0, 78, 1, 8, 26},
            {0, 0, 0, 87, 1, 7, 26},
            {0, -2, -13, 73, 57, 9, 23},
            {0, -8, -15, 0, 0, 20, 18},
            {0, -8, 0, 0, 19, 20, 18},
            {0, -13, -15, 21, 0, 26, 19},
            {0, -13, -4, 21, 20, 26, 19},
    };

    /**
     * One row per item kind, 0 through 33, read by buildButton. Columns 0 to 3 are the left,
     * right, top and bottom padding added around the drawn rectangle to form the touch area.
     * Column 4 set to 1 makes the kind's own bit take part in overlap splitting. Column 5 set to 1
     * clamps the area to the sprite bounds. A layout's pad array replaces only the padding;
     * columns 4 and 5 are always read from here.
     */
    protected static final int[][] frameMargins = new int[][]{
            {10, 10, 10, 10, 1, 1},
            {120, 120, 120, 20, 1, 1},
            {31, 31, 18, 18, 1, 1},
            {16, 16, 8, 8, 1, 1},
            {0, 0, 0, 0, 0, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {40, 40, 10, 10, 1, 1},
            {40, 40, 10, 10, 1, 1},
            {240, 240, 10, 10, 1, 1},
            {80, -10, 3, 3, 1, 1},
            {20, 40, 0, 0, 0, 1},
            {0, 0, 0, 0, 0, 0},
            {20, 40, 0, 0, 0, 1},
            {20, 40, 0, 0, 0, 1},
            {0, 0, 0, 0, 0, 1},
            {0, 0, 0, 0, 0, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 0},
            {80, 0, 20, 40, 1, 0},
            {0, 0, 0, 0, 1, 0},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
            {0, 0, 0, 0, 1, 1},
    };

    /**
     * Key numbers of the five gauge buttons. The index lines up with slotPressed, slotRects,
     * slotOffsets and the parts of sprite set 87. Key 20 is drawn on the right panel and the other
     * four on the left.
     */
    private static int[] slotOrder = {17, 19, 16, 18, 20};
    /**
     * Set by onTouch when a kind 26 button is released and cleared by drawControls after it spawns
     * the one-shot press particle for that slot.
     */
    private static boolean[] slotPressed = {false, false, false, false, false};
    /**
     * Touch rectangles of the gauge buttons in sprite units, rebuilt by every drawControls call.
     * They stay all zero until the slide-in animation has finished.
     */
    private static int[][] slotRects = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * Extra x and y shift per gauge slot, added to the sprite part's own offset before the fit
     * scaling in drawControls.
     */
    private static int[][] slotOffsets = new int[][]{{-10, -115}, {-10, -105}, {-20, -110}, {0, -110}, {0, -30}};

    /**
     * Offscreen image that the scene tasks draw into, sized to the sprite's width and height in
     * units. onRender recreates it whenever that size changes.
     */
    protected RenderImage canvasImage;
    protected RenderCanvas canvas;
    /**
     * Cursor rectangles queued by buildButton, each as tag 0 followed by x, y, width and height.
     * onPaint draws and then empties the queue, so the focused item has to be rebuilt every frame
     * to keep its cursor.
     */
    protected Vector<int[]> pendingRects;
    /**
     * Advanced once per onPaint; buildButton uses it for the pulsing highlight of items with
     * layout flag 0x100.
     */
    private int frameCounter;
    /**
     * Flipped by a tap on the kind 27 toggle. While it is true, drawControls slides the gauge
     * buttons in.
     */
    private boolean showGauges;
    /**
     * Slide-in progress of the gauge buttons, from 0 to 5. Kind 26 touches are ignored below 5,
     * and getScrollOffset reads it to shift content sideways.
     */
    private int gaugeAnimA;
    /**
     * Slide-in progress of the side panel artwork, from 0 to 5. It rises while the root task has
     * id 3 and falls otherwise.
     */
    private int gaugeAnimB;
    /**
     * When set, the next onRender saves a capture. It is always cleared again after the attempt,
     * whether that attempt succeeds, fails or finds no storage.
     */
    private boolean saveRequested;
    /**
     * File name for the capture. When it is null, onRender builds a timestamp name ending in .png.
     */
    private String saveFileName;
    /**
     * 0 saves a screen-sized composite of the scene and the sub panel. Any other value saves the
     * offscreen image scaled to that percentage.
     */
    private int savePercent;
    /**
     * Message text handed to the task posted after a capture. On success it holds the directory
     * and the file name, split by a newline.
     */
    String lastSavedPath;
    /**
     * Copied in buildButton from layout flag 0x200 whenever a slot or bar is built. Later kind 11
     * items use it to extend their touch area 120 units to the right.
     */
    private boolean hasTimer;
    /**
     * Two-element array reused for each scroll thumb's y and height so no array is allocated per
     * frame. Each scroll list build overwrites it.
     */
    private int[] slotBuffer;
    protected IApplication application;
    protected GameScreen uiManager;
    protected ParticleManager effects;
    protected FrameTimer sceneController;
    protected DrawState paint;
    /**
     * Id of the focused item, or -1 for none. buildButton compares it with BitOps.pack(kind,
     * value) to decide whether to queue the cursor.
     */
    private long selectedId;
    /**
     * Frame counter for the cursor animation. resetState sets it back to 0 whenever the focus is
     * cleared.
     */
    private int tickCounter;
    protected static GameHud instance = null;

    /**
     * Filled by loadIcons. It stays null until then, and drawFrame and spawnEffect index it
     * directly.
     */
    protected static RenderImage[] icons = null;

    /**
     * Handles touches for kinds 4, 20 and 21, and acts only on action 5. A value of 0 is replaced
     * by 20. When the first element of BitOps.unpack is 0, the value is taken as a key number and
     * the bit 1 << key is tapped. Otherwise the value is written as a setting through applyEffect.
     */
    private void handleKeyAction(int action, int key, HudEvent event) {
        if (key == 0) {
            key = 20;
        }
        short[] data = BitOps.unpack(key);
        boolean flag = data[0] == 0;
        switch (action) {
            case 5:
                if (flag) {
                    uiManager.tapKey(1 << key);
                } else {
                    applyEffect(key, event.item);
                }

                return;
            default:
        }
    }

    /**
     * Draws one frameRects entry stretched to width by height, offset by 0.75 times its draw
     * offset. Source coordinates are scaled to the real image and rounded. Example: for entry 11
     * with a 256-pixel-wide image, the draw point is (x - 1.5, y - 9.75) and the source is (146,
     * 114) with size 18 by 46.
     */
    private static void drawFrame(RenderCanvas canvas, float x, float y, float width, float height, int index) {
        int[] rect = frameRects[index];
        float ratio = 0.75F;
        RenderImage img = icons[rect[0]];
        float scale = (float) img.getWidth() / (float) iconScales[rect[0]];
        float drawX = (float) rect[1] * ratio + x;
        float drawY = (float) rect[2] * ratio + y;
        float srcX = (float) rect[3] * scale + 0.5F;
        float srcY = (float) rect[4] * scale + 0.5F;
        canvas.drawScaledRegion(img, drawX, drawY, width, height, (int) (srcX), (int) (srcY), (int) ((float) rect[5] * scale + 0.5F), (int) ((float) rect[6] * scale + 0.5F));
    }

    /**
     * Draws an entry at its natural display size, 0.75 times its reference size; entry 11 (9 by
     * 23) comes out 6.75 by 17.25.
     */
    private static void drawFrameAt(RenderCanvas canvas, float x, float y, int index) {
        int[] rect = frameRects[index];
        drawFrame(canvas, x, y, (float) rect[5] * 0.75F, (float) rect[6] * 0.75F, index);
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping. (0,0,10,10) and
     * (10,0,5,5) intersect because 0 + 10 >= 10.
     */
    private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && y1 <= y2 + h2 && x1 + w1 >= x2 && y1 + h1 >= y2;
    }

    /**
     * Registers a kind 4 item covering the whole sprite, in units, with value 0. handleKeyAction
     * turns that 0 into key 20.
     */
    public static HudItem createPopup(HudLayout layout) {
        return instance.buildButton(null, 4, 0, 0, instance.getScaledWidth(), instance.getScaledHeight(), 0, layout);
    }

    /**
     * Same full-sprite item as createPopup but with kind 22 and value 22, so an action 13 touch
     * goes through applyEffect with 22.
     */
    public static HudItem createInfoPopup(HudLayout layout) {
        return instance.buildButton(null, 4, 0, 0, instance.getScaledWidth(), instance.getScaledHeight(), 22, layout);
    }

    /**
     * Draws nothing by itself for most kinds; buildButton paints any kind-specific decoration and
     * registers the item with value 0 and no layout.
     */
    public static HudItem drawButton(RenderCanvas canvas, int kind, int x, int y, int width, int height) {
        return instance.buildButton(canvas, kind, x, y, width, height, 0, null);
    }

    public static HudItem drawButtonWithOffset(RenderCanvas canvas, int kind, int x, int y, int width, int height, int value) {
        return instance.buildButton(canvas, kind, x, y, width, height, value, null);
    }

    public static HudItem drawButtonEx(RenderCanvas canvas, int kind, int x, int y, int width, int height, int value, HudLayout layout) {
        return instance.buildButton(canvas, kind, x, y, width, height, value, layout);
    }

    public static HudItem drawSlot(RenderCanvas canvas, int kind, int x, int y, SpriteSet table, int frame, int value) {
        return drawButtonEx(canvas, kind, x, y, table, frame, value, null);
    }

    /**
     * Places an item over a sprite frame. The frame's rect gives an offset and size relative to
     * (x, y). With a canvas, kinds 1, 18 and 29 get horizontal button art and kinds 23 and 30 get
     * vertical art; the pressed look is used while the slot is hovered. Those kinds may also get a
     * larger touch area. The item's anchor then records where spawnEffect should start its
     * particle.
     */
    public static HudItem drawButtonEx(RenderCanvas canvas, int kind, int x, int y, SpriteSet table, int frame, int value, HudLayout layout) {
        short[] rect = table.getRect(frame);
        int offsetY = 0;
        int extraWidth;
        int extraHeight;
        int offsetX;
        if (canvas != null) {
            switch (kind) {
                case 1:
                case 18:
                case 29:
                    if (instance.isSlotHovered(kind, value)) {
                        // Frame 0 uses the first art of each pair, entries 0 and 2, and any other
                        // frame uses entries 1 and 3.
                        drawFrameAt(canvas, x, y, frame == 0 ? 2 : 3);
                        break;
                    }
                    drawFrameAt(canvas, x, y, frame == 0 ? 0 : 1);
                    break;
                default:
                    break;
            }
            if (kind == 23 || kind == 30) {
                if (instance.isSlotHovered(kind, value)) {
                    // Frame 2 selects entries 12 and 14 and any other frame 13 and 15, the pressed
                    // look being 14 or 15.
                    drawFrameAt(canvas, x, y, frame == 2 ? 14 : 15);
                } else {
                    drawFrameAt(canvas, x, y, frame == 2 ? 12 : 13);
                }
            }
            // Without a layout, kinds 18 and 29 get 60 more width and 20 more height and move 8
            // up, and for frame 0 also 56 left. Example: frame rect (10, 5, 30, 20) at x 100, y 50
            // gives an area at (54, 47) of size 90 by 40.
            if ((kind == 18 || kind == 29) && layout == null) {
                extraWidth = 60;
                extraHeight = 20;
                offsetY = -8;
                offsetX = frame == 0 ? -56 : 0;
            } else if (kind == 23 || kind == 30) {
                // Vertical buttons grow by 20 by 30; for frame 2 the growth goes upward by moving
                // the area 30 up, otherwise it goes downward.
                if (frame == 2) {
                    offsetX = -8;
                    offsetY = -30;
                    extraWidth = 20;
                    extraHeight = 30;
                } else {
                    offsetX = -8;
                    offsetY = 0;
                    extraWidth = 20;
                    extraHeight = 30;
                }
            } else {
                extraWidth = 0;
                offsetX = 0;
                extraHeight = 0;
            }
        } else {
            // Without a canvas nothing is drawn and the area is exactly the frame rect.
            extraWidth = 0;
            offsetX = 0;
            extraHeight = 0;
        }
        HudItem item = instance.buildButton(canvas, kind, offsetX + (rect[0] + x), offsetY + (rect[1] + y), rect[2] + extraWidth, rect[3] + extraHeight, value, layout);
        if (item != null) {
            // With a canvas the anchor includes the canvas translation, so it lands in the same
            // space as the particle spawned from it. The item can be null when buildButton
            // declines to register one.
            if (canvas == null) {
                item.setAnchor(x, y, frame);
            } else {
                item.setAnchor(canvas.translateX() + x, canvas.translateY() + y, frame);
            }
        }
        return item;
    }

    /**
     * Works in three stages. With a canvas, it first draws the kind's decoration and adjusts the
     * geometry: arrows for kinds 20, 21, 31 and 32, a slider for 19, and scroll bars for 12, 14
     * and 15. It then returns null while a different task is on top, unless both are the same open
     * dialog. Otherwise it builds the touch area from padding, kind rules, canvas offset, clamping
     * and zoom, registers it, and trims its overlaps with other items.
     */
    private HudItem buildButton(RenderCanvas canvas, int kind, int x, int y, int width, int height, int value, HudLayout layout) {
        if (canvas != null) {
            // Kinds 21 and 32 draw a right-pointing arrow 15 units in from the right edge, frame 4
            // or the hovered frame 6. Kinds 20 and 31 draw a left arrow 15 in from the left, frame
            // 5 or 7. All other kinds fall into the inner chain.
            if (kind != 21 && kind != 32) {
                if (kind != 20 && kind != 31) {
                    if (kind == 19) { // SLIDER
                        // The track is a 4-unit dark band built from two rectangles so its corners
                        // look rounded, and it is centered vertically in the given height.
                        int centerY = (height - 4) / 2 + y;
                        canvas.setColor(30, 30, 30);
                        canvas.fillRect(x + 1, centerY, width - 2, 4.0F);
                        canvas.fillRect(x, centerY + 1, width, 2.0F);
                        // Pixel step between slider positions, where metrics[4] is the number of
                        // positions. Example: width 102 and 11 positions give step 10, so value 3
                        // puts the knob at x + 30. The touch area then becomes a 32-wide strip
                        // starting 15 units left of the knob.
                        int sliderWidth = (width - 2) / (layout.metrics[4] - 1);
                        drawFrameAt(canvas, getSlotValue(value) * sliderWidth + x, centerY + 2, 11);
                        x = getSlotValue(value) * sliderWidth + x - 15;
                        width = 32;
                    } else if (kind == 12 || kind == 14 || kind == 15) { // SLOT / BAR
                        // bounds[0] is the item count and bounds[1] the number of visible rows. A
                        // list that fits entirely is never treated as being dragged.
                        int total = layout.bounds[0];
                        int visibleCount = layout.bounds[1];
                        boolean selected = isSlotSelected(kind, value);
                        int[] bar = null;
                        if (total <= visibleCount) {
                            selected = false;
                        }
                        if (selected) {
                            // Starting a drag drops any keyboard-style focus so that the cursor
                            // animation stops.
                            resetState();
                        }
                        hasTimer = layout != null && (layout.flags & 0x200) != 0;
                        if (kind == 12 || kind == 14) {
                            int position = getSlotValue(value);
                            int lastIndex = total - 1;
                            int side = kind == 12 ? 0 : 1;
                            // The track is divided into max(total, visible) rows so the thumb
                            // never grows past it. Example: total 20, visible 5, height 100 and
                            // position 3 give a thumb at y + 15 that is 25 tall.
                            if (lastIndex < visibleCount - 1) {
                                lastIndex = visibleCount - 1;
                            }
                            int barX = side == 0 ? x - 1 : x;
                            if (lastIndex < 0) {
                                lastIndex = 0;
                            }
                            int barY = y + position * height / (lastIndex + 1);
                            int barHeight = visibleCount * height / (lastIndex + 1);
                            // Trims a thumb that would run past the bottom of the track. A thumb
                            // of zero or negative height gives no bar and leaves the geometry as
                            // passed in.
                            if (barY + barHeight > y + height) {
                                barHeight = y + height - barY;
                            }
                            if (barHeight <= 0) {
                                bar = null;
                            } else {
                                GameState.getInstance().drawScrollBar(canvas, barX, y, height, position, lastIndex, visibleCount, selected);
                                slotBuffer[0] = barY;
                                slotBuffer[1] = barHeight;
                                bar = slotBuffer;
                            }
                        }
                        if (bar != null) {
                            // Scroll dragging applies only while this list is selected and has
                            // something to scroll. Flag 0x20 makes the clamping step below skip
                            // this item, so the oversized drag area survives.
                            if (selected && total - visibleCount > 0) {
                                layout.flags |= 0x24;
                                // Kind 15 publishes its drag area in screen space, zoomed around
                                // the translation point in the same way as the final touch area.
                                // The eight metrics are x, y, width, height, 0, total, first
                                // visible index and visible count.
                                if (kind == 15) { // BAR
                                    int translateX;
                                    int areaX;
                                    int translateY;
                                    if (canvas != null) {
                                        translateX = canvas.translateX();
                                        translateY = canvas.translateY();
                                        areaX = x + translateX;
                                        y += translateY;
                                    } else {
                                        translateY = 0;
                                        translateX = 0;
                                        areaX = x;
                                    }
                                    if (canvas != null && canvas.getZoom() != unitZoom(canvas)) {
                                        double zoom = (double) canvas.getZoom() / unitZoom(canvas);
                                        width = (int) (width * zoom);
                                        height = (int) (height * zoom);
                                        areaX = (int) ((areaX - translateX) * zoom) + translateX + canvas.getOffset()[0] * 100 / getScale();
                                        y = (int) ((y - translateY) * zoom) + translateY + canvas.getOffset()[1] * 100 / getScale();
                                    }
                                    layout.metrics = new int[]{areaX, y, width, height, 0, total, getSlotValue(value), visibleCount};
                                } else { // SLOT
                                    int areaX;
                                    if (canvas != null) {
                                        areaX = canvas.translateX() + x;
                                        y += canvas.translateY();
                                    } else {
                                        areaX = x;
                                    }
                                    // With one visible row a kind 12 or 14 list publishes six
                                    // metrics. Otherwise it stores pixels per item as (height -
                                    // thumb) / (total - visible), at least 1. Example: height 100,
                                    // thumb 25, total 20 and visible 5 give 5.
                                    if (visibleCount == 1) {
                                        layout.metrics = new int[]{areaX, y, width, height, 0, total};
                                    } else {
                                        layout.scrollStep = (height - bar[1]) / (total - visibleCount);
                                        if (layout.scrollStep <= 0) {
                                            layout.scrollStep = 1;
                                        }
                                    }
                                }
                                // while dragging, the touch area covers the whole column
                                x -= 30;
                                // The huge vertical span, together with flag 0x20, keeps the drag
                                // alive wherever the finger moves up or down along the column.
                                y = -1000;
                                width = 125;
                                height = 2000;
                            } else {
                                // When not dragging, only the thumb itself, 5 units wide, is
                                // touchable.
                                y = bar[0];
                                width = 5;
                                height = bar[1];
                            }
                        }
                    }
                } else if (isSlotHovered(kind, value)) {
                    drawFrameAt(canvas, x + 15, height / 2 + y, 7);
                } else {
                    drawFrameAt(canvas, x + 15, height / 2 + y, 5);
                }
            } else if (isSlotHovered(kind, value)) {
                drawFrameAt(canvas, x + width - 15, height / 2 + y, 6);
            } else {
                drawFrameAt(canvas, x + width - 15, height / 2 + y, 4);
            }
        }

        // While another task is stacked above the current one, items are registered only when both
        // tasks share an id, that id is 5, and both are open dialogs; otherwise this returns null.
        if (sceneController.getTopTask() != sceneController.getCurrentTask()) {
            BaseTask current = sceneController.getCurrentTask();
            BaseTask next = sceneController.getTopTask();
            if (current.getTaskId() != next.getTaskId() || current.getTaskId() != 5 || !((Dialog) current).isOpen() || !((Dialog) next).isOpen()) {
                return null;
            }
        }

        HudItem item;
        // Layout flag 0x40 makes the item draw but registers no touch area.
        if (layout != null && (layout.flags & 0x40) != 0) {
            item = null;
        } else {
            // The canvas translation is folded into x and y, and the canvas is set to translate(0,
            // 0) so the drawing below uses absolute positions. The finally block puts the
            // translation back on every return path.
            int translateX = 0;
            int translateY = 0;
            if (canvas != null) {
                translateX = canvas.translateX();
                translateY = canvas.translateY();
                x += translateX;
                y += translateY;
                canvas.translate(0, 0);
            }

            try {
                if (canvas != null && layout != null) {
                    // The cursor is queued only for the focused item, identified by kind and
                    // value, and only when layout flag 0x10 is set and input is not locked.
                    if ((layout.flags & 0x10) != 0 && instance != null && instance.selectedId == BitOps.pack(kind, value) && !isInputLocked()) {
                        pendingRects.add(new int[]{0, canvas.translateX() + x, canvas.translateY() + y, width, height});
                    }

                    int oldColor = canvas.getColor();
                    int highlight = RenderCanvas.rgb(239, 154, 22);
                    // Pulses items whose flag 0x100 is set and whose value is 0 or not the
                    // setting's current choice. Alpha is 96 times the sine of (frameCounter mod
                    // 45) times 4 degrees, rising from 0 and falling back within 45 frames. At
                    // counter 22 the angle is 88 degrees and alpha is about 95.
                    if ((layout.flags & 0x100) != 0 && (value == 0 || getSlotValue(value) != (0xffff & value))) {
                        canvas.setColor(highlight);
                        int alpha = (int) (96.0 * Math.sin(Math.toRadians(frameCounter % 45 * 4)));
                        canvas.setBlend(1, alpha, 255 - alpha);
                        if (layout.bounds != null) {
                            canvas.fillRect(layout.bounds[0] + translateX, layout.bounds[1] + translateY, layout.bounds[2], layout.bounds[3]);
                        } else {
                            canvas.fillRect(x, y, width, height);
                        }

                        canvas.resetBlend();
                    }

                    // Flag 0x80 outlines the item, or its layout bounds when it has them, in the
                    // same highlight color.
                    if ((layout.flags & 0x80) != 0) {
                        canvas.setColor(highlight);
                        if (layout.bounds != null) {
                            canvas.drawRect(layout.bounds[0] + translateX, layout.bounds[1] + translateY, layout.bounds[2], layout.bounds[3]);
                        } else {
                            canvas.drawRect(x, y, width, height);
                        }
                    }

                    canvas.setColor(oldColor);
                }

                // When the sprite is hidden, highlights are still drawn but no touch area is
                // registered.
                if (!visible) {
                    return null;
                }

                int[] margins = frameMargins[kind];
                if (layout != null && layout.pad != null) {
                    margins = layout.pad;
                }

                int left = x - margins[0];
                int right = x + width + margins[1];
                int top = y - margins[2];
                int bottom = y + height + margins[3];
                switch (kind) {
                    // Kind 8 loses its right padding while another task is stacked on top.
                    case 8:
                        if (sceneController.getTopTask() != sceneController.getCurrentTask()) {
                            right = x + width;
                        }
                        break;
                    // Kind 9 loses its left padding when a kind 8 item already exists, so the two
                    // do not compete.
                    case 9:
                        if (findItem(8) != null) {
                            left = x;
                        }
                        break;
                    case 11:
                        if (hasTimer) {
                            right += 120;
                        }
                        break;
                    case 12:
                    case 14:
                    case 15:
                        // A selected list gets flag 8, and a layout is created for it if it had
                        // none. An unselected list instead reaches 20 units further up and down.
                        if (isSlotSelected(kind, value)) {
                            if (layout == null) {
                                layout = new HudLayout();
                            }

                            layout.flags |= 8;
                        } else {
                            top -= 20;
                            bottom += 20;
                        }
                        break;
                    case 13: {
                        // keep the arrow area clear of list items
                        int count = getItemCount();
                        for (int index = 0; index < count; index++) {
                            HudItem other = getItem(index);
                            if (other.kind == 2 || other.kind == 3) {
                                // The low 16 bits of the value give the side. For side 0 the top
                                // edge is pushed below any intersecting kind 2 or 3 item; for side
                                // 1 the bottom edge is pulled up to that item's top.
                                int side = value & 0xffff;
                                if (side == 0 && intersects(left, top, right - left, bottom - top, other.x, other.y, other.w, other.h)) {
                                    top = other.y + other.h;
                                }

                                if (side == 1 && intersects(left, top, right - left, bottom - top, other.x, other.y, other.w, other.h)) {
                                    bottom = other.y;
                                }
                            }
                        }
                        break;
                    }
                    case 19:
                        // A selected slider takes the whole sprite as its touch area so the drag
                        // can continue anywhere.
                        if (isSlotSelected(kind, value)) {
                            layout.flags |= 8;
                            left = 0;
                            top = 0;
                            right = getScaledWidth();
                            bottom = getScaledHeight();
                        }
                        break;
                    default:
                        break;
                }

                // Moves the area by the canvas offset, converted to units and adjusted for the
                // current zoom. Example: offset 30, scale 200 and zoom 200 give a shift of 15.
                if (canvas != null) {
                    int[] offset = canvas.getOffset();
                    double ratio = (double) getScale() / canvas.getZoom();
                    int shiftX = (int) (offset[0] * 100 / getScale() * ratio);
                    int shiftY = (int) (ratio * (offset[1] * 100 / getScale()));
                    left += shiftX;
                    right += shiftX;
                    top += shiftY;
                    bottom += shiftY;
                }

                // Kinds whose column 5 is 1 are clamped to the sprite's extent in units at the
                // current zoom, unless flag 0x20 is set. Example: a width of 800 at zoom equal to
                // scale 200 caps right at 400.
                if (frameMargins[kind][5] == 1 && (layout == null || (layout.flags & 0x20) == 0)) {
                    int zoom;
                    if (canvas != null) {
                        zoom = canvas.getZoom() * getScale() / unitZoom(canvas);
                    } else {
                        zoom = getScale();
                    }

                    int maxX = getWidth() * 100 / zoom;
                    int maxY = getHeight() * 100 / zoom;
                    if (left < 0) {
                        left = 0;
                    }

                    if (top < 0) {
                        top = 0;
                    }

                    if (right > maxX) {
                        right = maxX;
                    }

                    if (bottom > maxY) {
                        bottom = maxY;
                    }
                }

                int areaWidth = right - left;
                int areaHeight = bottom - top;
                // Rescales the area about the translation point when the canvas zoom differs from
                // unitZoom(canvas). Example: zoom 150, scale 100, left 40, translateX 10 gives (40
                // - 10) * 1.5 + 10 = 55, and width 100 becomes 150.
                if (canvas != null && canvas.getZoom() != unitZoom(canvas)) {
                    double zoom = (double) canvas.getZoom() / unitZoom(canvas);
                    left = (int) ((left - translateX) * zoom) + translateX;
                    top = (int) ((top - translateY) * zoom) + translateY;
                    areaWidth = (int) (areaWidth * zoom);
                    areaHeight = (int) (zoom * areaHeight);
                }

                // The origin keeps the position before padding, and the registered rectangle is
                // the padded one.
                item = addItem(kind, left, top, areaWidth, areaHeight, value, layout);
                item.setOrigin(x, y);
                // A kind is split against another when either side's mask holds the other's kind
                // bit. The mask of a kind whose column 4 is 1 includes its own bit, and a layout's
                // mask adds further kinds.
                int ownMask = 0;
                if (frameMargins[kind][4] == 1) {
                    ownMask = 1 << kind;
                }

                int mask = layout != null ? ownMask | layout.mask : ownMask;
                int count = getItemCount();

                // split overlapping touch areas between the two items
                for (int index = 0; index < count; index++) {
                    HudItem other = getItem(index);
                    if (other != item) {
                        int otherMask = 0;
                        if (frameMargins[other.kind][4] == 1) {
                            otherMask = 1 << other.kind;
                        }

                        if (other.info != null) {
                            otherMask |= other.info.mask;
                        }

                        // Only items on the same layer that actually intersect are trimmed.
                        if (((otherMask & 1 << item.kind) != 0 || (1 << other.kind & mask) != 0) && item.getLayer() == other.getLayer()
                                && intersects(item.x, item.y, item.w, item.h, other.x, other.y, other.w, other.h)) {
                            // Overlap depth along each axis, taken from whichever item starts
                            // first. Example: item at x 0 width 50 and other at x 40 width 30 give
                            // overlapX 10.
                            int overlapX = item.w - (other.x - item.x);
                            if (other.x < item.x) {
                                overlapX = other.w - (item.x - other.x);
                            }

                            int overlapY = item.h - (other.y - item.y);
                            if (other.y < item.y) {
                                overlapY = other.h - (item.y - other.y);
                            }

                            // The split goes along the shallower overlap. Identical columns force
                            // a vertical split and identical rows a horizontal one; the row test
                            // comes second, so identical rectangles split horizontally.
                            boolean horizontal = overlapX < overlapY;
                            if (item.x == other.x && item.w == other.w) {
                                horizontal = false;
                            }

                            if (item.y == other.y && item.h == other.h) {
                                horizontal = true;
                            }

                            if (horizontal) {
                                HudItem leftItem;
                                HudItem rightItem;
                                if (other.x < item.x) {
                                    leftItem = other;
                                    rightItem = item;
                                } else {
                                    leftItem = item;
                                    rightItem = other;
                                }

                                // The first item gives up the floor of half the overlap and the
                                // second starts the remaining part later, so their edges meet
                                // exactly. Example: overlap 11 takes 5 off the left item and moves
                                // the right one 6 right.
                                leftItem.w -= overlapX / 2;
                                int shift = overlapX - overlapX / 2;
                                rightItem.x += shift;
                                rightItem.w -= shift;
                            } else {
                                HudItem upperItem;
                                HudItem lowerItem;
                                if (other.y < item.y) {
                                    upperItem = other;
                                    lowerItem = item;
                                } else {
                                    upperItem = item;
                                    lowerItem = other;
                                }

                                upperItem.h -= overlapY / 2;
                                int shift = overlapY - overlapY / 2;
                                lowerItem.y += shift;
                                lowerItem.h -= shift;
                            }
                        }
                    }
                }
            } finally {
                if (canvas != null) {
                    canvas.translate(translateX, translateY);
                }
            }
        }

        return item;
    }

    /**
     * The setting id is the key with its low 16 bits cleared, read from the current task with 0 as
     * default. Example: 0x00030002 reads setting 0x00030000.
     */
    private int getSlotValue(int key) {
        return sceneController.getCurrentTask().getSettingValue((65535 & key) ^ key, 0);
    }

    /**
     * An id of 0 skips the direct write, but linked settings are still applied. Each entry of the
     * item's links names a setting id in its upper bits, and BitOps.unpack(link)[1] gives the
     * value to write.
     */
    private void setSlotValue(int key, int value, HudItem item) {
        int data = (65535 & key) ^ key;
        Task task = sceneController.getCurrentTask();
        if (data != 0) {
            task.setSettingValue(data, value);
        }

        if (item != null && item.info != null && item.info.links != null) {
            int[] links = item.info.links;

            for (int index = 0; index < links.length; ++index) {
                int link = links[index];
                int linkKey = (65535 & link) ^ link;
                int linkValue = BitOps.unpack(link)[1];
                task.setSettingValue(linkKey, linkValue);
            }
        }

    }

    /**
     * Writes BitOps.unpack(key)[1] into the setting named by the key's upper bits, followed by any
     * links of the item.
     */
    private void applyEffect(int key, HudItem item) {
        int maskedKey = (65535 & key) ^ key;
        int slotValue = BitOps.unpack(key)[1];
        this.setSlotValue(maskedKey, slotValue, item);
    }

    /**
     * With frame -1 the particle gets no image. Otherwise it gets the icon plus a six-float array:
     * display width and height at 0.75, then the source x, y, width and height scaled to the real
     * image. The spawn point is shifted by the frame's 0.75 offset.
     */
    public final Particle spawnEffect(int type, int x, int y, int frame, HudItem item) {
        Particle particle;
        if (frame == -1) {
            particle = effects.spawn(this, type, x, y, item, null);
        } else {
            int[] rect = frameRects[frame];
            float scale = (float) icons[rect[0]].getWidth() / iconScales[rect[0]];
            Object[] params = {icons[rect[0]],
                    new float[]{rect[5] * 0.75F, rect[6] * 0.75F, rect[3] * scale, rect[4] * scale, rect[5] * scale, scale * rect[6]}};
            particle = effects.spawn(this, type, rect[1] * 0.75F + x, y + rect[2] * 0.75F, item, params);
        }
        return particle;
    }

    @Override
    protected final void onTouch(HudEvent event) {
        HudItem target = event.item;
        // When the current task is a TouchFilter, that filter can veto the event before any kind
        // is handled.
        if (!(sceneController.getCurrentTask() instanceof TouchFilter) || ((TouchFilter) sceneController.getCurrentTask()).acceptEvent(event)) {
            switch (target.kind) {
                case 0: {
                    int action = event.action;
                    int key = target.value;
                    switch (action) {
                        case 1:
                            // 1048576 is 1 << 20, the same bit as the default key 20.
                            uiManager.tapKey(1048576);
                            return;
                        case 2:
                            // Writes the item's value into setting 196608.
                            setSlotValue(196608, key, event.item);
                            return;
                        default:
                            return;
                    }
                }
                case 1:
                case 18:
                case 29: {
                    int action = event.action;
                    int key = target.value;
                    // Kind 29 holds a key: action 0 presses it or applies the setting, and actions
                    // 6 and 10 release it and spawn a sideways particle. Kinds 1 and 18 react only
                    // to action 5 with a tap. The particle uses frame 3 when the item's direction
                    // is nonzero and 2 otherwise, and moves right at 10 unless the key is 16.
                    boolean pressable = target.kind == 29;
                    HudItem item = event.item;
                    if (pressable) {
                        if (key == 0) {
                            key = 20;
                        }
                        boolean isKey = BitOps.unpack(key)[0] == 0;
                        switch (action) {
                            case 0:
                                if (isKey) {
                                    uiManager.pressKey(1 << key);
                                    return;
                                }
                                applyEffect(key, event.item);
                                return;
                            case 6:
                            case 10: {
                                if (isKey) {
                                    uiManager.releaseKey(1 << key);
                                }
                                Particle particle = spawnEffect(0, item.anchorX, item.anchorY, item.direction != 0 ? 3 : 2, item);
                                particle.velocityX = 10.0F;
                                if (key == 16) {
                                    particle.velocityX *= -1.0F;
                                }
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    switch (action) {
                        case 5: {
                            uiManager.tapKey(1 << key);
                            Particle particle = spawnEffect(0, item.anchorX, item.anchorY, item.direction != 0 ? 3 : 2, item);
                            particle.velocityX = 10.0F;
                            if (key == 16) {
                                particle.velocityX *= -1.0F;
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                case 2: {
                    int action = event.action;
                    int key = target.value;
                    switch (action) {
                        case 1:
                        case 2:
                            applyEffect(key, event.item);
                            if (action == 1) {
                                uiManager.tapKey(1048576);
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 3:
                case 25: {
                    int action = event.action;
                    int key = target.value;
                    HudItem item = event.item;
                    // A layout whose bounds hold just Integer.MAX_VALUE suppresses the confirm
                    // tap, and flag 0x400 silences it as well.
                    boolean shouldTap = item.info != null && item.info.bounds != null && item.info.bounds.length == 1
                            ? item.info.bounds[0] != Integer.MAX_VALUE : true;
                    boolean silent = event.item.info != null && (event.item.info.flags & 0x400) != 0;
                    switch (action) {
                        case 1:
                        case 2:
                            applyEffect(key, event.item);
                            if (action == 1) {
                                // The setting is applied first. After that, the first tap on a
                                // focusable item only makes it the selected one, and a second tap
                                // on the same item sends the confirm tap.
                                if (item.hasFlag(16) && selectedId != item.getId()) {
                                    selectedId = event.item.getId();
                                    return;
                                }
                                if (shouldTap && !silent) {
                                    uiManager.tapKey(1048576);
                                    return;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 4:
                    handleKeyAction(event.action, target.value, event);
                    return;
                case 5:
                case 31:
                case 32: {
                    int action = event.action;
                    int key = target.value;
                    if (key == 0) {
                        key = 20;
                    }
                    boolean isKey = BitOps.unpack(key)[0] == 0;
                    switch (action) {
                        case 0:
                            if (isKey) {
                                uiManager.pressKey(1 << key);
                                return;
                            }
                            applyEffect(key, event.item);
                            return;
                        case 6:
                        case 10:
                            if (isKey) {
                                uiManager.releaseKey(1 << key);
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 6: {
                    int action = event.action;
                    int key = target.value;
                    if (key == 0) {
                        key = 20;
                    }
                    boolean isKey = BitOps.unpack(key)[0] == 0;
                    switch (action) {
                        case 0:
                            if (isKey) {
                                uiManager.pressKey(1 << key);
                                return;
                            }
                            applyEffect(key, event.item);
                            return;
                        default:
                            return;
                    }
                }
                case 7: {
                    int action = event.action;
                    int key = target.value;
                    if (key == 0) {
                        key = 20;
                    }
                    boolean isKey = BitOps.unpack(key)[0] == 0;
                    switch (action) {
                        case 1:
                            if (isKey) {
                                uiManager.pressKey(1 << key);
                                return;
                            }
                            applyEffect(key, event.item);
                            return;
                        default:
                            return;
                    }
                }
                case 8: {
                    int action = event.action;
                    int key = target.value;
                    switch (action) {
                        case 1:
                        case 2:
                            // Without a kind 9 item on screen this behaves like a plain button.
                            // Otherwise it acts only when the setting differs from the value's low
                            // 16 bits, tapping 1 << 16 before applying.
                            if (findItem(9) == null) {
                                applyEffect(key, event.item);
                                if (action == 1) {
                                    uiManager.tapKey(1048576);
                                }
                                return;
                            }
                            if (getSlotValue(key) != (0xffff & key)) {
                                uiManager.tapKey(65536);
                                applyEffect(key, event.item);
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 9: {
                    int action = event.action;
                    int key = target.value;
                    switch (action) {
                        case 1:
                        case 2:
                            applyEffect(key, event.item);
                            if (action == 1) {
                                uiManager.tapKey(1048576);
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 10: {
                    int action = event.action;
                    int key = target.value;
                    HudItem item = event.item;
                    switch (action) {
                        case 1:
                        case 2:
                            applyEffect(key, event.item);
                            if (action == 1) {
                                if (item.hasFlag(16) && selectedId != item.getId()) {
                                    selectedId = event.item.getId();
                                    return;
                                }
                                uiManager.tapKey(1048576);
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 11: {
                    int action = event.action;
                    int key = target.value;
                    HudItem item = event.item;
                    boolean shouldTap = false;
                    if (item.info != null && item.info.bounds != null && item.info.bounds.length == 1) {
                        if (item.info.bounds[0] != Integer.MAX_VALUE) {
                            shouldTap = true;
                        }
                    } else {
                        shouldTap = true;
                    }
                    switch (action) {
                        case 1:
                        case 2:
                            applyEffect(key, event.item);
                            if (action == 1) {
                                if (item.hasFlag(16) && selectedId != item.getId()) {
                                    selectedId = event.item.getId();
                                    return;
                                }
                                if (shouldTap) {
                                    uiManager.tapKey(1048576);
                                    return;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 12:
                case 14:
                case 15: {
                    int action = event.action;
                    int key = target.value;
                    HudItem item = event.item;
                    int[] bounds = event.item.info.bounds;
                    int total = bounds[0];
                    int visibleCount = bounds[1];
                    int linkedKey;
                    if (2 < bounds.length) {
                        linkedKey = bounds[2];
                    } else {
                        linkedKey = -1;
                    }
                    // Action 8 scrolls relative to the current first row and action 9 jumps to an
                    // absolute row. Other actions change nothing. The result is held to the range
                    // 0 to total - visible. Example: total 20, visible 5, position 3 and amount 20
                    // give 15.
                    int position = Integer.MAX_VALUE;
                    switch (action) {
                        case 8:
                            position = getSlotValue(key) + event.amount;
                            break;
                        case 9:
                            position = event.amount;
                            break;
                        default:
                            break;
                    }
                    if (position != Integer.MAX_VALUE) {
                        if (position > total - visibleCount) {
                            position = total - visibleCount;
                        }
                        if (position < 0) {
                            position = 0;
                        }
                        if (getSlotValue(key) != position) {
                            int moved = position - getSlotValue(key);
                            setSlotValue(key, position, event.item);
                            // A linked cursor setting follows the move, twice as far for kind 14.
                            // It is never lower than 0, and for other kinds never higher than
                            // total - 1. Example: a cursor at 4 moved by -6 ends at 0.
                            if (linkedKey != -1) {
                                int linkedValue = 0;
                                int linkedCurrent = getSlotValue(linkedKey);
                                if (item.kind == 14) {
                                    int next = linkedCurrent + moved * 2;
                                    if (next >= 0) {
                                        linkedValue = next;
                                    }
                                } else {
                                    int next = linkedCurrent + moved;
                                    if (next >= 0) {
                                        linkedValue = next;
                                    }
                                    if (linkedValue >= total) {
                                        linkedValue = total - 1;
                                    }
                                }
                                setSlotValue(linkedKey, linkedValue, event.item);
                            }
                            return;
                        }
                    }
                    return;
                }
                case 13: {
                    int action = event.action;
                    int key = target.value;
                    HudLayout info = event.item.info;
                    int total = info.bounds[0];
                    int visibleCount = info.bounds[1];
                    int cursorKey;
                    if (2 < info.bounds.length) {
                        cursorKey = info.bounds[2];
                    } else {
                        cursorKey = -1;
                    }
                    // Moves the cursor one row toward the arrow's side within 0 to total - 1,
                    // scrolls the window until the cursor is visible, then pulls the window back
                    // while it runs past the end. Example: total 10, visible 4, window 5, cursor 8
                    // and side 1 give cursor 9 and window 6.
                    if (cursorKey != -1) {
                        int side = 0xffff & key;
                        switch (action) {
                            case 13:
                                if (side == 0 && getSlotValue(cursorKey) > 0) {
                                    setSlotValue(cursorKey, getSlotValue(cursorKey) - 1, event.item);
                                }
                                if (side == 1 && getSlotValue(cursorKey) < total - 1) {
                                    setSlotValue(cursorKey, getSlotValue(cursorKey) + 1, event.item);
                                }
                                if (getSlotValue(cursorKey) >= getSlotValue(key) + visibleCount) {
                                    setSlotValue(key, getSlotValue(cursorKey) - (visibleCount - 1), event.item);
                                }
                                if (getSlotValue(cursorKey) < getSlotValue(key)) {
                                    setSlotValue(key, getSlotValue(cursorKey), event.item);
                                }
                                while (getSlotValue(key) > 0 && total < getSlotValue(key) + visibleCount) {
                                    setSlotValue(key, getSlotValue(key) - 1, event.item);
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                // Kind 16 is the full-sprite catcher that onPaint adds while an item has focus. A
                // touch that findPending does not place on a scroll list or on the selected item
                // clears the focus. For action 0 this also happens when nothing is selected.
                case 16: {
                    int action = event.action;
                    switch (action) {
                        case 0:
                            tickCounter = 0;
                            if (findPending(12, 0) == null && findPending(14, 0) == null && findPending(15, 0) == null
                                    && (selectedId == -1L || findPendingById(selectedId, 0) == null)) {
                                resetState();
                            }
                            return;
                        case 1:
                            if (selectedId != -1L && findPending(12, 1) == null && findPending(14, 1) == null && findPending(15, 1) == null
                                    && findPendingById(selectedId, 1) == null) {
                                resetState();
                            }
                            return;
                        case 7:
                            if (selectedId != -1L && findPendingById(selectedId, 7) == null) {
                                resetState();
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 17:
                    return;
                case 19: {
                    int action = event.action;
                    int key = target.value;
                    switch (action) {
                        case 9:
                            setSlotValue(key, event.value, event.item);
                            return;
                        default:
                            return;
                    }
                }
                case 20:
                    handleKeyAction(event.action, target.value, event);
                    return;
                case 21:
                    handleKeyAction(event.action, target.value, event);
                    return;
                case 22: {
                    int action = event.action;
                    int key = target.value;
                    switch (action) {
                        case 13:
                            applyEffect(key, event.item);
                            return;
                        default:
                            return;
                    }
                }
                case 23:
                case 30: {
                    int action = event.action;
                    int key = target.value;
                    boolean pressable = target.kind == 30;
                    HudItem item = event.item;
                    if (pressable) {
                        if (key == 0) {
                            key = 20;
                        }
                        boolean isKey = BitOps.unpack(key)[0] == 0;
                        switch (action) {
                            case 0:
                                if (isKey) {
                                    uiManager.pressKey(1 << key);
                                    return;
                                }
                                applyEffect(key, event.item);
                                return;
                            case 6:
                            case 10: {
                                if (isKey) {
                                    uiManager.releaseKey(1 << key);
                                }
                                Particle particle = spawnEffect(0, item.anchorX, item.anchorY, item.direction == 2 ? 14 : 15, item);
                                particle.velocityY = 10.0F;
                                if (key == 17) {
                                    particle.velocityY *= -1.0F;
                                }
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    switch (action) {
                        case 5: {
                            uiManager.tapKey(1 << key);
                            Particle particle = spawnEffect(0, item.anchorX, item.anchorY, item.direction == 2 ? 14 : 15, item);
                            particle.velocityY = 10.0F;
                            if (key == 17) {
                                particle.velocityY *= -1.0F;
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                case 24: {
                    int action = event.action;
                    int key = target.value;
                    if (action == 2) {
                        applyEffect(key, event.item);
                    }
                    return;
                }
                case 26: {
                    int action = event.action;
                    int key = target.value;
                    // Gauge buttons respond only once fully slid in and only for a nonzero key.
                    // When the root task has id 2 and the key is not 20, actions 0, 2 and 13 press
                    // and actions 1, 3, 6 and 10 release. Otherwise only action 0 presses and 6 or
                    // 10 release. Every release marks the slot for its press particle.
                    if (5 <= gaugeAnimA && key != 0) {
                        if (sceneController.getTask(0).getTaskId() == 2 && key != 20) {
                            switch (action) {
                                case 0:
                                case 2:
                                case 13:
                                    uiManager.pressKey(1 << key);
                                    return;
                                case 1:
                                case 3:
                                case 6:
                                case 10:
                                    for (int index = 0; index < slotOrder.length; index++) {
                                        if (slotOrder[index] == key) {
                                            slotPressed[index] = true;
                                        }
                                    }
                                    uiManager.releaseKey(1 << key);
                                    return;
                                default:
                                    return;
                            }
                        }
                        switch (action) {
                            case 0:
                                uiManager.pressKey(1 << key);
                                return;
                            case 6:
                            case 10:
                                for (int index = 0; index < slotOrder.length; index++) {
                                    if (slotOrder[index] == key) {
                                        slotPressed[index] = true;
                                    }
                                }
                                uiManager.releaseKey(1 << key);
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                case 27: {
                    int action = event.action;
                    switch (action) {
                        case 5:
                            showGauges = !showGauges;
                            return;
                        default:
                            return;
                    }
                }
                case 33: {
                    int action = event.action;
                    int key = target.value;
                    HudItem item = event.item;
                    switch (action) {
                        case 1:
                        case 2:
                            applyEffect(key, event.item);
                            if (action == 1) {
                                if (item.hasFlag(16) && selectedId != item.getId()) {
                                    selectedId = event.item.getId();
                                    return;
                                }
                                uiManager.tapKey(1048576);
                            }
                            return;
                        default:
                            return;
                    }
                }
                default:
                    return;
            }
        }
    }

    /**
     * Creates the singleton on first use. The static drawing and layout helpers rely on this
     * having happened.
     */
    public static GameHud getInstance() {
        if (instance == null) {

            instance = new GameHud();
        }

        return instance;
    }

    /**
     * Decodes each listed image from the archive. If a read or decode throws, the loop stops and
     * the remaining entries of icons stay null.
     */
    public static void loadIcons(ResourceArchive archive) {
        try {
            icons = new RenderImage[iconFileNames.length];

            for (int index = 0; index < icons.length; ++index) {
                icons[index] = RenderImage.decode(archive.readBytes(iconFileNames[index]));
            }
        } catch (Exception e) {
        }

    }

    /**
     * Registers a full-sprite item of the given kind with value 0, drawing nothing.
     */
    public static HudItem createButton(int kind) {
        return instance.buildButton(null, kind, 0, 0, instance.getScaledWidth(), instance.getScaledHeight(), 0, null);
    }

    @Override
    public final void onUpdate(RenderCanvas canvas) {
        super.onUpdate(canvas);
    }

    @Override
    public final void onPaint(RenderCanvas canvas) {
        // Scans the items registered this frame. Among the kind 11 rows it keeps the lowest and
        // highest order number, from BitOps.unpack(value)[1], along with the last kind 12 or 15
        // list and the last focused item.
        HudItem topItem = null;
        HudItem bottomItem = null;
        HudItem scrollItem = null;
        HudItem focusedItem = null;
        int count = this.getItemCount();
        for (int index = 0; index < count; ++index) {
            HudItem item = this.getItem(index);
            if (item.kind != 12 && item.kind != 15) {
                if (item.kind == 11) {
                    short order = BitOps.unpack(item.value)[1];
                    if (topItem == null || BitOps.unpack(topItem.value)[1] > order) {
                        topItem = item;
                    }

                    if (bottomItem == null || BitOps.unpack(bottomItem.value)[1] < order) {
                        bottomItem = item;
                    }
                }
            } else {
                scrollItem = item;
            }

            if (item.hasFlag(16)) {
                focusedItem = item;
            }
        }

        // The first and last rows reach 10 units further out. bottomItem is set whenever topItem
        // is.
        if (topItem != null) {
            topItem.y -= 10;
            topItem.h += 10;
        }

        if (bottomItem != null) {
            bottomItem.h += 10;
        }

        // Adds kind 13 scroll arrows, using a copy of the list's bounds: one from the sprite's top
        // down to the first row, one 240 tall below the last row. Each is added only while its
        // neighbouring row or the arrow itself is hovered. OR-ing 0 or 1 into the value supplies
        // the side that onTouch reads back from the low bits.
        if (topItem != null && scrollItem != null) {
            int[] bounds = new int[scrollItem.info.bounds.length];
            System.arraycopy(scrollItem.info.bounds, 0, bounds, 0, bounds.length);
            HudLayout layout = HudLayout.withBounds(bounds);
            if (isSlotHovered(11, topItem.value) || isSlotHovered(13, scrollItem.value | 0)) {
                this.addItem(13, topItem.x, 0, topItem.w, topItem.y, scrollItem.value | 0, layout);
            }

            if (isSlotHovered(11, bottomItem.value) || isSlotHovered(13, scrollItem.value | 1)) {
                this.addItem(13, bottomItem.x, bottomItem.h + bottomItem.y, bottomItem.w, 240, scrollItem.value | 1, layout);
            }
        }
        // A focused item adds the kind 16 catcher over the whole sprite, so a touch anywhere else
        // can clear the focus.
        if (focusedItem != null) {
            this.addItem(16, 0, 0, this.getScaledWidth(), this.getScaledHeight(), 0, HudLayout.withFlags(1));
        }

        int oldX = canvas.translateX();
        int oldY = canvas.translateY();
        int oldZoom = canvas.getZoom();
        // The cursor is drawn in sprite units, with the translation derived from the sprite
        // position; translation and zoom are restored after the queue is drained.
        canvas.translate(this.getX() * 100 / this.application.getScale(), this.getY() * 100 / this.application.getScale());
        canvas.setZoom(this.getScale() + 1);

        // Cursor animation
        for (int index = 0; index < this.pendingRects.size(); ++index) {
            int[] rect = this.pendingRects.elementAt(index);
            if (rect[0] == 0) {
                int rectX = rect[1];
                int rectY = rect[2];
                int rectW = rect[3];
                int rectH = rect[4];
                int divisor;
                // Rectangles larger than 30 by 30 are inset by 4 and 3 and animate at a third of
                // the tick rate instead of half.
                if (rect[3] > 30 && rect[4] > 30) {
                    rectX += 4;
                    rectY += 3;
                    rectW -= 8;
                    rectH -= 6;
                    divisor = 3;
                } else {
                    divisor = 2;
                }

                // Six phases fade the cursor from 0xFF down to 0x60. Example: tickCounter 10 with
                // divisor 3 gives phase 3, alpha 0xA0.
                int phase = this.tickCounter / divisor % 6;

                int alpha;
                if (phase == 0) {
                    alpha = 0xFF;
                } else if (phase == 1) {
                    alpha = 0xE0;
                } else if (phase == 2) {
                    alpha = 0xC0;
                } else if (phase == 3) {
                    alpha = 0xA0;
                } else if (phase == 4) {
                    alpha = 0x80;
                } else {
                    alpha = 0x60;
                }

                // The frame is a 5-wide left cap, a stretched middle and a 5-wide right cap. From
                // phase 1 on, a second copy is drawn that many units further out on every side, so
                // it appears to expand.
                int frameX = rectX + 2;
                int frameY = rectY - 3;
                int frameW = rectW - 4;
                int frameH = rectH + 6;
                canvas.setBlend(1, alpha, 255 - alpha);
                drawFrame(canvas, frameX - 5, frameY, 5.0F, frameH, 8);
                drawFrame(canvas, (float) frameX, (float) frameY, (float) frameW, (float) frameH, 9);
                drawFrame(canvas, frameX + frameW, frameY, 5.0F, frameH, 10);
                if (phase > 0) {
                    drawFrame(canvas, frameX - 5 - phase, frameY - phase, 5.0F, phase * 2 + frameH, 8);
                    drawFrame(canvas, (float) (frameX - phase), (float) (frameY - phase), (float) (phase * 2 + frameW), (float) (phase * 2 + frameH), 9);
                    drawFrame(canvas, frameX + frameW + phase, frameY - phase, 5.0F, phase * 2 + frameH, 10);
                }

                canvas.setBlend(0, 255, 0);
                // The counter advances once per queued rectangle, not once per frame.
                this.tickCounter = (this.tickCounter + 1) % Integer.MAX_VALUE;
            }
        }

        this.pendingRects.removeAllElements();
        this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
        canvas.setZoom(oldZoom);
        canvas.translate(oldX, oldY);
        super.onPaint(canvas);
    }

    @Override
    public final void onRender(RenderCanvas canvas) {
        // In debug mode (BootForm's toggle) key 0 asks for a capture of the screen.
        if (ServerApi.debugMode && uiManager.isPressed(1)) {
            saveRequested = true;
        }
        if (saveRequested && canvasImage != null) {
            // The storage root is taken from the EXTERNAL_STORAGE2 environment variable, then
            // EXTERNAL_STORAGE, and finally the platform's external directory.
            if (Environment.getExternalStorageState().equals("mounted")) {
                String root = System.getenv("EXTERNAL_STORAGE2");
                if (root == null) {
                    root = System.getenv("EXTERNAL_STORAGE");
                }
                String basePath = root == null ? Environment.getExternalStorageDirectory().getPath() : root;
                File dir = new File(basePath + "/examplestudio/");
                dir.mkdirs();
                Date date = new Date();
                String fileName = saveFileName;
                if (fileName == null) {
                    // The timestamp name has a four-digit year and two-digit month, day, hour,
                    // minute and second. The deprecated Date getters need 1900 added to the year
                    // and 1 to the month.
                    fileName = String.format("%4d%02d%02d-%02d%02d%02d.png", date.getYear() + 1900, date.getMonth() + 1,
                            date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
                }
                String path = dir.getAbsolutePath() + "/" + fileName;
                Bitmap bitmap = null;
                FileOutputStream stream = null;
                try {
                    Bitmap source = canvasImage.getBitmap();
                    // savePercent 0 composes a screen-sized image: a black background, the scene
                    // image at the sprite's place, then what the sub panel draws over it.
                    if (savePercent == 0) {
                        RenderImage image = RenderImage.createBitmapImage(uiManager.getWidth(), uiManager.getHeight(), false, Bitmap.Config.ARGB_8888);
                        RenderCanvas imageCanvas = image.getCanvas();
                        imageCanvas.setColor(0, 0, 0);
                        imageCanvas.fillRect(0.0F, 0.0F, image.getWidth(), image.getHeight());
                        imageCanvas.drawScaledRegion(canvasImage, getX(), getY(), getWidth(), getHeight(), 0, 0, canvasImage.getWidth(), canvasImage.getHeight());
                        LayoutInfo.getInstance().onRender(imageCanvas);
                        bitmap = image.getBitmap();
                    } else {
                        bitmap = Bitmap.createScaledBitmap(source, source.getWidth() * savePercent / 100,
                                source.getHeight() * savePercent / 100, true);
                    }
                    stream = new FileOutputStream(path);
                    String lowerName = fileName.toLowerCase();
                    // A .jpg or .jpeg name selects JPEG and any other name PNG, both at quality
                    // 100. A false result from compress goes to the failure branch.
                    boolean compressed = bitmap.compress(lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")
                            ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, stream);
                    if (!compressed) {
                        throw new Exception("compress result=" + compressed);
                    }
                    stream.flush();
                    // The outcome is reported by posting a task to the application's handler
                    // rather than from inside this render call.
                    lastSavedPath = dir.getAbsolutePath() + "/\n" + fileName;
                    application.getHandler().post(new CaptureSavedTask(this));
                } catch (Exception e) {
                    e.printStackTrace();
                    lastSavedPath = "\u30ad\u30e3\u30d7\u30c1\u30e3\u306b\u5931\u6557\u3057\u307e\u3057\u305f\n" + e;
                    application.getHandler().post(new CaptureFailedTask(this));
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                        }
                    }
                    // The saved bitmap is recycled in every case. saveRequested is cleared in the
                    // finally block so a failed capture is not retried on every frame.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    saveRequested = false;
                }
            } else {
                lastSavedPath = "SD\u30ab\u30fc\u30c9\u304c\u3042\u308a\u307e\u305b\u3093";
                application.getHandler().post(new NoStorageTask(this));
                saveRequested = false;
            }
        }

        int scale = this.application.getScale();
        int sWidth = this.getWidth() * 100 / scale;
        int sHeight = this.getHeight() * 100 / scale;
        // The image is sized in units, for example 800 pixels at scale 200 gives 400. A size
        // change releases the old canvas and image and marks the tasks dirty. When the root task
        // has id 2 it is also reset as a GameForm.
        if (this.canvasImage == null || this.canvasImage.getWidth() != sWidth || this.canvasImage.getHeight() != sHeight) {
            if (this.canvasImage != null) {
                this.canvas.release();
                this.canvasImage.recycle();
            }
            this.canvasImage = RenderImage.createImage(sWidth, sHeight);
            this.canvas = this.canvasImage.getCanvas();
            BaseTask scene = this.sceneController.getTask(0);
            this.sceneController.markDirty();
            if (scene.getTaskId() == 2) {
                ((GameForm) scene).resetState();
            }
        }

        // prepareCanvas may hand back a different canvas object, so the field is reassigned before
        // the tasks draw.
        this.canvas = this.uiManager.prepareCanvas(this.canvas);
        this.canvas.setState(this.paint);
        this.sceneController.drawTasks(this.canvas);
        this.uiManager.finishCanvas(this.canvas);
        canvas.drawScaledRegion(this.canvasImage, this.getX(), this.getY(), this.getWidth(), this.getHeight(), 0, 0, this.canvasImage.getWidth(), this.canvasImage.getHeight());
        drawControls(canvas);
        if (ServerApi.debugMode) {
            BaseTask current = this.sceneController.getCurrentTask();
            if (current != null && current.getTaskId() != 0) {
                GameState.getInstance().drawNumber(canvas, 42, (long) this.sceneController.frameElapsedMs, 10, (int) (GameForm.scrollY * getScale() / 100.0F));
            }
        }

        // Debug lines mark the scroll position with a red crosshair and print its pixel
        // coordinates 60 above the crossing.
        if (LayoutInfo.getInstance().debugLines) {
            canvas.setColor(255, 0, 0);
            canvas.drawLine(getX(), getY() + scrollY * getScale() / 100.0F, getX() + getWidth(), getY() + scrollY * getScale() / 100.0F);
            canvas.drawLine(getX() + scrollX * getScale() / 100.0F, getY(), getX() + scrollX * getScale() / 100.0F, getY() + getHeight());
            int pointX = (int) (getX() + scrollX * getScale() / 100.0F);
            int pointY = (int) (getY() + scrollY * getScale() / 100.0F);
            canvas.drawText(pointX + "," + pointY, pointX, pointY - 60, 2);
        }
    }

    private void drawControls(RenderCanvas canvas) {
        // Gauges exist only when the sub panel mode is 2. In any other mode both animations snap
        // back to 0.
        if (LayoutInfo.getInstance().getMode() != 2) {
            gaugeAnimB = 0;
            gaugeAnimA = 0;
        } else {
            BaseTask rootTask = this.sceneController.getTask(0);

            boolean active = this.showGauges || rootTask.getTaskId() == 3;

            // While inactive both counters fall by 1 here. The panel step at the end lowers
            // gaugeAnimB once more whenever the root task is not 3, so it can fall by 2 in a
            // frame.
            if (!this.showGauges && rootTask.getTaskId() != 3) {
                gaugeAnimB--;
                if (gaugeAnimB < 0) {
                    gaugeAnimB = 0;
                }

                gaugeAnimA--;
                if (gaugeAnimA < 0) {
                    gaugeAnimA = 0;
                }
            }

            int width = this.getWidth();
            int top = (GameForm.scrollY + 15) * this.getScale() / 100;

            if (LayoutInfo.getInstance().getMode() == 2) {
                SpriteSheet sheets = GameState.getInstance().iconBank;
                // ratio converts part coordinates of set 86 into image pixels. The toggle is drawn
                // one and a half times its size, offset from the right edge of the sprite, and
                // registered as a kind 27 button.
                int[] base = sheets.sets[86].getPart(0, 0);
                float ratio = (float) sheets.images[base[1]].getHeight() / base[5];
                int[] toggle = sheets.sets[88].getPart(this.showGauges ? 1 : 0, 0);
                int offsetX = (int) (toggle[6] * ratio);
                int offsetY = (int) (toggle[7] * ratio);
                int toggleWidth = (int) (toggle[4] * ratio);
                int toggleHeight = (int) (toggle[5] * ratio);
                int toggleX = offsetX * 15 / 10;
                int toggleY = offsetY * 15 / 10;
                int toggleW = toggleWidth * 15 / 10;
                int toggleH = toggleHeight * 15 / 10;
                canvas.drawScaledRegion(sheets.images[toggle[1]], width + toggleX, top + toggleY, toggleW, toggleH, (int) (toggle[2] * ratio), (int) (toggle[3] * ratio), (int) (toggle[4] * ratio), (int) (toggle[5] * ratio));
                drawButton(canvas, 27, width + toggleX, top + toggleY, toggleW, toggleH);
            }


            if (active || this.gaugeAnimA != 0) {
                SpriteSheet sheets = GameState.getInstance().iconBank;
                // percent is screen pixels per offscreen unit. panelWidth is the 240-unit center
                // panel in pixels and margin is each side gap. Example: width 1000 with a 400-wide
                // image gives 250, 600 and 200.
                int percent = getWidth() * 100 / canvasImage.getWidth();
                int margin = (this.getWidth() - percent * 240 / 100) / 2;
                int panelWidth = percent * 240 / 100;
                this.getHeight();
                int oldX = canvas.translateX();
                int oldY = canvas.translateY();
                boolean oldClipping = canvas.isClipping();
                canvas.translate(margin, 0);
                canvas.setClipping(true);

                try {
                    int[] base = sheets.sets[86].getPart(0, 0);
                    float ratio = (float) sheets.images[base[1]].getHeight() / base[5];
                    // fit scales the panel parts so the base part spans the sprite's full height.
                    float fit = this.getHeight() / (base[5] * ratio);

                    // side panels slide in from the screen edges
                    for (int part = 0; part < sheets.sets[86].frameCount(); ++part) {
                        int[] frame = sheets.sets[86].getPart(part, 0);
                        int partX = (int) (frame[6] * ratio * fit);
                        int partY = (int) (frame[7] * ratio * fit);
                        int partW = (int) (frame[4] * ratio * fit);
                        int partH = (int) (frame[5] * ratio * fit);
                        // Until gaugeAnimB reaches 5, part 0 slides in from one margin to the left
                        // and part 1 from one margin to the right. Each part after the first is
                        // shifted by a whole panel width.
                        if (this.gaugeAnimB < 5) {
                            if (part == 0) {
                                partX = Interpolator.interpolateInt(partX - margin, partX, 5, this.gaugeAnimB, 100);
                            }

                            if (part == 1) {
                                partX = Interpolator.interpolateInt(partX + margin, partX, 5, this.gaugeAnimB, 100);
                            }
                        }

                        canvas.drawScaledRegion(sheets.images[frame[1]], partX + part * panelWidth, partY, partW, partH, (int) (frame[2] * ratio), (int) (frame[3] * ratio), (int) (frame[4] * ratio), (int) (frame[5] * ratio));
                    }

                    // baseX is where the 240-unit panel starts in units, and scaleX and scaleY
                    // convert pixels back to units for the hit rectangles.
                    int baseX = (this.getScaledWidth() - 240) / 2;
                    float scaleX = (float) this.getScaledWidth() / this.getWidth();
                    float scaleY = (float) this.getScaledHeight() / this.getHeight();
                    int maxRight = Integer.MIN_VALUE;
                    int minLeft = Integer.MAX_VALUE;

                    // Measures the horizontal span of the four left-panel buttons; the last slot
                    // sits on the right panel and is left out.
                    for (int slot = 0; slot < slotOrder.length - 1; ++slot) {
                        int[] frame = sheets.sets[87].getPart(0, slot);
                        int[] offset = slotOffsets[slot];
                        float frameX = frame[6] * ratio;
                        int slotX = (int) ((offset[0] + frameX) * fit);
                        int slotW = (int) (frame[4] * ratio * fit);
                        if (slotX < minLeft) {
                            minLeft = slotX;
                        }

                        if (maxRight < slotX + slotW) {
                            maxRight = slotX + slotW;
                        }
                    }

                    // shrink the buttons when they do not fit into the side margin
                    float span = Math.abs(maxRight - minLeft);
                    if (margin < span) {
                        // Example: margin 200, span 250 and fit 1.2 shrink fit to 0.96.
                        fit = margin / span * fit;
                    }

                    for (int slot = 0; slot < slotOrder.length; ++slot) {
                        boolean pressed;
                        // Key 20 looks pressed while selected, and the other keys while hovered.
                        if (slotOrder[slot] == 20) {
                            pressed = isSlotSelected(26, slotOrder[slot]);
                        } else {
                            pressed = isSlotHovered(26, slotOrder[slot]);
                        }
                        int[] frame = sheets.sets[87].getPart(pressed ? 1 : 0, slot);
                        int shiftX = slotOrder[slot] == 20 ? panelWidth : 0;
                        int[] offset = slotOffsets[slot];
                        int slotX = (int) ((frame[6] * ratio + offset[0]) * fit);
                        int slotY = (int) ((frame[7] * ratio + offset[1]) * fit);
                        int slotW = (int) (frame[4] * ratio * fit);
                        int slotH = (int) (frame[5] * ratio * fit);
                        if (gaugeAnimA < 5) {
                            if (slotOrder[slot] == 20) {
                                slotX = Interpolator.interpolateInt(slotX + margin, slotX, 5, gaugeAnimA, 100);
                            } else {
                                slotX = Interpolator.interpolateInt(slotX - margin, slotX, 5, gaugeAnimA, 100);
                            }
                        }

                        canvas.drawScaledRegion(sheets.images[frame[1]], slotX + shiftX, slotY, slotW, slotH, (int) (frame[2] * ratio), (int) (frame[3] * ratio), (int) (frame[4] * ratio), (int) (frame[5] * ratio));
                        // A release recorded by onTouch spawns one particle with the pressed
                        // artwork. Pixel positions are converted to units by multiplying by 100
                        // and dividing by percent.
                        if (slotPressed[slot]) {
                            slotPressed[slot] = false;
                            int[] pressedFrame = sheets.sets[87].getPart(1, slot);
                            Object[] params = {sheets.images[pressedFrame[1]],
                                    new float[]{slotW * 100 / percent, slotH * 100 / percent, pressedFrame[2] * ratio, pressedFrame[3] * ratio,
                                            pressedFrame[4] * ratio, pressedFrame[5] * ratio}};
                            effects.spawn(this, 0, (slotX + shiftX + canvas.translateX()) * 100 / percent, (canvas.translateY() + slotY) * 100 / percent, null, params);
                        }

                        int[] hitFrame = sheets.sets[87].getPart(pressed ? 1 : 0, slot);
                        // Rectangles are rebuilt from zero, so none are registered until the
                        // slide-in has finished.
                        slotRects[slot][0] = 0;
                        slotRects[slot][1] = 0;
                        slotRects[slot][2] = 0;
                        slotRects[slot][3] = 0;
                        if (this.gaugeAnimA >= 5) {
                            float fitX = scaleX * fit;
                            float fitY = scaleY * fit;
                            // Hit rectangles are in units, offset by baseX. Key 20 moves by the
                            // 240-unit panel width to sit on the right.
                            int hitX = (int) ((hitFrame[6] * ratio + offset[0]) * fitX) + baseX;
                            int hitY = (int) ((hitFrame[7] * ratio + offset[1]) * fitY);
                            int hitW = (int) (fitX * (hitFrame[4] * ratio));
                            int hitH = (int) (hitFrame[5] * ratio * fitY);
                            if (slotOrder[slot] == 20) {
                                hitX += 240;
                            }

                            slotRects[slot][0] = hitX;
                            slotRects[slot][1] = hitY;
                            slotRects[slot][2] = hitW;
                            slotRects[slot][3] = hitH;
                            // enlarge the touch areas of the direction buttons
                            if (slotOrder[slot] == 16 || slotOrder[slot] == 18) {
                                // Keys 16 and 18 triple in height around their center, and 18 also
                                // gains 10 in width. Keys 17 and 19 triple in width; 17 also grows
                                // 10 up and 10 down, and 19 grows 10 down. Example: (100, 50, 20,
                                // 20) for key 17 becomes (80, 40, 60, 40).
                                slotRects[slot][0] = hitX;
                                slotRects[slot][1] = hitY - hitH;
                                slotRects[slot][2] = hitW;
                                slotRects[slot][3] = hitH * 3;
                                if (slotOrder[slot] == 18) {
                                    slotRects[slot][2] += 10;
                                }
                            } else if (slotOrder[slot] == 17 || slotOrder[slot] == 19) {
                                slotRects[slot][0] = hitX - hitW;
                                slotRects[slot][1] = hitY;
                                slotRects[slot][2] = hitW * 3;
                                slotRects[slot][3] = hitH;
                                if (slotOrder[slot] == 17) {
                                    slotRects[slot][1] -= 10;
                                    slotRects[slot][3] += 20;
                                } else {
                                    slotRects[slot][3] += 10;
                                }
                            }
                        }
                    }

                    int minX = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE;
                    int minY = Integer.MAX_VALUE;
                    int maxY = Integer.MIN_VALUE;

                    // Bounding box of the four left-panel rectangles. It is registered first as a
                    // value-0 kind 26 item, which onTouch ignores, followed by each slot. Every
                    // slot except key 20 gets flags 1.
                    for (int slot = 0; slot < slotRects.length - 1; ++slot) {
                        int[] rect = slotRects[slot];
                        if (rect[0] < minX) {
                            minX = rect[0];
                        }

                        if (maxX < rect[0] + rect[2]) {
                            maxX = rect[0] + rect[2];
                        }

                        if (rect[1] < minY) {
                            minY = rect[1];
                        }

                        if (maxY < rect[1] + rect[3]) {
                            maxY = rect[1] + rect[3];
                        }
                    }

                    // A bounding box of all zeros means the slots have not been placed yet.
                    if (minX != 0 || maxX != 0 || minY != 0 || maxY != 0) {
                        addItem(26, minX, minY, maxX - minX, maxY - minY, 0, null);

                        for (int slot = 0; slot < slotOrder.length; ++slot) {
                            int[] rect = slotRects[slot];
                            addItem(26, rect[0], rect[1], rect[2], rect[3], slotOrder[slot],
                                    slotOrder[slot] != 20 ? HudLayout.withFlags(1) : null);
                        }
                    }
                } finally {
                    canvas.translate(oldX, oldY);
                    canvas.setClipping(oldClipping);
                }

                // Each drawn frame moves gaugeAnimA up by one while active. gaugeAnimB moves up
                // while the root task is 3 and down otherwise. Both are held to 0 through 5.
                if (active) {
                    ++this.gaugeAnimA;
                }

                if (5 <= this.gaugeAnimA) {
                    this.gaugeAnimA = 5;
                }

                if (rootTask.getTaskId() == 3) {
                    ++this.gaugeAnimB;
                } else {
                    --this.gaugeAnimB;
                }

                if (this.gaugeAnimB < 0) {
                    this.gaugeAnimB = 0;
                }

                if (5 <= this.gaugeAnimB) {
                    this.gaugeAnimB = 5;
                }
            }
        }
    }

    @Override
    public final boolean isModal() {
        return true;
    }

    @Override
    public final void onPause() {
        // Leaving or pausing the sprite drops the focus and restarts the cursor animation.
        resetState();
    }

    @Override
    public final void onLeave() {
        resetState();
    }

    /**
     * Static so that touch handling and buildButton can clear the focus. It does nothing before
     * the singleton exists.
     */
    private static void resetState() {
        if (instance != null) {
            instance.selectedId = -1L;
            instance.tickCounter = 0;
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onHide() {
    }

    /**
     * The zoom at which a canvas draws this sprite's units one to one: 100 on the offscreen scene
     * image, which is sized in units, and the scale on the screen.
     */
    private int unitZoom(RenderCanvas canvas) {
        // Compared by identity: only the sprite's own offscreen canvas counts as unit scale.
        return canvas == this.canvas ? 100 : getScale();
    }

    public final int getScaledWidth() {
        // Sprite width in units, for example 800 pixels at scale 200 gives 400.
        return this.getWidth() * 100 / this.getScale();
    }

    public final int getScaledHeight() {
        return this.getHeight() * 100 / this.getScale();
    }

    /**
     * 82 sub-panel units converted to this sprite's scale. Example: 300 over 200 gives 123.
     */
    public final int getStatusOffset() {
        LayoutInfo screen = LayoutInfo.getInstance();
        return screen.getMode() == 2 ? screen.getScale() * 82 / this.getScale() : 0;
    }

    public final int getScrollOffset() {
        // In mode 2 this moves from 0 toward half the space left beside the 240-unit panel as
        // gaugeAnimA reaches 5; a scaled width of 400 ends at 80.
        return LayoutInfo.getInstance().getMode() == 2 ? Interpolator.interpolateInt(0, (this.getScaledWidth() - 240) / 2, 5, this.gaugeAnimA, 100) : 0;
    }

    private GameHud() {
        // Binds the shared application, screen, particle and scene singletons and starts with no
        // focus. The scale comes from the application, so getScaledWidth and getScaledHeight are
        // valid from the start.
        this.pendingRects = new Vector<>();
        this.frameCounter = 0;
        this.showGauges = false;
        this.gaugeAnimA = 0;
        this.gaugeAnimB = 0;
        this.saveRequested = false;
        this.slotBuffer = new int[2];
        this.application = IApplication.getInstance();
        this.uiManager = GameScreen.getInstance();
        this.effects = ParticleManager.getInstance();
        this.sceneController = FrameTimer.acquireLock();
        this.setScale(IApplication.getInstance().getScale());
        this.paint = new DrawState();
        this.selectedId = -1L;
        this.tickCounter = 0;
    }
}
