// Loads what the screens read while the loading screen shows its bar, then shows the screen
// that showScreenTransition aimed at.
public class LoaderThread extends Thread {

    private MemEngine engine;

    public LoaderThread(MemEngine engine) {
        this.engine = engine;
    }

    public void run() {
        MemEngine.setInputLocked(true);
        MemEngine.setProgress(0);
        MemEngine.setProgressMax(3);
        if (!engine.imagesLoaded) {
            engine.spriteSizes = new short[19][2];
            engine.cellImageCount = engine.countImages("cell_");
            engine.backgroundCount = engine.countImages("bg_");
            MemEngine.advanceProgress();
            engine.loadImages();
            MemEngine.advanceProgress();
            engine.startNewGame();
        }
        MemEngine.advanceProgress();
        MemEngine.setInputLocked(false);
        MemEngine.screenLoading = false;
        engine.showScreen(MemEngine.transitionTarget);
    }
}
