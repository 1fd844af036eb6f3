/**
 * Names byte constants in two runs, 1 through 37 and 100 through 119, with nothing defined between
 * them; every value fits in a signed byte, whose largest value is 127. Each is a static final
 * primitive set from a literal, so Java treats it as a compile-time constant and copies the value
 * into every class that reads it. A changed number therefore takes effect elsewhere only after
 * those classes are recompiled. The meaning of each code is set by the code that compares against
 * it.
 */
public class EventCodes {
    public static final byte CODE_1 = 1;
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;
    public static final byte CODE_6 = 6;
    public static final byte CODE_7 = 7;
    public static final byte CODE_8 = 8;
    public static final byte CODE_9 = 9;
    public static final byte CODE_10 = 10;
    public static final byte CODE_11 = 11;
    public static final byte CODE_12 = 12;
    public static final byte CODE_13 = 13;
    public static final byte CODE_14 = 14;
    public static final byte CODE_15 = 15;
    public static final byte CODE_16 = 16;
    public static final byte CODE_17 = 17;
    public static final byte CODE_18 = 18;
    public static final byte CODE_19 = 19;
    public static final byte CODE_20 = 20;
    public static final byte CODE_21 = 21;
    public static final byte CODE_22 = 22;
    public static final byte CODE_23 = 23;
    public static final byte CODE_24 = 24;
    public static final byte CODE_25 = 25;
    public static final byte CODE_26 = 26;
    public static final byte CODE_27 = 27;
    public static final byte CODE_28 = 28;
    public static final byte CODE_29 = 29;
    public static final byte CODE_30 = 30;
    public static final byte CODE_31 = 31;
    public static final byte CODE_32 = 32;
    public static final byte CODE_33 = 33;
    public static final byte CODE_34 = 34;
    public static final byte CODE_35 = 35;
    public static final byte CODE_36 = 36;
    public static final byte CODE_37 = 37;

    public static final byte CODE_100 = 100;
    public static final byte CODE_101 = 101;
    public static final byte CODE_102 = 102;
    public static final byte CODE_103 = 103;
    public static final byte CODE_104 = 104;
    public static final byte CODE_105 = 105;
    public static final byte CODE_106 = 106;
    public static final byte CODE_107 = 107;
    public static final byte CODE_108 = 108;
    public static final byte CODE_109 = 109;
    public static final byte CODE_110 = 110;
    public static final byte CODE_111 = 111;
    public static final byte CODE_112 = 112;
    public static final byte CODE_113 = 113;
    public static final byte CODE_114 = 114;
    public static final byte CODE_115 = 115;
    public static final byte CODE_116 = 116;
    public static final byte CODE_117 = 117;
    public static final byte CODE_118 = 118;
    public static final byte CODE_119 = 119;
}
