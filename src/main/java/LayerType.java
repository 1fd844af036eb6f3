/**
 * Holds only byte constants, each named after its own value: one run from 1 to 37 and a second
 * from 100 to 119, with nothing defined for 0 or for 38 to 99. Every value fits in a signed byte,
 * whose largest value is 127, so the constants can be stored in byte fields and compared with byte
 * values without casts. The class has no methods and no state.
 */
public class LayerType {

    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_9 = 9;
    public static final byte TYPE_10 = 10;
    public static final byte TYPE_11 = 11;
    public static final byte TYPE_12 = 12;
    public static final byte TYPE_13 = 13;
    public static final byte TYPE_14 = 14;
    public static final byte TYPE_15 = 15;
    public static final byte TYPE_16 = 16;
    public static final byte TYPE_17 = 17;
    public static final byte TYPE_18 = 18;
    public static final byte TYPE_19 = 19;
    public static final byte TYPE_20 = 20;
    public static final byte TYPE_21 = 21;
    public static final byte TYPE_22 = 22;
    public static final byte TYPE_23 = 23;
    public static final byte TYPE_24 = 24;
    public static final byte TYPE_25 = 25;
    public static final byte TYPE_26 = 26;
    public static final byte TYPE_27 = 27;
    public static final byte TYPE_28 = 28;
    public static final byte TYPE_29 = 29;
    public static final byte TYPE_30 = 30;
    public static final byte TYPE_31 = 31;
    public static final byte TYPE_32 = 32;
    public static final byte TYPE_33 = 33;
    public static final byte TYPE_34 = 34;
    public static final byte TYPE_35 = 35;
    public static final byte TYPE_36 = 36;
    public static final byte TYPE_37 = 37;
    public static final byte TYPE_100 = 100;
    public static final byte TYPE_101 = 101;
    public static final byte TYPE_102 = 102;
    public static final byte TYPE_103 = 103;
    public static final byte TYPE_104 = 104;
    public static final byte TYPE_105 = 105;
    public static final byte TYPE_106 = 106;
    public static final byte TYPE_107 = 107;
    public static final byte TYPE_108 = 108;
    public static final byte TYPE_109 = 109;
    public static final byte TYPE_110 = 110;
    public static final byte TYPE_111 = 111;
    public static final byte TYPE_112 = 112;
    public static final byte TYPE_113 = 113;
    public static final byte TYPE_114 = 114;
    public static final byte TYPE_115 = 115;
    public static final byte TYPE_116 = 116;
    public static final byte TYPE_117 = 117;
    public static final byte TYPE_118 = 118;
    public static final byte TYPE_119 = 119;
}
