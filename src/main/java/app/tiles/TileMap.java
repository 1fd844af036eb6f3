package app.tiles;

import java.io.IOException;

import app.font.ResourceReader;

/**
 * The stats table ("property"): the starting stats of each kind of unit, and a pool of live stat
 * records that getBuffer hands out by id. Record 0 is the player's; prepare fills it from kind 0
 * and holds it for the whole game. Units entering a scene take a record of their kind with
 * acquire and give it back with release.
 *
 * File /gd/property.dat, shorts packed (ResourceReader.readPackedShort):
 * psh kindCount, then kindCount x STAT_COUNT psh, the starting stats of kinds 0, 1, ...
 *
 * Stats as WeaponController and GameState use them: 0 level, 8 hit points and 9 their cap,
 * 14 armour, 15 base speed, 19 experience, 20 + 8k to 27 + 8k weapon k (level first, use count
 * and its threshold last), 134 power and 135 its cap, 150 experience multiplier. The save record
 * holds all 152.
 */
public class TileMap {
    public static final short STAT_COUNT = 152;

    private short[][] kinds;
    private short[][] records;
    private boolean[] held;

    public void load(String path) throws IOException {
        ResourceReader reader = new ResourceReader();
        reader.open(path);
        kinds = new short[reader.readPackedShort()][];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = reader.readShortArray(STAT_COUNT);
        }
        reader.close();
    }

    /**
     * Makes count records, all free but record 0, which gets the stats of kind 0.
     */
    public void prepare(short count) {
        records = new short[count][STAT_COUNT];
        held = new boolean[count];
        System.arraycopy(kinds[0], 0, records[0], 0, STAT_COUNT);
        held[0] = true;
    }

    /**
     * Takes the first free record and fills it with the stats of kind. Returns its id, or -1 when
     * every record is held.
     */
    public short acquire(byte kind) {
        for (short id = 0; id < held.length; id++) {
            if (!held[id]) {
                held[id] = true;
                System.arraycopy(kinds[kind], 0, records[id], 0, STAT_COUNT);
                return id;
            }
        }
        return -1;
    }

    /**
     * The record itself, so callers change the stats in place.
     */
    public short[] getBuffer(short id) {
        return records[id];
    }

    // WeaponController, CommandExecutor and UnitController2 read a record under these names.
    public short[] getValues(short id) { return getBuffer(id); }
    public short[] getData(short id) { return getBuffer(id); }
    public short[] getStats(short id) { return getBuffer(id); }
    // WeaponController.initialize asks for kind 0: the player's record 0, which prepare holds and
    // unloading a scene (reset from 1) keeps, so the player's stats last from map to map.
    public short getStartIndex(byte kind) { return 0; }

    public void release(short id) {
        held[id] = false;
    }

    /**
     * Frees every record from first on; the records below it are kept.
     */
    public void reset(short first) {
        for (int id = first; id < held.length; id++) {
            held[id] = false;
        }
    }

    public void release() {
        kinds = null;
        records = null;
        held = null;
    }
}
