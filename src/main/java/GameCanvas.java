/*
 * Each pass of run() advances the engine with onTick() and then asks for a repaint, which MIDP
 * serves later through paint(), while keys reach the engine through keyPressed().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's screen: hands painting and keys to MemEngine and ticks it at a steady frame rate.
public class GameCanvas extends Canvas implements Runnable {

    static Thread thread;
    static boolean running = true;

    private static final long FRAME_TIME = 50L;

    private MemEngine engine;

    public GameCanvas(MemEngine engine) {
        this.engine = engine;
    }

    protected void paint(Graphics g) {
        engine.paint(g);
    }

    protected void keyPressed(int keyCode) {
        engine.handleKey(keyCode);
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            engine.onTick();
            repaint();
            // Sleeps for whatever is left of the 50 ms frame: a 20 ms tick sleeps 30 ms, and a
            // tick that overruns still sleeps 1 ms.
            long rest = FRAME_TIME - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 1L ? rest : 1L);
            } catch (Exception e) {
            }
        }
    }
}
