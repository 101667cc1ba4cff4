/*
 * Holds fixed two-character string codes, one per app or course product, which callers compare as
 * strings rather than numbers, so "08" and "8" are different codes. The 42 codes cover "00"
 * through "41" with each value used exactly once, though the declaration order does not follow
 * numeric order.
 */
package com.melnelix.peiyinkuang.base.model;

/**
 * Constants only, with no instance fields or methods; the next unused code in the sequence is
 * "42".
 */
public class AppIden {

    //外语
    public static final String waiyu = "00";

    //英语配音
    public static final String englishDub = "01";

    //日语配音
    public static final String japanDub = "02";

    //英语口语
    public static final String englishSpoken = "03";

    //韩语速成
    public static final String koreanSpeediness = "04";

    //配音秀
    public static final String dub = "05";

    //日语速成
    public static final String japanSpeediness = "06";

    //日语口语
    public static final String japanSpoken = "07";

    //日语配音秀
    public static final String japanDubShow = "13";

    //英语配音秀
    public static final String englishDubShow = "12";

    //法语速成
    public static final String frenchSpeediness = "09";

    //学写西语
    public static final String learnSpanish = "10";

    //德语速成
    public static final String germanSpeediness = "11";

    //俄语速成
    public static final String russianSpeediness = "15";

    //学说阿拉伯语
    public static final String learnArabic = "14";

    //配音宝
    public static final String englishDubBao = "16";
    /**
     * Declared after englishDubBao ("16") without a label of its own; "17" and the next constant's
     * "18" continue the run in order.
     */
    public static final String japanDubBao = "17";

    /**
     * Ends the consecutive run "16" to "18"; later codes follow in declaration order up to "41",
     * except "38", which sits beside "21", and "08", which is declared last.
     */
    public static final String japanDubAmusing = "18";

    //英语速成
    public static final String englishSpeediness = "19";

    //商务英语
    public static final String businessEnglish = "20";

    //标准日本语
    public static final String standardJapanese = "21";

    //标准日本语 新
    public static final String standardJapaneseNewVersion = "38";

    //零基础日语
    public static final String zeroBasicJapanese = "22";

    //零基础英语
    public static final String zeroBasicEnglish = "23";

    //流利英语
    public static final String fluencyEnglish = "24";

    //流利日语
    public static final String fluencyJapanese = "25";

    //新概念英语
    public static final String newConceptEnglish = "26";

    //日语配音课
    public static final String dubLearnJapanese = "27";

    //英语配音课
    public static final String dubLearnEnglish = "28";

    //基础英语
    public static final String basicEnglishShow = "29";

    //快速学英语
    public static final String fastLearnEnglish = "30";

    //趣味听说
    public static final String englishListen = "31";

    //零基础韩语
    public static final String zeroBasicKorean = "32";

    //新概念速成
    public static final String newConceptEnglishSpeediness = "33";

    //英语口语速成
    public static final String englishSpokenUrgent = "34";

    //零基础俄语
    public static final String zeroBasicRussian = "35";

    //出国英语
    public static final String abroadEnglish = "36";

    //新概念英语
    public static final String NewConceptEnglishNewVersion = "37";

    //英语音标速成
    public static final String englishSoundmarkSpeediness = "39";

    //英语四级
    public static final String englishLevelFour = "40";

    //剑桥英语
    public static final String cambridgeEnglish = "41";

    //粤语配音秀
    public static final String cantonese="08";


}
