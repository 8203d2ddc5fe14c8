// Stand-in for the game engine's API: a being's mass and speed, and what a parent hands its child.
package quametix.bi;

public class BeingParams {

    public float M, S;
    public Object parameter;

    public BeingParams(float M, float S) {
        this.M = M;
        this.S = S;
    }
}
