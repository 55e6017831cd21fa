/*
 * Lists the languages available for OCR. Each one is paired with the tag used to name its OCR data
 * blob and with the language codes that should select it. fromLanguageTag first searches those
 * code lists and then falls back to the blob tags. fromOcrBlobName matches blob tags only, and
 * toOcrBlobNames maps a chosen set of languages back to blob tags. Every lookup is a linear scan
 * over values() in declaration order using exact, case-sensitive string equality, so a tag such as
 * "EN" or "en-US" finds nothing.
 */
package io.gallero.sdk.entity

/**
 * Available languages for OCR.
 */

@Suppress("EnumEntryName")
enum class OcrLanguage(
    val ocrBlobLanguageTag: String,
    val languageTags: List<String>
) {
    /**
     * The first argument is the blob tag. The list holds accepted request codes, usually the
     * two-letter code followed by the three-letter one.
     */
    AFR("afr", listOf("af", "afr")),
    AMH("amh", listOf("am", "amh")),
    ARA("ara", listOf("ar", "ara")),

    ASM("asm", listOf("as", "asm")),
    AZE("aze", listOf("az", "aze")),
    /**
     * Script variants accept only the full tag with its script subtag. A bare "az" resolves to
     * AZE, not to this entry.
     */
    AZE_CYRL("aze_cyrl", listOf("az-Cyrl")),

    BEL("bel", listOf("be", "bel")),
    BEN("ben", listOf("bn", "ben")),
    BOD("bod", listOf("bo", "bod")),
    BOS("bos", listOf("bs", "bos")),
    BUL("bul", listOf("bg", "bul")),

    CAT("cat", listOf("ca", "cat")),
    /**
     * An empty code list means this language can be reached only through its blob tag, for example
     * "ceb".
     */
    CEB("ceb", emptyList()),
    CES("ces", listOf("cs", "ces")),
    CHI_SIM("chi_sim", listOf("zh-Hans")),
    CHI_TRA("chi_tra", listOf("zh-Hant")),
    CHR("chr", emptyList()),
    CYM("cym", listOf("cy", "cym")),

    DAN("dan", listOf("da", "dan")),
    DEU("deu", listOf("de", "deu")),
    DZO("dzo", listOf("dz", "dzo")),

    ELL("ell", listOf("el", "ell")),
    ENG("eng", listOf("en", "eng")),
    ENM("enm", emptyList()),
    EPO("epo", listOf("eo", "epo")),
    EST("est", listOf("et", "est")),
    EUS("eus", listOf("eu", "eus")),

    FAS("fas", listOf("fa", "fas")),
    FIN("fin", listOf("fi", "fin")),
    FRA("fra", listOf("fr", "fra")),
    FRK("frk", emptyList()),
    FRM("frm", emptyList()),

    GLE("gle", listOf("ga", "gle")),
    GLG("glg", listOf("gl")),
    GRC("grc", emptyList()),
    GUJ("guj", listOf("gu", "guj")),

    HAT("hat", listOf("ht", "hat")),
    HEB("heb", listOf("he", "heb")),
    HIN("hin", listOf("hi", "hin")),
    HRV("hrv", listOf("hr", "hrv")),
    HUN("hun", listOf("hu", "hun")),

    IKU("iku", listOf("iu", "iku")),
    IND("ind", listOf("id", "ind")),
    ISL("isl", listOf("is", "isl")),
    ITA("ita", listOf("it", "ita")),
    ITA_OLD("ita_old", emptyList()),

    JAV("jav", listOf("jv", "jav")),
    JPN("jpn", listOf("ja", "jpn")),

    KAN("kan", listOf("kn", "kan")),
    KAT("kat", listOf("ka", "kat")),
    KAT_OLD("kat_old", emptyList()),
    KAZ("kaz", listOf("kk", "kaz")),
    KHM("khm", listOf("km", "khm")),
    KIR("kir", listOf("ky", "kir")),
    KOR("kor", listOf("ko", "kor")),
    KUR("kur", listOf("ku", "kur")),

    LAO("lao", listOf("lo", "lao")),
    LAT("lat", listOf("la", "lat")),
    LAV("lav", listOf("lv", "lav")),
    LIT("lit", listOf("lt", "lit")),

    MAL("mal", listOf("ml", "mal")),
    MAR("mar", listOf("mr", "mar")),
    MKD("mkd", listOf("mk", "mkd")),
    MLT("mlt", listOf("mt", "mlt")),
    MSA("msa", listOf("ms", "msa")),
    MYA("mya", listOf("my", "mya")),

    NEP("nep", listOf("ne", "nep")),
    NLD("nld", listOf("nl", "nld")),
    NOR("nor", listOf("no", "nor")),

    ORI("ori", listOf("or", "ori")),

    PAN("pan", listOf("pa", "pan")),
    POL("pol", listOf("pl", "pol")),
    POR("por", listOf("pt", "por")),
    PUS("pus", listOf("ps", "pus")),

    RON("ron", listOf("ro", "ron")),
    RUS("rus", listOf("ru", "rus")),

    SAN("san", listOf("sa", "san")),
    SIN("sin", listOf("si", "sin")),
    SLK("slk", listOf("sk", "slk")),
    SLV("slv", listOf("sl", "slv")),
    SPA("spa", listOf("es", "spa")),
    SPA_OLD("spa_old", emptyList()),
    SQI("sqi", listOf("sq", "sqi")),
    SRP("srp", listOf("sr", "srp")),
    SRP_LATN("srp_latn", listOf("sr-Latn")),
    SWA("swa", listOf("sw", "swa")),
    SWE("swe", listOf("sv", "swe")),
    SYR("syr", emptyList()),

    TAM("tam", listOf("ta", "tam")),
    TEL("tel", listOf("te", "tel")),
    TGK("tgk", listOf("tg", "tgk")),
    TGL("tgl", listOf("tl", "tgl")),
    THA("tha", listOf("th", "tha")),
    TIR("tir", listOf("ti", "tir")),
    TUR("tur", listOf("tr", "tur")),

    UIG("uig", listOf("ug", "uig")),
    UKR("ukr", listOf("uk", "ukr")),
    URD("urd", listOf("ur", "urd")),
    UZB("uzb", listOf("uz", "uzb")),
    UZB_CYRL("uzb_cyrl", listOf("uz-Cyrl")),

    VIE("vie", listOf("vi", "vie")),
    YID("yid", listOf("yi", "yid"));

    companion object {
        /**
         * Get OcrLanguage by two-letter iso 639-1 language code.
         * Perform mapping from new language codes like "he" to old like "heb".
         * @return null if given language is unknown.
         */
        @JvmStatic
        fun fromLanguageTag(languageTag: String): OcrLanguage? {
            // Takes the first language whose code list contains the tag. For example, "he" gives
            // HEB. "heb" also gives HEB here, because the three-letter code is listed too.
            var lang = values().find { languageTag in it.languageTags }

            // fall back to matching the OCR blob language tag
            if (lang == null) {
                // The fallback covers entries whose codes differ from their blob tag. For example,
                // "chi_sim" resolves to CHI_SIM and "glg" resolves to GLG. A bare "zh" still gives
                // null, because it appears in no list.
                lang = values().find { it.ocrBlobLanguageTag == languageTag }
            }
            return lang
        }

        @JvmStatic
        fun fromOcrBlobName(ocrBlobName: String): OcrLanguage? {
            // Needs the exact blob tag; language codes such as "de" do not resolve here.
            return values().find { it.ocrBlobLanguageTag == ocrBlobName }
        }

        /**
         * Converts a collection of `OcrLanguage`s into a list of corresponding OCR blob language tags.
         *
         * @param languages a collection of `OcrLanguage` objects to be converted
         * @return a list of OCR blob language tags
         */
        fun toOcrBlobNames(languages:Collection<OcrLanguage>): List<String> {
            // Keeps the collection's iteration order and any duplicates. An empty collection gives
            // an empty list.
            return languages.map { it.ocrBlobLanguageTag }
        }
    }
}
