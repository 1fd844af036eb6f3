/**
 * Groups byte constants by name prefix: FACE 0 to 3, ANIM continuing at 4 to 11, one SPEED and
 * four TIMER values, then LAYER, DAMAGE, KIND, SIDE, RANK, PHASE, PAD and ROT sets, mostly
 * counting up from 0, with RANK continuing after SIDE at 8 and 9. Several names share one value:
 * all four TIMER constants are 60, LAYER_FRONT equals LAYER_BACK, KIND_NONE equals KIND_PLAYER and
 * KIND_ITEM equals KIND_NPC. Code holding one of these values cannot tell the paired names apart,
 * and a switch cannot list both as case labels. These compile-time constants are copied into the
 * classes that use them, so edits need those classes recompiled.
 */
public class GameConstants {
    public static final byte FACE_DOWN = 0;
    public static final byte FACE_LEFT = 1;
    public static final byte FACE_RIGHT = 2;
    public static final byte FACE_UP = 3;

    public static final byte ANIM_IDLE = 4;
    public static final byte ANIM_WALK = 5;
    public static final byte ANIM_GUARD = 6;
    public static final byte ANIM_HURT = 7;
    public static final byte ANIM_DIE = 8;
    public static final byte ANIM_JUMP = 9;
    public static final byte ANIM_CAST = 10;
    public static final byte ANIM_ATTACK = 11;

    public static final byte SPEED_SLOW = 40;
    public static final byte TIMER_LONG = 60;
    public static final byte TIMER_MEDIUM = 60;
    public static final byte TIMER_SHORT = 60;
    public static final byte TIMER_MAX = 60;

    public static final byte LAYER_BACK = 0;
    public static final byte LAYER_FRONT = LAYER_BACK;
    public static final byte LAYER_MID = 1;

    public static final byte DAMAGE_NONE = 0;
    public static final byte DAMAGE_LIGHT = 1;
    public static final byte DAMAGE_MEDIUM = 2;
    public static final byte DAMAGE_HEAVY = 3;
    public static final byte DAMAGE_CRIT = 4;
    public static final byte DAMAGE_DEATH = 5;

    public static final byte KIND_PLAYER = 0;
    public static final byte KIND_ENEMY = 1;
    public static final byte KIND_NPC = 2;
    public static final byte KIND_NONE = 0;
    public static final byte KIND_ITEM = KIND_NPC;

    public static final byte KIND_BOSS = 7;
    public static final byte KIND_TRAP = 3;

    public static final byte SIDE_NONE = 0;
    public static final byte SIDE_LEFT = 1;
    public static final byte SIDE_RIGHT = 2;
    public static final byte SIDE_UP = 3;
    public static final byte SIDE_DOWN = 4;
    public static final byte SIDE_FRONT = 5;
    public static final byte SIDE_BACK = 6;
    public static final byte SIDE_ALL = 7;

    public static final byte RANK_1 = 8;
    public static final byte RANK_2 = 9;

    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    public static final byte PHASE_3 = 3;
    public static final byte PHASE_4 = 4;
    public static final byte PHASE_5 = 5;

    public static final byte PAD_0 = 0;
    public static final byte PAD_1 = 1;
    public static final byte PAD_2 = 2;
    public static final byte PAD_3 = 3;

    public static final byte ROT_0 = 0;
    public static final byte ROT_1 = 1;
    public static final byte ROT_2 = 2;
    public static final byte ROT_3 = 3;
}
