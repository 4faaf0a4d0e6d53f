/*
 * Contract for building a Scene from a builder and handling its attach and detach.
 */
package app.scene;

import h.Scene;

public interface SceneCallback {
	public Scene buildScene(Scene.SceneBuilder builder);
	public void detachScene(Scene scene);
	public void attachScene(Scene scene);
}
