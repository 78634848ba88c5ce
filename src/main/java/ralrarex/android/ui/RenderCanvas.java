package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The drawing surface of the game, over android.graphics.Canvas and Paint: a screen frame or an
 * image (RenderImage).
 *
 * <p>Coordinates are virtual pixels: a point (x, y) lands on the bitmap pixel
 * (offset + (x + origin) * zoom / 100), then through the matrix set with setMatrix. The origin is
 * set absolutely with translate; the zoom is in percent (100 at first); the offset is in bitmap
 * pixels. The game's own screen is 240x240 virtual pixels.</p>
 *
 * <p>Text is drawn with its top left at the given point (or aligned by an anchor) and may colour
 * parts of itself with the markup {@code <co=r,g,b>...</co>}.</p>
 */
public class RenderCanvas {
	/** Text size in virtual pixels. */
	private static final float TEXT_SIZE = 12.0f;
	/** Bitmap filtering for every canvas, from enableFilter on. */
	private static boolean filterAll;

	private Bitmap target;
	private Canvas canvas;
	private final Paint paint = new Paint();
	private Paint textPaint = new Paint();
	private GameFont font;
	private final Rect srcRect = new Rect();
	private final RectF dstRect = new RectF();

	private int color = 0xFF000000;
	private int originX;
	private int originY;
	private int offsetX;
	private int offsetY;
	private int zoom = 100;
	private Matrix matrix;
	// クリップ (ビットマップ座標)。null ならクリップなし
	private RectF clip;
	private boolean clipping = true;
	private int blendMode;
	private int blendSrc = 255;
	private int blendDst;
	private int flip;
	private int mode;
	private boolean smooth;

	/**
	 * A canvas that draws into the bitmap.
	 */
	public RenderCanvas(Bitmap target) {
		this.target = target;
		this.canvas = new Canvas(target);
		this.textPaint.setTextSize(TEXT_SIZE);
		this.textPaint.setAntiAlias(true);
	}

	// ── colours ─────────────────────────────────────────────────────────────

	/**
	 * An opaque colour from its components (0..255 each).
	 */
	public static int rgb(int r, int g, int b) {
		return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}

	/**
	 * Bitmap filtering (smooth scaling) for every canvas from now on.
	 */
	public static void enableFilter() {
		filterAll = true;
	}

	/**
	 * The top left corner of a w x h box placed at (x, y) by an anchor: bit 2 centres it
	 * horizontally, bit 4 puts its right edge at x, bit 32 centres it vertically.
	 */
	public static int[] anchor(int x, int y, int w, int h, int anchor) {
		if ((anchor & 2) != 0) {
			x -= w / 2;
		} else if ((anchor & 4) != 0) {
			x -= w;
		}
		if ((anchor & 32) != 0) {
			y -= h / 2;
		}
		return new int[] { x, y };
	}

	/**
	 * The colour; the colour's own alpha is ignored, translucency comes from setBlend.
	 */
	public void setColor(int color) {
		this.color = 0xFF000000 | color;
	}

	public void setColor(int r, int g, int b) {
		this.color = rgb(r, g, b);
	}

	public int getColor() {
		return this.color;
	}

	// ── blending and drawing modes ──────────────────────────────────────────

	/**
	 * Blending of what is drawn next: mode 0 draws opaque; mode 1 mixes src/255 of the new
	 * pixels with dst/255 of those beneath, so (a, 255 - a) is translucent and (a, 255) adds
	 * light.
	 */
	public void setBlend(int mode, int src, int dst) {
		this.blendMode = mode;
		this.blendSrc = Math.max(0, Math.min(255, src));
		this.blendDst = Math.max(0, Math.min(255, dst));
	}

	/** Back to opaque drawing: setBlend(0, 255, 0). */
	public void resetBlend() {
		setBlend(0, 255, 0);
	}

	public int getBlendMode() {
		return this.blendMode;
	}

	/** The blend's share of the new pixels, 255 when drawing opaque. */
	public int getAlpha() {
		return this.blendMode == 0 ? 255 : this.blendSrc;
	}

	/**
	 * Mirrors images drawn next: bit 1 left to right, bit 2 top to bottom; 0 draws them as they
	 * are.
	 */
	public void setFlip(int flip) {
		this.flip = flip;
	}

	/**
	 * Drawing mode: 0 paints normally, 1 adds light to what is beneath, 2 darkens it (multiplies).
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Smooth (filtered) scaling of images. */
	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}

	public boolean isSmooth() {
		return this.smooth;
	}

	/**
	 * Takes up a frame's drawing state: the colour, blending, mirroring, mode, clip and origin go
	 * back to their first values.
	 */
	public void setState(DrawState state) {
		this.color = 0xFF000000;
		resetBlend();
		this.flip = 0;
		this.mode = 0;
		resetClip();
		translate(0, 0);
	}

	// ── clip ────────────────────────────────────────────────────────────────

	/**
	 * Drawing is limited to the rectangle, in coordinates as they are now; a later translate
	 * does not move it.
	 */
	public void setClip(float x, float y, float w, float h) {
		this.clip = toBitmap(x, y, w, h);
	}

	/**
	 * Narrows the clip to its part inside the rectangle.
	 */
	public void clipRect(float x, float y, float w, float h) {
		RectF r = toBitmap(x, y, w, h);
		if (this.clip != null && !r.intersect(this.clip)) {
			r.set(0, 0, 0, 0);
		}
		this.clip = r;
	}

	/** Drawing goes anywhere again. */
	public void resetClip() {
		this.clip = null;
	}

	/**
	 * The clip {x, y, width, height} in bitmap pixels; the whole bitmap when there is none.
	 */
	public int[] getClip() {
		if (this.clip == null || !this.clipping) {
			return new int[] { 0, 0, this.target.getWidth(), this.target.getHeight() };
		}
		return new int[] { (int) this.clip.left, (int) this.clip.top, (int) this.clip.width(),
				(int) this.clip.height() };
	}

	/** Whether the clip applies; it does at first. */
	public void setClipping(boolean clipping) {
		this.clipping = clipping;
	}

	public boolean isClipping() {
		return this.clipping;
	}

	// ── transform ───────────────────────────────────────────────────────────

	/**
	 * Puts the origin (virtual pixels) at (x, y); this is absolute, translate(0, 0) undoes every
	 * earlier translate.
	 */
	public void translate(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public int translateX() {
		return this.originX;
	}

	public int translateY() {
		return this.originY;
	}

	/** Zoom in percent: 200 draws a virtual pixel as 2x2 bitmap pixels. */
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getZoom() {
		return this.zoom;
	}

	/** Shift of everything drawn, in bitmap pixels, applied after the zoom. */
	public void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/** {x, y} of the offset in bitmap pixels. */
	public int[] getOffset() {
		return new int[] { this.offsetX, this.offsetY };
	}

	/**
	 * A copy of the matrix that maps what is drawn onto the bitmap, after origin, zoom and offset.
	 */
	public Matrix getMatrix() {
		return this.matrix == null ? new Matrix() : new Matrix(this.matrix);
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix == null || matrix.isIdentity() ? null : new Matrix(matrix);
	}

	/** Origin back to (0, 0) and no matrix. */
	public void resetTransform() {
		this.matrix = null;
		translate(0, 0);
	}

	// ── shapes ──────────────────────────────────────────────────────────────

	public void fillRect(float x, float y, float w, float h) {
		if (w <= 0 || h <= 0 || !begin()) {
			return;
		}
		try {
			shapePaint(Paint.Style.FILL);
			this.dstRect.set(x, y, x + w, y + h);
			this.canvas.drawRect(this.dstRect, this.paint);
		} finally {
			end();
		}
	}

	/**
	 * The outline of the rectangle, covering w + 1 by h + 1 pixels.
	 */
	public void drawRect(float x, float y, float w, float h) {
		if (w < 0 || h < 0 || !begin()) {
			return;
		}
		try {
			shapePaint(Paint.Style.STROKE);
			this.canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, this.paint);
		} finally {
			end();
		}
	}

	/** A line including both end points. */
	public void drawLine(float x1, float y1, float x2, float y2) {
		if (!begin()) {
			return;
		}
		try {
			shapePaint(Paint.Style.STROKE);
			this.paint.setStrokeCap(Paint.Cap.SQUARE);
			this.canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, this.paint);
		} finally {
			end();
		}
	}

	/** The outline of the ellipse inside the rectangle. */
	public void drawOval(float x, float y, float w, float h) {
		if (w < 0 || h < 0 || !begin()) {
			return;
		}
		try {
			shapePaint(Paint.Style.STROKE);
			this.dstRect.set(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f);
			this.canvas.drawOval(this.dstRect, this.paint);
		} finally {
			end();
		}
	}

	// ── images ──────────────────────────────────────────────────────────────

	/** The whole image with its top left at (x, y). */
	public void drawSprite(RenderImage image, int x, int y) {
		if (image == null || image.getBitmap() == null) {
			return;
		}
		Bitmap b = image.getBitmap();
		drawScaledRegion(image, x, y, b.getWidth(), b.getHeight(), 0, 0, b.getWidth(), b.getHeight());
	}

	/**
	 * The w x h region of the image at (sx, sy), with its top left at (dx, dy).
	 */
	public void drawRegion(RenderImage image, int dx, int dy, int sx, int sy, int w, int h) {
		drawScaledRegion(image, dx, dy, w, h, sx, sy, w, h);
	}

	/**
	 * The sw x sh region of the image at (sx, sy), stretched over dw x dh at (dx, dy).
	 */
	public void drawScaledRegion(RenderImage image, float dx, float dy, float dw, float dh, int sx, int sy, int sw,
			int sh) {
		if (image == null || image.getBitmap() == null || sw <= 0 || sh <= 0 || dw == 0 || dh == 0 || !begin()) {
			return;
		}
		try {
			imagePaint();
			this.srcRect.set(sx, sy, sx + sw, sy + sh);
			this.dstRect.set(dx, dy, dx + dw, dy + dh);
			if (this.flip != 0) {
				this.canvas.scale((this.flip & 1) != 0 ? -1 : 1, (this.flip & 2) != 0 ? -1 : 1,
						this.dstRect.centerX(), this.dstRect.centerY());
			}
			this.canvas.drawBitmap(image.getBitmap(), this.srcRect, this.dstRect, this.paint);
		} finally {
			end();
		}
	}

	// ── text ────────────────────────────────────────────────────────────────

	/** Text with its top left at (x, y). */
	public void drawText(String text, float x, float y) {
		drawText(text, x, y, 0);
	}

	/**
	 * Text placed by an anchor as in {@link #anchor}: 2 centres it on x, 4 ends it at x, 32
	 * centres it vertically on y.
	 */
	public void drawText(String text, float x, float y, int anchor) {
		if (text == null || !begin()) {
			return;
		}
		try {
			float w = textWidth(text);
			if ((anchor & 2) != 0) {
				x -= w / 2;
			} else if ((anchor & 4) != 0) {
				x -= w;
			}
			if ((anchor & 32) != 0) {
				Paint.FontMetrics fm = this.textPaint.getFontMetrics();
				y -= (fm.descent - fm.ascent) / 2.0f;
			}
			drawMarkup(text, x, y - this.textPaint.getFontMetrics().ascent);
		} finally {
			end();
		}
	}

	/** Text in the given colour, placed by an anchor; the canvas colour stays as it was. */
	public void drawText(String text, float x, float y, int color, int anchor) {
		int saved = this.color;
		setColor(color);
		try {
			drawText(text, x, y, anchor);
		} finally {
			this.color = saved;
		}
	}

	/** Text in the style of the spec, placed by an anchor. */
	public void drawText(FontSpec spec, String text, float x, float y, int anchor) {
		Paint saved = this.textPaint;
		this.textPaint = spec.apply(saved);
		try {
			drawText(text, x, y, anchor);
		} finally {
			this.textPaint = saved;
		}
	}

	/** Text in the style of the spec with its top left at (x, y). */
	public void drawText(FontSpec spec, String text, float x, float y) {
		drawText(spec, text, x, y, 0);
	}

	/** A number that ends at x. */
	public void drawLongAt(long value, float x, float y) {
		drawText(String.valueOf(value), x, y, 4);
	}

	/** The font text is drawn with, in virtual pixels. */
	public GameFont getFont() {
		if (this.font == null) {
			this.font = new GameFont(this.textPaint);
		}
		return this.font;
	}

	// ── sprites ─────────────────────────────────────────────────────────────

	/** The current frame of the set at the origin. */
	public void draw(SpriteSet set) {
		set.draw(this, 0, 0, set.getCurrentFrame());
	}

	// ── life cycle ──────────────────────────────────────────────────────────

	/**
	 * Drawing goes straight into the bitmap, so nothing waits to be written out.
	 */
	public void flush() {
	}

	/**
	 * Lets go of the bitmap; the canvas draws nothing afterwards.
	 */
	public void release() {
		this.canvas = null;
	}

	// ── helpers ─────────────────────────────────────────────────────────────

	// 仮想座標の矩形をビットマップ座標へ
	private RectF toBitmap(float x, float y, float w, float h) {
		float k = this.zoom / 100.0f;
		float left = this.offsetX + (x + this.originX) * k;
		float top = this.offsetY + (y + this.originY) * k;
		return new RectF(left, top, left + Math.max(0, w) * k, top + Math.max(0, h) * k);
	}

	private boolean begin() {
		if (this.canvas == null) {
			return false;
		}
		this.canvas.save();
		if (this.clip != null && this.clipping) {
			this.canvas.clipRect(this.clip);
		}
		if (this.matrix != null) {
			this.canvas.concat(this.matrix);
		}
		this.canvas.translate(this.offsetX, this.offsetY);
		float k = this.zoom / 100.0f;
		this.canvas.scale(k, k);
		this.canvas.translate(this.originX, this.originY);
		return true;
	}

	private void end() {
		this.canvas.restore();
	}

	private void blendPaint(Paint p) {
		p.setAlpha(getAlpha());
		PorterDuff.Mode m = null;
		if (this.mode == 1 || (this.blendMode != 0 && this.blendDst >= 255)) {
			m = PorterDuff.Mode.ADD;
		} else if (this.mode == 2) {
			m = PorterDuff.Mode.MULTIPLY;
		}
		p.setXfermode(m == null ? null : new PorterDuffXfermode(m));
	}

	private void shapePaint(Paint.Style style) {
		this.paint.reset();
		this.paint.setStyle(style);
		this.paint.setStrokeWidth(1.0f);
		this.paint.setColor(this.color);
		blendPaint(this.paint);
	}

	private void imagePaint() {
		this.paint.reset();
		this.paint.setFilterBitmap(this.smooth || filterAll);
		blendPaint(this.paint);
	}

	private float textWidth(String text) {
		if (text == null) {
			return 0;
		}
		return this.textPaint.measureText(stripMarkup(text));
	}

	private static String stripMarkup(String text) {
		if (text.indexOf('<') == -1) {
			return text;
		}
		StringBuilder plain = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int end = tagEnd(text, i);
			if (end != -1) {
				i = end;
			} else {
				plain.append(text.charAt(i++));
			}
		}
		return plain.toString();
	}

	// i にある <co=...> または </co> の次の位置、タグでなければ -1
	private static int tagEnd(String text, int i) {
		if (text.startsWith("</co>", i)) {
			return i + 5;
		}
		if (text.startsWith("<co=", i)) {
			int close = text.indexOf('>', i);
			if (close != -1) {
				return close + 1;
			}
		}
		return -1;
	}

	// <co=r,g,b>...</co> で色を変えながら描く (入れ子は外側の色へ戻る)
	private void drawMarkup(String text, float x, float baseline) {
		int[] stack = new int[8];
		int depth = 0;
		int current = this.color;
		StringBuilder run = new StringBuilder();
		int i = 0;
		while (i <= text.length()) {
			int end = i < text.length() ? tagEnd(text, i) : -1;
			if (end == -1 && i < text.length()) {
				run.append(text.charAt(i++));
				continue;
			}
			if (run.length() > 0) {
				this.textPaint.setColor(current);
				blendPaint(this.textPaint);
				String s = run.toString();
				this.canvas.drawText(s, x, baseline, this.textPaint);
				x += this.textPaint.measureText(s);
				run.setLength(0);
			}
			if (i >= text.length()) {
				break;
			}
			if (text.startsWith("</co>", i)) {
				if (depth > 0) {
					current = stack[--depth];
				}
			} else {
				if (depth < stack.length) {
					stack[depth++] = current;
				}
				current = parseColor(text.substring(i + 4, end - 1), current);
			}
			i = end;
		}
	}

	private static int parseColor(String spec, int fallback) {
		String[] c = spec.split(",");
		if (c.length != 3) {
			return fallback;
		}
		try {
			return rgb(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
