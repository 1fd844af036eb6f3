/**
 * The kind of match. WeaponController reads type: non-zero is a versus match, where running out
 * of hit points ends the match instead of the level. Nothing on the main line sets it, so it
 * stays 0.
 */
public class GameMode {
    static byte type;
}
