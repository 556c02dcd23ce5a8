/*
 * Maps resource kinds to the integer ids of the app's and the platform's resources, one nested
 * class per kind, each with a private constructor. In Android's id layout the top byte is the
 * package, the next byte the type and the low 16 bits the entry. So each res_ field's hex name is
 * its own value: res_7f010003 is 0x7f010003, which is 2130771971. The styleable arrays gather
 * attribute ids, and their companion ints give each id's position in its array.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

/**
 * These are the built-in resources for this project.
 * <p>
 * Field names carry the hexadecimal resource id; a styleable array is named after its first two
 * attribute ids, and each styleable index after the array and the attribute id it points to.
 */
public final class ResourceIds {
    /**
     * Private so the holder cannot be instantiated; only its nested classes carry values.
     */
    private ResourceIds() {
    }

    /**
     * Type byte 01: 0x7f010003 = 0x7f000000 (2130706432) + 0x10000 (65536) + 3 = 2130771971.
     */
    public static final class anim {
        public static final int res_7f010003 = 2130771971;

        private anim() {
        }
    }

    /**
     * Type byte 02; the six entries 0x0000 through 0x0005 are consecutive, so the values run from
     * 2130837504 to 2130837509.
     */
    public static final class animator {
        public static final int res_7f020000 = 2130837504;
        public static final int res_7f020001 = 2130837505;
        public static final int res_7f020002 = 2130837506;
        public static final int res_7f020003 = 2130837507;
        public static final int res_7f020004 = 2130837508;
        public static final int res_7f020005 = 2130837509;

        private animator() {
        }
    }

    /**
     * Type byte 04. Entries skip numbers (0x0001 and 0x000d are absent, among others), so ids
     * cannot be found by counting; the styleable arrays below reuse several of these values, such
     * as 2130968598 and 2130968599.
     */
    public static final class attr {
        public static final int res_7f040000 = 2130968576;
        public static final int res_7f040002 = 2130968578;
        public static final int res_7f040003 = 2130968579;
        public static final int res_7f040004 = 2130968580;
        public static final int res_7f040005 = 2130968581;
        public static final int res_7f040006 = 2130968582;
        public static final int res_7f040007 = 2130968583;
        public static final int res_7f040008 = 2130968584;
        public static final int res_7f040009 = 2130968585;
        public static final int res_7f04000a = 2130968586;
        public static final int res_7f04000b = 2130968587;
        public static final int res_7f04000c = 2130968588;
        public static final int res_7f04000e = 2130968590;
        public static final int res_7f040015 = 2130968597;
        public static final int res_7f040016 = 2130968598;
        public static final int res_7f040017 = 2130968599;
        public static final int res_7f040019 = 2130968601;

        private attr() {
        }
    }

    /**
     * Type byte 06, with two pairs of neighbouring entries: 0x7f060029 is 2131099648 + 41 =
     * 2131099689.
     */
    public static final class color {
        public static final int res_7f060000 = 2131099648;
        public static final int res_7f060001 = 2131099649;
        public static final int res_7f060029 = 2131099689;
        public static final int res_7f06002a = 2131099690;

        private color() {
        }
    }

    /**
     * Type byte 07; the second run starts at entry 0x7f, so res_7f07007f = 2131165184 + 127 =
     * 2131165311.
     */
    public static final class dimen {
        public static final int res_7f070018 = 2131165208;
        public static final int res_7f070019 = 2131165209;
        public static final int res_7f07001a = 2131165210;
        public static final int res_7f07001b = 2131165211;
        public static final int res_7f07001c = 2131165212;
        public static final int res_7f07001d = 2131165213;
        public static final int res_7f07001e = 2131165214;
        public static final int res_7f07007f = 2131165311;
        public static final int res_7f070080 = 2131165312;
        public static final int res_7f070081 = 2131165313;
        public static final int res_7f070082 = 2131165314;
        public static final int res_7f070083 = 2131165315;
        public static final int res_7f070084 = 2131165316;
        public static final int res_7f070085 = 2131165317;
        public static final int res_7f070086 = 2131165318;
        public static final int res_7f070087 = 2131165319;
        public static final int res_7f070088 = 2131165320;
        public static final int res_7f070089 = 2131165321;
        public static final int res_7f07008a = 2131165322;
        public static final int res_7f07008b = 2131165323;
        public static final int res_7f07008c = 2131165324;
        public static final int res_7f07008d = 2131165325;

        private dimen() {
        }
    }

    /**
     * Type byte 08; entries 0x103 to 0x10e form one unbroken run of twelve, ending at 2131230990.
     */
    public static final class drawable {
        public static final int res_7f080103 = 2131230979;
        public static final int res_7f080104 = 2131230980;
        public static final int res_7f080105 = 2131230981;
        public static final int res_7f080106 = 2131230982;
        public static final int res_7f080107 = 2131230983;
        public static final int res_7f080108 = 2131230984;
        public static final int res_7f080109 = 2131230985;
        public static final int res_7f08010a = 2131230986;
        public static final int res_7f08010b = 2131230987;
        public static final int res_7f08010c = 2131230988;
        public static final int res_7f08010d = 2131230989;
        public static final int res_7f08010e = 2131230990;

        private drawable() {
        }
    }

    /**
     * Type byte 09, the largest group; its values lie between 0x7f090069 (2131296361) and
     * 0x7f09019d (2131296669) with gaps, so a name must be matched to its value rather than to its
     * position.
     */
    public static final class id {
        public static final int res_7f090069 = 2131296361;
        public static final int res_7f09006a = 2131296362;
        public static final int res_7f09006b = 2131296363;
        public static final int res_7f09006c = 2131296364;
        public static final int res_7f09006d = 2131296365;
        public static final int res_7f09006e = 2131296366;
        public static final int res_7f09006f = 2131296367;
        public static final int res_7f090070 = 2131296368;
        public static final int res_7f090071 = 2131296369;
        public static final int res_7f090072 = 2131296370;
        public static final int res_7f090073 = 2131296371;
        public static final int res_7f090074 = 2131296372;
        public static final int res_7f090075 = 2131296373;
        public static final int res_7f090076 = 2131296374;
        public static final int res_7f090077 = 2131296375;
        public static final int res_7f090078 = 2131296376;
        public static final int res_7f090079 = 2131296377;
        public static final int res_7f09007a = 2131296378;
        public static final int res_7f09007b = 2131296379;
        public static final int res_7f09007c = 2131296380;
        public static final int res_7f09007d = 2131296381;
        public static final int res_7f09007e = 2131296382;
        public static final int res_7f09007f = 2131296383;
        public static final int res_7f090080 = 2131296384;
        public static final int res_7f090081 = 2131296385;
        public static final int res_7f090082 = 2131296386;
        public static final int res_7f090083 = 2131296387;
        public static final int res_7f090084 = 2131296388;
        public static final int res_7f090085 = 2131296389;
        public static final int res_7f090086 = 2131296390;
        public static final int res_7f090087 = 2131296391;
        public static final int res_7f090088 = 2131296392;
        public static final int res_7f090089 = 2131296393;
        public static final int res_7f09008c = 2131296396;
        public static final int res_7f09008d = 2131296397;
        public static final int res_7f09008e = 2131296398;
        public static final int res_7f09008f = 2131296399;
        public static final int res_7f090090 = 2131296400;
        public static final int res_7f090095 = 2131296405;
        public static final int res_7f090098 = 2131296408;
        public static final int res_7f0900b0 = 2131296432;
        public static final int res_7f0900bb = 2131296443;
        public static final int res_7f0900d5 = 2131296469;
        public static final int res_7f0900d9 = 2131296473;
        public static final int res_7f0900dd = 2131296477;
        public static final int res_7f0900de = 2131296478;
        public static final int res_7f0900e6 = 2131296486;
        public static final int res_7f0900e8 = 2131296488;
        public static final int res_7f0900ee = 2131296494;
        public static final int res_7f0900ef = 2131296495;
        public static final int res_7f09011b = 2131296539;
        public static final int res_7f09011d = 2131296541;
        public static final int res_7f09011e = 2131296542;
        public static final int res_7f09011f = 2131296543;
        public static final int res_7f090138 = 2131296568;
        public static final int res_7f09013d = 2131296573;
        public static final int res_7f09013e = 2131296574;
        public static final int res_7f09014b = 2131296587;
        public static final int res_7f090151 = 2131296593;
        public static final int res_7f090152 = 2131296594;
        public static final int res_7f090153 = 2131296595;
        public static final int res_7f090154 = 2131296596;
        public static final int res_7f090155 = 2131296597;
        public static final int res_7f090156 = 2131296598;
        public static final int res_7f090157 = 2131296599;
        public static final int res_7f090158 = 2131296600;
        public static final int res_7f090159 = 2131296601;
        public static final int res_7f09015a = 2131296602;
        public static final int res_7f09015b = 2131296603;
        public static final int res_7f09015c = 2131296604;
        public static final int res_7f09015d = 2131296605;
        public static final int res_7f09015e = 2131296606;
        public static final int res_7f09015f = 2131296607;
        public static final int res_7f090188 = 2131296648;
        public static final int res_7f090189 = 2131296649;
        public static final int res_7f090199 = 2131296665;
        public static final int res_7f09019a = 2131296666;
        public static final int res_7f09019b = 2131296667;
        public static final int res_7f09019c = 2131296668;
        public static final int res_7f09019d = 2131296669;

        private id() {
        }
    }

    /**
     * Type byte 0a with one entry: 2131361792 + 3 = 2131361795.
     */
    public static final class integer {
        public static final int res_7f0a0003 = 2131361795;

        private integer() {
        }
    }

    /**
     * Type byte 0b; res_7f0b003b is 2131427328 + 59 = 2131427387.
     */
    public static final class layout {
        public static final int res_7f0b000d = 2131427341;
        public static final int res_7f0b002d = 2131427373;
        public static final int res_7f0b002e = 2131427374;
        public static final int res_7f0b0035 = 2131427381;
        public static final int res_7f0b0036 = 2131427382;
        public static final int res_7f0b003a = 2131427386;
        public static final int res_7f0b003b = 2131427387;

        private layout() {
        }
    }

    /**
     * Type byte 0d. This field has a descriptive name, unlike the others, and is set in a static
     * block rather than by a constant initializer, so it is not a compile-time constant: callers
     * read it at run time instead of having it inlined, and it cannot serve as a switch case
     * label.
     */
    public static final class raw {
        /**
         * Source of the capability file handed to the helper.
         */
        public static final int capability;

        private raw() {
        }

        static {
            // 2131558401 = 2130706432 + 13 × 65536 + 1, that is 0x7f0d0001, entry 1 of type 0d.
            capability = 2131558401;
        }
    }

    /**
     * Type byte 0e with one entry: 2131623936 + 0x230 (560) = 2131624496.
     */
    public static final class string {
        public static final int res_7f0e0230 = 2131624496;

        private string() {
        }
    }

    /**
     * Type byte 0f; the entries from 0x17 to 0x22 are not consecutive, so values cannot be derived
     * by counting.
     */
    public static final class style {
        public static final int res_7f0f0017 = 2131689495;
        public static final int res_7f0f0018 = 2131689496;
        public static final int res_7f0f001a = 2131689498;
        public static final int res_7f0f001d = 2131689501;
        public static final int res_7f0f001f = 2131689503;
        public static final int res_7f0f0021 = 2131689505;
        public static final int res_7f0f0022 = 2131689506;

        private style() {
        }
    }

    /**
     * Arrays of attribute ids, each followed by index constants that give every id's position in
     * that array. An array and its indices must change together, since inserting an id shifts
     * every later index. Each array here is in ascending order, with platform ids (top byte 01)
     * before app ids (top byte 7f).
     */
    public static final class styleable {
        /**
         * Both ids come from attr: 2130968598 and 2130968599 are res_7f040016 and res_7f040017, at
         * indices 0 and 1.
         */
        public static final int[] attrs_7f040016_7f040017 = {2130968598, 2130968599};
        public static final int attrs_7f040016_7f040017_7f040016 = 0;
        public static final int attrs_7f040016_7f040017_7f040017 = 1;

        /**
         * A mixed array: three platform ids, then the app attrs 7f040000 and 7f04000e at indices 3
         * and 4; 16843173 is 0x010101a5, which matches the name of index 0.
         */
        public static final int[] attrs_010101a5_0101031f = {16843173, 16843551, 16844359, 2130968576, 2130968590};
        public static final int attrs_010101a5_0101031f_010101a5 = 0;
        public static final int attrs_010101a5_0101031f_0101031f = 1;
        public static final int attrs_010101a5_0101031f_01010647 = 2;
        public static final int attrs_010101a5_0101031f_7f040000 = 3;
        public static final int attrs_010101a5_0101031f_7f04000e = 4;

        /**
         * Seven consecutive attr ids, 2130968579 through 2130968585, so each index equals the
         * entry number minus 3.
         */
        public static final int[] attrs_7f040003_7f040004 = {2130968579, 2130968580, 2130968581, 2130968582,
                2130968583, 2130968584, 2130968585};
        public static final int attrs_7f040003_7f040004_7f040003 = 0;
        public static final int attrs_7f040003_7f040004_7f040004 = 1;
        public static final int attrs_7f040003_7f040004_7f040005 = 2;
        public static final int attrs_7f040003_7f040004_7f040006 = 3;
        public static final int attrs_7f040003_7f040004_7f040007 = 4;
        public static final int attrs_7f040003_7f040004_7f040008 = 5;
        public static final int attrs_7f040003_7f040004_7f040009 = 6;

        /**
         * Ten ids: five platform ids at indices 0 to 4, then five app attrs at 5 to 9. Each index
         * name ends in the hex form of its value, e.g. index 9 holds 2130968601 = 0x7f040019.
         */
        public static final int[] attrs_01010532_01010533 = {16844082, 16844083, 16844095, 16844143, 16844144,
                2130968578, 2130968586, 2130968587, 2130968588, 2130968601};
        public static final int attrs_01010532_01010533_01010532 = 0;
        public static final int attrs_01010532_01010533_01010533 = 1;
        public static final int attrs_01010532_01010533_0101053f = 2;
        public static final int attrs_01010532_01010533_0101056f = 3;
        public static final int attrs_01010532_01010533_01010570 = 4;
        public static final int attrs_01010532_01010533_7f040002 = 5;
        public static final int attrs_01010532_01010533_7f04000a = 6;
        public static final int attrs_01010532_01010533_7f04000b = 7;
        public static final int attrs_01010532_01010533_7f04000c = 8;
        public static final int attrs_01010532_01010533_7f040019 = 9;

        /**
         * Three platform ids; index 2 holds 16842961 (0x010100d1), the value that also ends the
         * next array.
         */
        public static final int[] attrs_01010003_010100d0 = {16842755, 16842960, 16842961};
        public static final int attrs_01010003_010100d0_01010003 = 0;
        public static final int attrs_01010003_010100d0_010100d0 = 1;
        public static final int attrs_01010003_010100d0_010100d1 = 2;

        /**
         * Holds two of the previous array's three ids, renumbered 0 and 1: the same attribute sits
         * at a different index in each array, so an index constant is only valid with its own
         * array.
         */
        public static final int[] attrs_01010003_010100d1 = {16842755, 16842961};
        public static final int attrs_01010003_010100d1_01010003 = 0;
        public static final int attrs_01010003_010100d1_010100d1 = 1;

        /**
         * Twelve platform ids; indices 0 to 11 follow array order, so 16844051 (0x01010513) sits
         * at index 11.
         */
        public static final int[] attrs_0101019d_0101019e = {16843165, 16843166, 16843169, 16843170, 16843171,
                16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int attrs_0101019d_0101019e_0101019d = 0;
        public static final int attrs_0101019d_0101019e_0101019e = 1;
        public static final int attrs_0101019d_0101019e_010101a1 = 2;
        public static final int attrs_0101019d_0101019e_010101a2 = 3;
        public static final int attrs_0101019d_0101019e_010101a3 = 4;
        public static final int attrs_0101019d_0101019e_010101a4 = 5;
        public static final int attrs_0101019d_0101019e_01010201 = 6;
        public static final int attrs_0101019d_0101019e_0101020b = 7;
        public static final int attrs_0101019d_0101019e_01010510 = 8;
        public static final int attrs_0101019d_0101019e_01010511 = 9;
        public static final int attrs_0101019d_0101019e_01010512 = 10;
        public static final int attrs_0101019d_0101019e_01010513 = 11;

        /**
         * Pairs 16843173, which is also the first id of attrs_010101a5_0101031f, with 16844052
         * (0x01010514) at index 1.
         */
        public static final int[] attrs_010101a5_01010514 = {16843173, 16844052};
        public static final int attrs_010101a5_01010514_010101a5 = 0;
        public static final int attrs_010101a5_01010514_01010514 = 1;

        private styleable() {
        }
    }
}
