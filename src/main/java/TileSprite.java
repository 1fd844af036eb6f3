/**
 * The AI state of one unit, in the pooled slot that SceneLoader links to a tile-map sprite
 * (SceneLoader.layers). UnitMover runs its state machine on these fields. The unit keeps to a
 * home area (posX, posY, startIndex wide, speed high) around its home point (offsetX, offsetY).
 */
public class TileSprite {
    /** The loader whose pool holds this slot. */
    SceneLoader loader;
    /** UnitMover's state: 0 idle, 10 moving, 5 striking, and so on. */
    byte flags;
    /** 0 stands still, 1 wanders in the home area. */
    byte direction;
    /** The strike slot chosen last. */
    byte counter;
    /** Reload ticks left per strike slot. */
    short[] frameList;
    /** Cooldown ticks shared by all slots. */
    short width;
    /** Steps left before the next choice. */
    short stepCount;
    int posX;
    int posY;
    int startIndex;
    int speed;
    int offsetX;
    int offsetY;

    public TileSprite(SceneLoader loader) {
        this.loader = loader;
        frameList = new short[LevelHeader.MAX_ENTRY_COUNT];
    }

    /**
     * Arguments as SceneLoader reads them from /ai/scene_*.dat: the unit's object, its position
     * (the home point), byte movement mode, int home area x, y, width and height (map pixels),
     * byte starting state, byte starting slot. The timers start at 0.
     */
    public void setup(short objectId, int x, int y, byte mode, int areaX, int areaY, int areaWidth,
            int areaHeight, byte state, byte slot) {
        offsetX = x;
        offsetY = y;
        direction = mode;
        posX = areaX;
        posY = areaY;
        startIndex = areaWidth;
        speed = areaHeight;
        flags = state;
        counter = slot;
        width = 0;
        stepCount = 0;
        for (int i = 0; i < frameList.length; i++) {
            frameList[i] = 0;
        }
    }

    /**
     * Makes (x, y) the home point; the home area moves with it.
     */
    public void moveBy(int x, int y) {
        posX += x - offsetX;
        posY += y - offsetY;
        offsetX = x;
        offsetY = y;
    }
}
