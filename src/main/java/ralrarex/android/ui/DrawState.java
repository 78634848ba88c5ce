package ralrarex.android.ui;

/**
 * The drawing state a frame starts from: RenderCanvas.setState brings a canvas back to it
 * (colour, blending, mirroring, mode, clip and origin at their first values).
 */
public class DrawState {
}
