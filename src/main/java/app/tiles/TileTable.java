package app.tiles;

import java.io.IOException;

import app.font.ResourceReader;

/**
 * Chance tables: the role, drop ("loss") and NPC tables. UnitController2.pickWeightedIndex picks
 * a unit's drop from the drop tables through getCount, getChance and getValue; the role and NPC
 * tables are only held.
 *
 * Files /gd/role.dat, /gd/loss.dat and /gd/npc.dat share one layout:
 * byte tableCount; per table byte count, then count x (byte chance, psh value).
 * chance is a percentage, tried against a roll of 0 to 99; value is what the entry gives (for a
 * drop, the item index).
 */
public class TileTable {
    // Per table: count, then chance and value per entry.
    private short[][] roles;
    private short[][] losses;
    private short[][] npcs;

    public void loadRoles(String path) throws IOException {
        roles = read(path);
    }

    public void loadLoss(String path) throws IOException {
        losses = read(path);
    }

    public void loadNpcs(String path) throws IOException {
        npcs = read(path);
    }

    private static short[][] read(String path) {
        ResourceReader reader = new ResourceReader();
        reader.open(path);
        short[][] tables = new short[reader.readByte()][];
        for (int t = 0; t < tables.length; t++) {
            byte count = reader.readByte();
            tables[t] = new short[1 + count * 2];
            tables[t][0] = count;
            for (int i = 1; i < tables[t].length; i += 2) {
                tables[t][i] = reader.readByte();
                tables[t][i + 1] = reader.readPackedShort();
            }
        }
        reader.close();
        return tables;
    }

    public byte getCount(int table) {
        return (byte) losses[table][0];
    }

    public byte getChance(int table, int i) {
        return (byte) losses[table][1 + i * 2];
    }

    public short getValue(int table, int i) {
        return losses[table][2 + i * 2];
    }

    /**
     * clear, release and reset drop the role, drop and NPC tables, in the order they are loaded.
     */
    public void clear() {
        roles = null;
    }

    public void release() {
        losses = null;
    }

    public void reset() {
        npcs = null;
    }
}
