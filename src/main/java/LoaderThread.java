/**
 * Runs the screen's asset loading on a separate thread, with a loading bar.
 */
public final class LoaderThread implements Runnable {
    public Thread thread;
    public GameScreen screen;
    public LoadingBar loader;

    public LoaderThread(final GameScreen screen) {
        this.screen = screen;
        // The thread is created here but runs only after start().
        this.thread = new Thread(this);
    }

    public final void stop() {
        synchronized (this) {


        }
    }

    public final void start() {
        this.thread.start();
    }

    public final void finishLoading() {
        this.loader.setTargetProgress(100);
    }

    /**
     * loader is assigned on this thread, so finishLoading called before this point finds it null.
     * If loadAssets throws a caught exception, it is printed and the bar is stopped all the same.
     */
    public final void run() {
        try {
            this.loader = new LoadingBar(this.screen, 0, 100, 0);
            this.screen.loadAssets();
            this.loader.stop();
        } catch (final ArrayIndexOutOfBoundsException ex2) {
            ex2.printStackTrace();
            if (this.loader != null) this.loader.stop();
        } catch (IllegalArgumentException | NullPointerException ex) {
            ex.printStackTrace();
            if (this.loader != null) this.loader.stop();
        }
    }
}
