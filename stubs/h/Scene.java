// Stand-in for the outside scene library's h.Scene, which no registry serves: only the two types that app.scene.SceneCallback names.
package h;

public class Scene {
	public static class SceneBuilder {
	}
}
