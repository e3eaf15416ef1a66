package com.beldenix.eppclient.util;

//-------------------------------------C L A S S------------------------------------
/**
 * This class holds Android OS platform versions constants.
 */
public class AndroidVersion
{
    //----------------------------F I E L D   S E C T I O N---------------------------
    /** Android OS platform versions */
    public static final int froyo_ = 8;                  // API_LEVEL: 8
    /**
     * Every constant must equal the raw Build.VERSION.SDK_INT value, because getName and
     * getPlatform switch directly on the stored code. The values must stay compile-time constants
     * and distinct, or they cannot be switch case labels.
     */
    public static final int gingerbread_ = 9;            // API_LEVEL: 9
    public static final int gingerbreadMR1_ = 10;        // API_LEVEL: 10
    public static final int honeycomb_ = 11;             // API_LEVEL: 11
    public static final int honeycombMR1_ = 12;          // API_LEVEL: 12
    public static final int honeycombMR2_ = 13;          // API_LEVEL: 13
    public static final int iceCreamSandwich_ = 14;      // API_LEVEL: 14
    public static final int iceCreamSandwichMR1_ = 15;   // API_LEVEL: 15
    public static final int jellyBean_ = 16;             // API_LEVEL: 16
    public static final int jellyBeanMR1_ = 17;          // API_LEVEL: 17
    public static final int jellyBeanMR2_ = 18;          // API_LEVEL: 18
    public static final int kitkat_ = 19;                // API_LEVEL: 19

    /**
     * Both static lookups return this for any code without a case. That covers codes below 8 and
     * above 19, as well as zero and negative codes.
     */
    public static final String unknown_ = Settings.unknown_;

    /** Android version code (build.VERSION.SDK_INT) */
    private final int code_;
    //~
    //-------------------------F I E L D   S E C T I O N   E N D--------------------------
    //---------------------------M E T H O D   S E C T I O N--------------------------
    /**
     * Class constructor.
     * @param androidVersionCode Android build.VERSION.SDK_INT value
     */
    public AndroidVersion(int androidVersionCode)
    {
        super();

        // The code is stored without a range check. An out-of-range code still constructs fine; it
        // only maps to unknown_ in getName and getPlatform.
        code_ = androidVersionCode;
    }
    /**
     * Returns Android version code (build.VERSION.SDK_INT).
     */
    public int getCode()
    {
        return code_;
    }
    /**
     * Returns Android platform version name.
     */
    public String getName()
    //!
    {
        return getName(code_);
    }
    /**
     * Rturns Android platform versions identification string (with version
     * number).
     */
    public String getPlatform()
    //!
    {
        return getPlatform(code_);
    }
    /**
     * Guess Android platform version name based on the given versionCode.
     */
    public static String getName(int androidVersionCode)
    //!
    {
        // The switch has no default branch, so this initial value is the fallback. A new version
        // constant needs a case here and another in getPlatform, or it resolves to unknown_.
        String versionName = unknown_;

        switch (androidVersionCode)
        {
            case froyo_: versionName = "Froyo";
                break;

            case gingerbread_: versionName = "Gingerbread";
                break;

            case gingerbreadMR1_: versionName = "Gingerbread MR1";
                break;

            case honeycomb_: versionName = "Honeycomb";
                break;

            case honeycombMR1_: versionName = "Honeycomb MR1";
                break;

            case honeycombMR2_: versionName = "Honeycomb MR2";
                break;

            case iceCreamSandwich_: versionName = "Ice Cream Sandwich";
                break;

            case iceCreamSandwichMR1_: versionName = "Ice Cream Sandwich MR1";
                break;

            case jellyBean_: versionName = "Jelly Bean";
                break;

            case jellyBeanMR1_: versionName = "Moar jelly beans!";
                break;

            case jellyBeanMR2_: versionName = "Jelly Bean MR2, the revenge of the beans";
                break;

            case kitkat_: versionName = "KitKat, another tasty treat";
                break;
        }

        return versionName;
    }
    /**
     * Guess Android platform version (with version number)
     * based on the given versionCode.
     */
    public static String getPlatform(int androidVersionCode)//!
    {
        // Same fallback as getName. Both switches list the same codes, so a code known to one is
        // known to the other.
        String platform = unknown_;

        switch (androidVersionCode)
        {
            case froyo_:
                platform = "Android 2.2.x";
                break;

            case gingerbread_:
                platform = "Android 2.3, 2.3.1, 2.3.2";
                break;

            case gingerbreadMR1_:
                platform = "Android 2.3.3, 2.3.4";
                break;

            case honeycomb_:
                platform = "Android 3.0.x";
                break;

            case honeycombMR1_:
                platform = "Android 3.1.x";
                break;

            case honeycombMR2_:
                platform = "Android 3.2";
                break;

            case iceCreamSandwich_:
                platform = "Android 4.0, 4.0.1, 4.0.2";
                break;

            case iceCreamSandwichMR1_:
                platform = "Android 4.0.3, 4.0.4";
                break;

            case jellyBean_:
                platform = "Android 4.1, 4.1.1";
                break;

            case jellyBeanMR1_:
                platform = "Android 4.2, 4.2.2";
                break;

            case jellyBeanMR2_:
                platform = "Android 4.3";
                break;

            case kitkat_:
                platform = "Android 4.4";
                break;
        }

        return platform;
    }
    //-----------------------------M E T H O D   S E C T I O N   E N D--------------------
}
//--------------------------------C L S S   E N D-----------------------------------
