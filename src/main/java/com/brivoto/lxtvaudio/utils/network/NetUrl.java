/*
 * Holds the endpoint addresses the app uses. The first three are complete URLs of agreement pages.
 * The rest are relative paths that RequestAction's constructor appends to the server base, so they
 * must not start with a slash if the base ends with one.
 */
package com.brivoto.lxtvaudio.utils.network;

public class NetUrl {
    /**
     * Absolute URLs, so they are not meant to go through RequestAction, which would prefix them
     * with the server base.
     */
    public static String loginAgreement = "http://agreements.example/v1/login.html";
    public static String privacyPolicy = "http://agreements.example/v1/privacyPolicy.html";
    public static String userAgreement = "http://agreements.example/v1/userAgreement.html";
    /**
     * Paths are split between two server areas, TV/itf and wxcm_tvspirit, both resolved against
     * the same base.
     */
    public static String login = "TV/itf/newlogin";
    public static String checkAppVersion = "TV/itf/checkAppVersion";
    public static String logout = "TV/itf/newlogout";
    public static String register = "TV/itf/newregister";
    public static String registerout = "TV/itf/cancelNewUser";
    public static String getSmsCode = "TV/itf/getSmsCode";
    public static String gainToken = "TV/itf/gainNewToken";
    public static String editUserInfo = "TV/itf/editUserInfo";
    public static String judge = "TV/itf/judge";
    public static String judgeSmsCode = "TV/itf/judgeSmsCode";
    public static String getUserInfo = "TV/itf/getNewUserInfo";
    public static String getUserBinds = "TV/itf/getNewUserBinds";
    public static String bindIptv = "TV/itf/bindNewIptv";
    public static String bindIptvManual = "TV/itf/bindIptvManual";
    public static String unboundIptv = "TV/itf/unboundNewIptv";
    public static String bindSn = "TV/itf/bindNewSn";
    public static String unboundSn = "TV/itf/unboundNewSn";
    public static String getCarouselAndContent = "TV/itf/getCarouselAndContent";
    public static String userGuide = "wxcm_tvspirit/userGuide";
    public static String deviceReg = "wxcm_tvspirit/deviceReg";
    public static String epgControl = "wxcm_tvspirit/epgControl";
    public static String getTVSpiritStatus = "wxcm_tvspirit/getTVSpiritStatus";
    public static String isDeviceInOta = "wxcm_tvspirit/isDeviceInOta";
    public static String getOtaVersion = "wxcm_tvspirit/getOtaVersion";
    public static String deviceOTA = "wxcm_tvspirit/deviceOTA";
}
