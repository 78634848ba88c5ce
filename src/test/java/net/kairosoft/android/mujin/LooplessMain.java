package net.kairosoft.android.mujin;

/** Main without its loop thread: the test runs the frames itself. */
public class LooplessMain extends Main {
    @Override
    public void run() {
    }
}
