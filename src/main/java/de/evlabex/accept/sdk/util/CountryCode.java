package de.evlabex.accept.sdk.util;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Countries by their two-letter code (ISO 3166-1), with the three-letter code and the numeric
 * code that EMV data carries. DE_WEST is the numeric code Germany had before unification, which
 * some cards still carry; it is found only by its own name.
 */
public enum CountryCode {

    AE("ARE", 784),
    AT("AUT", 40),
    AU("AUS", 36),
    BD("BGD", 50),
    BE("BEL", 56),
    BR("BRA", 76),
    CA("CAN", 124),
    CH("CHE", 756),
    CN("CHN", 156),
    CZ("CZE", 203),
    DE("DEU", 276),
    DE_WEST(null, 280),
    DK("DNK", 208),
    ES("ESP", 724),
    FI("FIN", 246),
    FR("FRA", 250),
    GB("GBR", 826),
    GR("GRC", 300),
    HK("HKG", 344),
    HU("HUN", 348),
    ID("IDN", 360),
    IE("IRL", 372),
    IN("IND", 356),
    IT("ITA", 380),
    JP("JPN", 392),
    LK("LKA", 144),
    LU("LUX", 442),
    MY("MYS", 458),
    NL("NLD", 528),
    NO("NOR", 578),
    NP("NPL", 524),
    NZ("NZL", 554),
    PH("PHL", 608),
    PK("PAK", 586),
    PL("POL", 616),
    PT("PRT", 620),
    RO("ROU", 642),
    RU("RUS", 643),
    SA("SAU", 682),
    SE("SWE", 752),
    SG("SGP", 702),
    TH("THA", 764),
    TR("TUR", 792),
    US("USA", 840),
    ZA("ZAF", 710);

    private static final LinkedHashMap<String, CountryCode> codes = new LinkedHashMap<>();

    static {
        for (CountryCode c : values()) {
            codes.put(c.name(), c);
            if (c.alpha3 != null) {
                codes.put(c.alpha3, c);
            }
        }
    }

    private final String alpha3;
    private final int numeric;

    CountryCode(String alpha3, int numeric) {
        this.alpha3 = alpha3;
        this.numeric = numeric;
    }

    /**
     * @param code two- or three-letter code, any case, e.g. "in", "IND"
     * @return the country, or null when none matches
     */
    public static CountryCode getByCode(String code) {
        if (code == null) {
            return null;
        }
        return codes.get(code.trim().toUpperCase(Locale.US));
    }

    public int getNumeric() {
        return numeric;
    }
}
