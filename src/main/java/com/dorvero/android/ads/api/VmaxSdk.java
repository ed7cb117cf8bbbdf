/*
 * Holds process-wide ad settings in one lazily created instance and gates ads on two persisted
 * conditions. A start-after count is seeded once into shared preferences by
 * setShowAdsSessionCount, counted down by decrementStartAfterCount and reread by
 * loadStartAfterCount; each of these updates adsStartAllowed, which isAdsStartAllowed reports.
 * Country gating takes its list and rule from setBlockCountries and gets a country code from the
 * network operator or from countryCode. It stores the allow decision in preferences, where
 * readAdShownForCountry later reads it. Targeting values such as age, gender, city, email and
 * login sit in plain fields, and reward listeners live in a static list on VmaxAdView.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.dorvero.android.ads.util.CountryAttributes;
import com.dorvero.android.ads.util.CountryNames;
import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class VmaxSdk
{
    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static VmaxSdk instance;

    /**
     * These two stay null until their setters run, after which they hold the text form of the
     * Boolean passed in.
     */
    private String userDidIAP = null;
    private String userDidIncent = null;
    private String loginId = null;

    public static String getSDKVersion()
    {
        return "A-AN-3.7.1";
    }

    /**
     * Last count passed to setShowAdsSessionCount; it is also the fallback getInt returns if the
     * stored key cannot supply a value.
     */
    private int showAdsSessionCount;
    /**
     * Starts true, so ads are allowed until a stored positive count says otherwise.
     */
    private boolean adsStartAllowed;
    private UserAge userAge;
    private UserGender userGender;

    boolean countriesConfigured = false;
    /**
     * Country rules saved by setBlockCountries and reused by applyCountryCode; they stay null or
     * false until that call.
     */
    private Vector<CountryNames> countryList=null;
    private CountryAttributes countryAttributes = null;
    private boolean defaultCountryAllowed = false;
    private boolean adShownForCountry = false;
    @SuppressWarnings("unused")
    private boolean noOperatorFound = false;
    private SharedPreferences countryPrefs;
    /**
     * Key in the vmax_Country preferences file under which every country check stores its allow
     * decision.
     */
    private String countryKey = "isAdShownBasedOnCountry";
    String countryCode = null ;

    private String userCity = "";
    private String userEmail = "";

    private boolean rewardedInterstitialInitialized = false;

    private VmaxSdk()
    {
        this.showAdsSessionCount = 0;
        this.adsStartAllowed = true;
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; the constructor is
     * private, so this is the only way to get one.
     */
    public static synchronized VmaxSdk getInstance()
    {
        if (instance == null)
        {
            instance = new VmaxSdk();
        }
        return instance;
    }
    /**
     * Rereads the stored count without changing it: a positive value blocks ads, zero or less
     * allows them, and an absent key leaves adsStartAllowed as it was.
     */
    void loadStartAfterCount(Context contxt)
    {
        try
        {
            SharedPreferences startAfterCount ;

            // From Honeycomb on, MODE_MULTI_PROCESS makes the file be reread when another process
            // of the app has written it; older versions use plain private mode.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                startAfterCount=contxt.getSharedPreferences("vmax_startAfterCount", Context.MODE_MULTI_PROCESS);
            else
                startAfterCount=contxt.getSharedPreferences("vmax_startAfterCount", Context.MODE_PRIVATE);

            if(startAfterCount.contains("startAfterCount_start"))
            {
                if(startAfterCount.getInt("startAfterCount_start", showAdsSessionCount) > 0)
                    this.adsStartAllowed = false;
                else
                    this.adsStartAllowed = true;

            }


        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while reading falls back to allowing ads.
            this.adsStartAllowed = true;
        }
    }
    boolean isAdsStartAllowed()
    {
        return this.adsStartAllowed;
    }
    /**
     * Counts down one step per call while the stored count is positive, blocking ads on that call.
     * For a stored 3 the calls write 2, 1 and 0 and block each time, and the fourth call sees 0
     * and allows ads; the stored count never goes below zero.
     */
    void decrementStartAfterCount(Context contxt){
        try
        {
            SharedPreferences startAfterCount ;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                startAfterCount=contxt.getSharedPreferences("vmax_startAfterCount", Context.MODE_MULTI_PROCESS);
            else
                startAfterCount=contxt.getSharedPreferences("vmax_startAfterCount", Context.MODE_PRIVATE);

            if(startAfterCount.contains("startAfterCount_start") )
            {
                int startAfterCount_start=startAfterCount.getInt("startAfterCount_start", showAdsSessionCount);
                if(startAfterCount_start > 0)
                {
                    // commit writes synchronously, so the lowered count is on disk before the next
                    // call reads it.
                    startAfterCount.edit().putInt("startAfterCount_start", (startAfterCount_start - 1)).commit();
                    this.adsStartAllowed = false;
                }
                else
                    this.adsStartAllowed = true;

            }


        } catch (Exception e)
        {
            e.printStackTrace();
            this.adsStartAllowed = true;
        }
    }
    /**
     * Seeds the count only if none is stored yet, so the first call per install wins and later
     * calls change only the field. A count of 0 or less is stored as given and allows ads at once.
     */
    public void setShowAdsSessionCount(int count, Context contxt)
    {
        try
        {
            this.showAdsSessionCount = count;
            SharedPreferences startAfterCount ;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                startAfterCount=contxt.getSharedPreferences("vmax_startAfterCount", Context.MODE_MULTI_PROCESS);
            else
                startAfterCount=contxt.getSharedPreferences("vmax_startAfterCount", Context.MODE_PRIVATE);

            if(!startAfterCount.contains("startAfterCount_start"))
            {
                startAfterCount.edit().putInt("startAfterCount_start", this.showAdsSessionCount).commit();
                if(startAfterCount.getInt("startAfterCount_start", 0) > 0)
                    this.adsStartAllowed = false;
                else
                    this.adsStartAllowed = true;

            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Unlike the two reading methods, a failure here blocks ads.
            this.adsStartAllowed = false;
        }
    }
    /**
     * Persists the flag under blockAdKey in the vmax_BlockAd file; any exception is swallowed, so
     * the call never throws.
     */
    public void setBlockAd(boolean block,Context ctx)
    {
        try
        {
            SharedPreferences blockAdPref;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                blockAdPref = ctx.getSharedPreferences("vmax_BlockAd",Context.MODE_MULTI_PROCESS);
            else
                blockAdPref = ctx.getSharedPreferences("vmax_BlockAd",Context.MODE_PRIVATE);

            blockAdPref.edit().putBoolean("blockAdKey", block).commit();
        }catch(Exception e)
        {

        }
    }

    public void setUserGender(UserGender gender)
    {
        this.userGender = gender;
    }

    public UserGender getUserGender()
    {
        return this.userGender;
    }

    public void setUserAge(UserAge age)
    {
        this.userAge = age;
    }

    public UserAge getUserAge()
    {
        return this.userAge;
    }



    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    /**
     * Each gender maps to a one-letter code returned by getGenderCode.
     */
    public enum UserGender
    {
        GENDER_MALE("M"), GENDER_FEMALE("F");

        private String gender;

        UserGender(String gender)
        {
            this.gender = gender;
        }

        public final String getGenderCode()
        {
            return this.gender;
        }
    }

    /**
     * Each age band maps to a code from AG1 to AG6 in ascending order of age, returned by
     * getAgeCode.
     */
    public enum UserAge
    {
        AGE_18to24("AG1"), AGE_25to34("AG2"), AGE_35to44("AG3"), AGE_45to54(
                "AG4"), AGE_55to64("AG5"), AGE_ABOVE65("AG6");

        private String age;

        UserAge(String age)
        {
            this.age = age;
        }

        public final String getAgeCode()
        {
            return this.age;
        }
    }

    /**
     * Looks for code among all values of every CountryNames entry. A match gives false under
     * EXCLUDE and true under any other attribute; no match, or a null code, gives
     * defaultCountryAllowed. The result is kept in adShownForCountry and persisted.
     */
    private void applyCountryRules(Context contxt,Vector<CountryNames> countryList,CountryAttributes countryAttributes,boolean defaultCountryAllowed,String code)
    {
        try
        {
            boolean operatorFound = false;
            Enumeration<CountryNames> enumeration = countryList.elements();
            while (enumeration.hasMoreElements())
            {
                CountryNames country = enumeration.nextElement();
                int[] values = country.getAllValues();
                if (code != null)
                {
                    for (int i = 0; i < values.length; i++)
                    {
                        // code is trimmed and parsed on each comparison, so a list holding 404
                        // matches the code " 404", while a non-numeric code throws and lands in
                        // the catch below.
                        if (values[i] == Integer.parseInt(code.trim()))
                        {
                            operatorFound = true;
                            break;
                        }
                    }
                    // Stops scanning the remaining countries after the first match.
                    if(operatorFound)
                        break;
                }
            }
            if (operatorFound)
            {
                if (countryAttributes.equals(CountryAttributes.EXCLUDE))
                {
                    adShownForCountry = false;

                } else
                {
                    adShownForCountry = true;
                }
            } else
            {
                this.adShownForCountry = defaultCountryAllowed;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                countryPrefs = contxt.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
            else
                countryPrefs = contxt.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);

            countryPrefs.edit().putBoolean(countryKey, adShownForCountry).commit();
        } catch (Exception e)
        {
            // On failure the default is applied in memory only; nothing is written to preferences.
            this.adShownForCountry = defaultCountryAllowed;
        }
    }

    /**
     * Takes the first three characters of the network operator string as the code. With no
     * operator, ads are allowed and that is stored, whatever defaultCountryAllowed says.
     */
    private void detectCountryFromNetwork(Context contxt)
    {
        try
        {
            TelephonyManager manager = (TelephonyManager) contxt
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = manager.getNetworkOperator();
            if (networkOperator != null
                    && networkOperator.length() > 0)
            {
                // the first three digits of the operator code are the mobile country code
                String code = networkOperator.substring(0, 3).trim();
                applyCountryRules(contxt, countryList, countryAttributes, defaultCountryAllowed, code);
            } else
            {
                noOperatorFound = true;
                adShownForCountry = true;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    countryPrefs = contxt.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
                else
                    countryPrefs = contxt.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);

                countryPrefs.edit().putBoolean(countryKey, adShownForCountry).commit();
            }
        } catch (Exception e)
        {
            // An operator string shorter than three characters makes substring throw; that is only
            // logged, and nothing is stored.
            e.printStackTrace();
        }
    }

    /**
     * Saves the rules before detecting, because detectCountryFromNetwork reads them from the
     * fields rather than from these arguments.
     */
    public void setBlockCountries(Context contextapp,
                                  Vector<CountryNames> countryList,
                                  CountryAttributes countryAttributes, boolean defaultCountryAllowed)
    {
        this.countriesConfigured = true;
        this.countryList = countryList;
        this.countryAttributes = countryAttributes;
        this.defaultCountryAllowed = defaultCountryAllowed;
        detectCountryFromNetwork(contextapp);
    }

    /**
     * Applies the saved rules to countryCode, or persists defaultCountryAllowed when the code is
     * null or blank. Without an earlier setBlockCountries the list is null, so the lookup throws
     * inside applyCountryRules and adShownForCountry falls back to false.
     */
    void applyCountryCode(Context contxt)
    {
        try
        {
            if (countryCode != null && !countryCode.trim().equals(""))
            {
                applyCountryRules(contxt, countryList, countryAttributes, defaultCountryAllowed, countryCode);
            } else
            {
                this.adShownForCountry = defaultCountryAllowed;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    countryPrefs = contxt.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
                else
                    countryPrefs = contxt.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);

                countryPrefs.edit().putBoolean(countryKey, adShownForCountry).commit();


            }
        }
        catch(Exception e)
        {

        }
    }


    /**
     * Returns the last stored country decision; if none is stored or reading fails it returns
     * true, so ads are allowed until some country check has run.
     */
    boolean readAdShownForCountry(Context contxt)
    {
        try
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                countryPrefs = contxt.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
            else
                countryPrefs = contxt.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);

            if(countryPrefs.contains(countryKey))
            {
                boolean isAdAllowed = countryPrefs.getBoolean(countryKey, adShownForCountry);
                return isAdAllowed;
            }
        }
        catch (Exception e)
        {

        }
        return true;

    }

    public String getUserDidIAP()
    {
        return userDidIAP;
    }

    /**
     * A null argument is stored as the string "null", because String.valueOf takes its Object
     * overload for a Boolean.
     */
    public void setUserDidIAP(Boolean userDidIAP)
    {
        try
        {
            this.userDidIAP = String.valueOf(userDidIAP);
        }
        catch(Exception e)
        {

        }

    }

    public String getUserDidIncent()
    {
        return userDidIncent;
    }

    public void setUserDidIncent(Boolean userDidIncent)
    {
        try
        {
            this.userDidIncent =  String.valueOf(userDidIncent);
        }
        catch(Exception e)
        {

        }

    }

    /**
     * The flag is set before the calls, so only the first call's license key is used and every
     * later call does nothing, even if the first one threw.
     */
    public void initWithRewardedInterstitial(Context context, String licenseKey)
    {
        if(rewardedInterstitialInitialized == false)
        {
            rewardedInterstitialInitialized = true;

            VmaxAdView.licenseKey = licenseKey;
            VmaxAdView.initRewardedInterstitial(context, licenseKey);
        }
    }

    /**
     * Calls onAdReward on each listener in the static list, in list order; the list is shared
     * through VmaxAdView rather than held by this instance.
     */
    public void notifyVmaxAdRewardListeners(long rewardAmount)
    {
        for (VmaxAdReward vmaxAdReward : VmaxAdView.adRewardListeners)
        {
            vmaxAdReward.onAdReward(rewardAmount);
        }
    }

    /**
     * Creates the list on first use. Null listeners and ones already present by equals are not
     * added, and the result is true only when the listener was actually added.
     */
    public boolean registerVmaxAdRewardListener(VmaxAdReward vmaxAdReward)
    {
        boolean registrationSuccessful = false;

        if(VmaxAdView.adRewardListeners == null)
            VmaxAdView.adRewardListeners = new ArrayList<>();

        if(vmaxAdReward!=null && !VmaxAdView.adRewardListeners.contains(vmaxAdReward))
        {
            VmaxAdView.adRewardListeners.add(vmaxAdReward);
            registrationSuccessful = true;
        }

        return registrationSuccessful;
    }

    /**
     * Returns false when no list exists yet or when the listener is not in it.
     */
    public boolean unregisterVmaxAdRewardListener(VmaxAdReward vmaxAdReward)
    {
        boolean removalSuccessful = false;

        if(VmaxAdView.adRewardListeners!=null) {
            removalSuccessful = VmaxAdView.adRewardListeners.remove(vmaxAdReward);
        }
        return removalSuccessful;
    }

    public String getUserCity() {
        return userCity;
    }

    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }

    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Stores whatever Utility.emailValidation returns for the input rather than the raw argument;
     * the field starts as an empty string.
     */
    public void setUserEmail(String userEmail) {
        this.userEmail= Utility.emailValidation(userEmail);
    }
}
