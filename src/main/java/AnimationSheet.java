/** Per-animation frame ids and signed draw offsets for each frame. */
public class AnimationSheet {
    public int[][][] frameIds;
    public int[][][] offsetX;
    public int[][][] offsetY;
}
