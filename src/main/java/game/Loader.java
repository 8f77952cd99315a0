package game;

/**
 * The loading thread of state 3: runs the load steps until the step counter reaches 100.
 */
final class Loader extends Thread {

    public void run() {
        while (GameCanvas.getLoadStep() < 100) {
            GameCanvas.runLoadStep();
        }
    }
}
