/*
 * Builds the game's single scene, a GameController, for the canvas.
 */
package unnamed;

public final class SceneFactory {

    public static final Scene create(GameCanvas canvas) {
        return new GameController(canvas);
    }
}
