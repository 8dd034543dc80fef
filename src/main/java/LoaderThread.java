// Loads what the screens read while the loading screen shows its bar, then shows the screen
// that showScreenTransition aimed at.
public class LoaderThread extends Thread {

    private MemEngine engine;

    public LoaderThread(MemEngine engine) {
        this.engine = engine;
    }

    public void run() {
        // Keys stay locked for the whole load and are unlocked only just before the target screen
        // is shown.
        MemEngine.setInputLocked(true);
        MemEngine.setProgress(0);
        // Three steps fill the bar. When the images are already loaded, only the last advance
        // runs, so the bar goes from 0 straight to 1 of 3.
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
        if (MemEngine.transitionTarget == 13) {
            if (engine.subState == 200) {
                // a new game: its board is dealt, its clock starts from zero with the game music
                MemEngine.elapsedTime = 0L;
                if (MemEngine.settings[2] == 1) {
                    MemEngine.sound.stop();
                    MemEngine.sound.play(1);
                }
                engine.setSubState(201);
            } else {
                // a continued game re-enters the state it was saved in
                engine.setSubState(engine.subState);
            }
            // Sub-state 205 is the state a cleared board ends in, so no start mark is taken for
            // it.
            if (engine.subState != 205) engine.markStart();
        }
        MemEngine.advanceProgress();
        MemEngine.setInputLocked(false);
        // Loading is marked over before showScreen runs, as the last step of the thread.
        MemEngine.screenLoading = false;
        engine.showScreen(MemEngine.transitionTarget);
    }
}
