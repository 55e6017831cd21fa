/*
 * Groups fixed int values into nested holder classes, one per kind of value, plus a StyleableIds
 * class that pairs int arrays with small counting constants. Every holder has only static members
 * and a private constructor, so none can be created from outside. The scalar fields are
 * compile-time constants, so javac copies their values into each class that reads them, and a
 * change here only takes effect once those classes are recompiled. The arrays are not constants
 * and are read at run time.
 */
package app.resources;

public final class AppResources {
    private AppResources() {
    }

    /**
     * The arrays in StyleableIds repeat several of these values as literals rather than naming the
     * fields, so editing a value here leaves the array copy unchanged; for example, attrA and
     * attrM are the last two rootAttrs entries, and attrO and attrP make up groupAttrs.
     */
    public static final class AttrIds {

        public static final int attrA = 2130968626;
        public static final int attrB = 2130969083;
        /**
         * attrC through attrL hold consecutive values 2130969085 to 2130969094; attrC to attrI are
         * exactly the seven entries of StyleableIds.frameAttrs, and attrJ to attrL appear in
         * extraAttrs.
         */
        public static final int attrC = 2130969085;
        public static final int attrD = 2130969086;
        public static final int attrE = 2130969087;
        public static final int attrF = 2130969088;
        public static final int attrG = 2130969089;
        public static final int attrH = 2130969090;
        public static final int attrI = 2130969091;
        public static final int attrJ = 2130969092;
        public static final int attrK = 2130969093;
        public static final int attrL = 2130969094;
        public static final int attrM = 2130969196;
        public static final int attrN = 2130969460;
        public static final int attrO = 2130969565;
        public static final int attrP = 2130969617;
        public static final int attrQ = 2130969879;

        private AttrIds() {
        }
    }

    public static final class IntegerIds {

        /**
         * intIdA and intIdB are adjacent values, 2131099681 and 2131099682, while intIdC and
         * intIdD are two apart.
         */
        public static final int intIdA = 2131099681;
        public static final int intIdB = 2131099682;
        public static final int intIdC = 2131100360;
        public static final int intIdD = 2131100362;

        private IntegerIds() {
        }
    }

    public static final class DimenIds {

        /**
         * The values form two runs of consecutive numbers: dimenIdA to dimenIdG span 2131165306 to
         * 2131165312, and dimenIdH to dimenIdV span 2131165868 to 2131165882, fifteen values.
         */
        public static final int dimenIdA = 2131165306;
        public static final int dimenIdB = 2131165307;
        public static final int dimenIdC = 2131165308;
        public static final int dimenIdD = 2131165309;
        public static final int dimenIdE = 2131165310;
        public static final int dimenIdF = 2131165311;
        public static final int dimenIdG = 2131165312;
        public static final int dimenIdH = 2131165868;
        public static final int dimenIdI = 2131165869;
        public static final int dimenIdJ = 2131165870;
        public static final int dimenIdK = 2131165871;
        public static final int dimenIdL = 2131165872;
        public static final int dimenIdM = 2131165873;
        public static final int dimenIdN = 2131165874;
        public static final int dimenIdO = 2131165875;
        public static final int dimenIdP = 2131165876;
        public static final int dimenIdQ = 2131165877;
        public static final int dimenIdR = 2131165878;
        public static final int dimenIdS = 2131165879;
        public static final int dimenIdT = 2131165880;
        public static final int dimenIdU = 2131165881;
        public static final int dimenIdV = 2131165882;

        private DimenIds() {
        }
    }

    public static final class DrawableIds {

        /**
         * drawableIdA to drawableIdL are twelve consecutive values, 2131231293 to 2131231304.
         */
        public static final int drawableIdA = 2131231293;
        public static final int drawableIdB = 2131231294;
        public static final int drawableIdC = 2131231295;
        public static final int drawableIdD = 2131231296;
        public static final int drawableIdE = 2131231297;
        public static final int drawableIdF = 2131231298;
        public static final int drawableIdG = 2131231299;
        public static final int drawableIdH = 2131231300;
        public static final int drawableIdI = 2131231301;
        public static final int drawableIdJ = 2131231302;
        public static final int drawableIdK = 2131231303;
        public static final int drawableIdL = 2131231304;

        private DrawableIds() {
        }
    }

    public static final class ItemIds {

        /**
         * The expression reduces to 2131361841: the product with 0 is 0, so no int overflow
         * occurs, and because it uses only literals it stays a compile-time constant that is
         * inlined like the plain literals beside it.
         */
        public static final int itemIdA = 2131361841 * 0 + 2131361841;
        public static final int itemIdB = 2131361842;
        public static final int itemIdC = 2131361843;
        public static final int itemIdD = 2131361844;
        public static final int itemIdE = 2131361845;
        public static final int itemIdF = 2131361846;
        public static final int itemIdG = 2131361847;
        /**
         * itemIdA to itemIdG are consecutive, 2131361841 to 2131361847; from itemIdH on the gaps
         * vary, and itemIdV to itemIdZ return to steps of one, 2131362443 to 2131362447.
         */
        public static final int itemIdH = 2131361870;
        public static final int itemIdI = 2131361873;
        public static final int itemIdJ = 2131361875;
        public static final int itemIdK = 2131361884;
        public static final int itemIdL = 2131361886;
        public static final int itemIdM = 2131361968;
        public static final int itemIdN = 2131362003;
        public static final int itemIdO = 2131362092;
        public static final int itemIdP = 2131362174;
        public static final int itemIdQ = 2131362318;
        public static final int itemIdR = 2131362397;
        public static final int itemIdS = 2131362399;
        public static final int itemIdT = 2131362423;
        public static final int itemIdU = 2131362439;
        public static final int itemIdV = 2131362443;
        public static final int itemIdW = 2131362444;
        public static final int itemIdX = 2131362445;
        public static final int itemIdY = 2131362446;
        public static final int itemIdZ = 2131362447;

        /**
         * The unsuffixed viewIdA to viewIdZ are 26 consecutive values, 2131361815 to 2131361840,
         * ending one below itemIdA; the 2-suffixed fields lie higher, from 2131362481 to
         * 2131363161, with uneven gaps.
         */
        public static final int viewIdA = 2131361815;
        public static final int viewIdA2 = 2131362481;
        public static final int viewIdB = 2131361816;
        public static final int viewIdB2 = 2131362482;
        public static final int viewIdC = 2131361817;
        public static final int viewIdC2 = 2131362613;
        public static final int viewIdD = 2131361818;
        public static final int viewIdD2 = 2131362615;
        public static final int viewIdE = 2131361819;
        public static final int viewIdE2 = 2131362616;
        public static final int viewIdF = 2131361820;
        public static final int viewIdF2 = 2131362617;
        public static final int viewIdG = 2131361821;
        public static final int viewIdG2 = 2131362821;
        public static final int viewIdH = 2131361822;
        public static final int viewIdH2 = 2131362822;
        public static final int viewIdI = 2131361823;
        public static final int viewIdI2 = 2131362975;
        public static final int viewIdJ = 2131361824;
        public static final int viewIdJ2 = 2131362976;
        public static final int viewIdK = 2131361825;
        public static final int viewIdK2 = 2131362977;
        public static final int viewIdL = 2131361826;
        public static final int viewIdL2 = 2131362978;
        public static final int viewIdM = 2131361827;
        public static final int viewIdM2 = 2131362979;
        public static final int viewIdN = 2131361828;
        public static final int viewIdN2 = 2131362980;
        public static final int viewIdO = 2131361829;
        public static final int viewIdO2 = 2131362981;
        public static final int viewIdP = 2131361830;
        public static final int viewIdP2 = 2131362982;
        public static final int viewIdQ = 2131361831;
        public static final int viewIdQ2 = 2131362983;
        public static final int viewIdR = 2131361832;
        public static final int viewIdR2 = 2131362984;
        public static final int viewIdS = 2131361833;
        public static final int viewIdS2 = 2131362985;
        public static final int viewIdT = 2131361834;
        public static final int viewIdT2 = 2131362986;
        public static final int viewIdU = 2131361835;
        public static final int viewIdU2 = 2131362987;
        public static final int viewIdV = 2131361836;
        public static final int viewIdV2 = 2131363007;
        public static final int viewIdW = 2131361837;
        public static final int viewIdW2 = 2131363008;
        public static final int viewIdX = 2131361838;
        public static final int viewIdX2 = 2131363036;
        public static final int viewIdY = 2131361839;
        public static final int viewIdY2 = 2131363042;
        public static final int viewIdZ = 2131361840;
        public static final int viewIdZ2 = 2131363161;

        private ItemIds() {
        }
    }

    public static final class LayoutIds {

        public static final int layoutId = 2131427382;

        private LayoutIds() {
        }
    }

    public static final class RawIds {

        /**
         * rawIdA stands apart; the rest come in adjacent pairs, B and C, D and E, F and G, each
         * pair one apart.
         */
        public static final int rawIdA = 2131558493;
        public static final int rawIdB = 2131558645;
        public static final int rawIdC = 2131558646;
        public static final int rawIdD = 2131558653;
        public static final int rawIdE = 2131558654;
        public static final int rawIdF = 2131558658;
        public static final int rawIdG = 2131558659;

        private RawIds() {
        }
    }

    public static final class ColorIds {

        public static final int colorIdA = 2131623940;
        public static final int colorIdB = 2131623941;

        private ColorIds() {
        }
    }

    public static final class ThemeIds {

        public static final int themeId = 2131887048;

        private ThemeIds() {
        }
    }

    public static final class StringIds {

        /**
         * stringIdA and stringIdB are adjacent, as are stringIdF and stringIdG; stringIdC to
         * stringIdE follow B with gaps of 2, 3 and 2.
         */
        public static final int stringIdA = 2131952199;
        public static final int stringIdB = 2131952200;
        public static final int stringIdC = 2131952202;
        public static final int stringIdD = 2131952205;
        public static final int stringIdE = 2131952207;
        public static final int stringIdF = 2131952579;
        public static final int stringIdG = 2131952580;

        private StringIds() {
        }
    }

    /**
     * Every array here lists its values in ascending order, and most of the small constants come
     * in runs starting at 0 whose lengths match an array's length, as traced below.
     */
    public static final class StyleableIds {
        /**
         * Holds the same two values as AttrIds.attrO and attrP, written as literals; lookupB and
         * lookupC, 0 and 1, are both within bounds for this two-entry array.
         */
        public static final int[] groupAttrs = {
                2130969565, 2130969617
        };
        /**
         * indexA and indexB, 8 and 9, do not start a run; they are within bounds only for arrays
         * of ten or more entries, here itemAttrs with 12 and extraAttrs with 10.
         */
        public static final int indexA = 8;
        public static final int indexB = 9;
        public static final int lookupB = 0;
        public static final int lookupC = 1;
        /**
         * lookupE to lookupI count 0 to 4, five values, matching the five entries of rootAttrs.
         */
        public static final int lookupE = 0;
        public static final int lookupF = 1;
        public static final int lookupG = 2;
        public static final int lookupH = 3;
        public static final int lookupI = 4;
        /**
         * lookupK to lookupQ count 0 to 6, matching the seven entries of frameAttrs.
         */
        public static final int lookupK = 0;
        public static final int lookupL = 1;
        public static final int lookupM = 2;
        public static final int lookupN = 3;
        public static final int lookupO = 4;
        public static final int lookupP = 5;
        public static final int lookupQ = 6;
        /**
         * lookupS to lookupZ count 0 to 7, eight values, more than rootAttrs, frameAttrs or the
         * two-entry arrays hold.
         */
        public static final int lookupS = 0;
        public static final int lookupT = 1;
        public static final int lookupU = 2;
        public static final int lookupV = 3;
        public static final int lookupW = 4;
        public static final int lookupX = 5;
        public static final int lookupY = 6;
        public static final int lookupZ = 7;
        /**
         * The last two values repeat AttrIds.attrA and attrM, and the first, 16843173, is also the
         * first entry of labelAttrs.
         */
        public static final int[] rootAttrs = {
                16843173, 16843551, 16844359, 2130968626, 2130969196
        };
        /**
         * indexD to indexO count 0 to 11, one value for each of itemAttrs's twelve entries.
         */
        public static final int indexD = 0;
        public static final int indexE = 1;
        public static final int indexF = 2;
        public static final int indexG = 3;
        public static final int indexH = 4;
        public static final int indexI = 5;
        public static final int indexJ = 6;
        public static final int indexK = 7;
        public static final int indexL = 8;
        public static final int indexM = 9;
        public static final int indexN = 10;
        public static final int indexO = 11;
        /**
         * None of these twelve values matches an AttrIds field.
         */
        public static final int[] itemAttrs = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };
        /**
         * Five smaller values are followed by AttrIds.attrB, attrJ, attrK, attrL and attrQ,
         * written as literals.
         */
        public static final int[] extraAttrs = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130969083, 2130969092, 2130969093, 2130969094, 2130969879
        };
        public static final int[] frameAttrs = {
                2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091
        };
        /**
         * indexQ and indexR, 0 and 1, cover both entries of the two-entry labelAttrs declared
         * next.
         */
        public static final int indexQ = 0;
        public static final int indexR = 1;
        public static final int[] labelAttrs = {
                16843173, 16844052
        };

        private StyleableIds() {
        }
    }
}
