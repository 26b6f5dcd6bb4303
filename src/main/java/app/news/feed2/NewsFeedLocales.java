/*
 * Resolves a Java Locale to a Google News edition key (the ned value). getFeedKey rebuilds a table
 * of known edition keys on every call and tries three candidates in order: an override from the
 * static customFeedKeys map, the whole locale string lowercased, then the country code lowercased.
 * The first candidate that is a key of that table wins; otherwise, and for a null locale, the
 * result is "us". customFeedKeys is filled once in the static initializer and is a public HashMap,
 * and any entry in it counts only if its value is also a table key.
 */
package app.news.feed2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps locales to Google News edition keys ("ned" values).
 */
public class NewsFeedLocales {
	/**
	 * Each successful lookup is logged at error level and each fallback to "us" at debug level.
	 */
	public static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(NewsFeedLocales.class);

    // Some locales have unusual endpoints in a country part
    public static final Map<String,String> customFeedKeys;
    static {
        String[] mappedFeeds = { "topStories", "world", "nation", "business", "science", "technology", "entertainment", "sports", "health"};

        // Keys are Locale.toString() forms such as "en_GB", matched exactly and case-sensitively
        // rather than lowercased like the later candidates; en_GB needs an entry because its
        // country step would give "gb", which is not an edition key.
        customFeedKeys = new HashMap<String,String>();

        // en_GB locale handling
        customFeedKeys.put("en_GB", "uk");
        // Neither later step can reach these editions: "pt_BR" lowercases to "pt_br" and its
        // country to "br", neither of which is a table key, so without this entry a pt_BR locale
        // would fall through to "us".
        customFeedKeys.put("pt_BR", "pt-BR_br");
        customFeedKeys.put("pt_PT", "pt-PT_pt");
    }

    /**
     * Looks up the edition key for a locale: first a custom mapping, then the
     * lowercased full locale, then the lowercased country code.
     *
     * @param locale
     * @return the feed key, or "us" when none matches.
     */
    public static String getFeedKey(Locale locale){
        // A null locale skips all three lookups and takes the same default as an unmatched one.
        if (locale == null) {
            log.debug("locale is null");
            return "us";
        }

        // Only this map's key set is used, as the list every candidate must appear in; the URL
        // values are never read. Keys containing uppercase letters, such as "pt-BR_br", can be
        // matched only through customFeedKeys, because the other two candidates are always
        // lowercased.
        Map<String,String> googlenewsfeeds = new HashMap<String,String>();

        googlenewsfeeds.put("ar_me", "https://news.google.com/news?ned=ar_me");
        googlenewsfeeds.put("es_ar", "https://news.google.com/news?ned=es_ar");
        googlenewsfeeds.put("au", "https://news.google.com/news?ned=au");
        googlenewsfeeds.put("nl_be", "https://news.google.com/news?ned=nl_be");
        googlenewsfeeds.put("fr_be", "https://news.google.com/news?ned=fr_be");
        googlenewsfeeds.put("en_bw", "https://news.google.com/news?ned=en_bw");
        googlenewsfeeds.put("pt-BR_br", "https://news.google.com/news?ned=pt-BR_br");
        googlenewsfeeds.put("ca", "https://news.google.com/news?ned=ca");
        googlenewsfeeds.put("fr_ca", "https://news.google.com/news?ned=fr_ca");
        googlenewsfeeds.put("cs_cz", "https://www.google.com/news?ned=cs_cz");
        googlenewsfeeds.put("es_cl", "https://news.google.com/news?ned=es_cl");
        googlenewsfeeds.put("cn", "https://news.google.com/news?ned=cn");
        googlenewsfeeds.put("es_co", "https://news.google.com/news?ned=es_co");
        googlenewsfeeds.put("es_cu", "https://news.google.com/news?ned=es_cu");
        googlenewsfeeds.put("de", "https://news.google.com/news?ned=de");
        googlenewsfeeds.put("ar_eg", "https://news.google.com/news?ned=ar_eg");
        googlenewsfeeds.put("es", "https://news.google.com/news?ned=es");
        googlenewsfeeds.put("es_us", "https://news.google.com/news?ned=es_us");
        googlenewsfeeds.put("en_et", "https://news.google.com/news?ned=en_et");
        googlenewsfeeds.put("fr", "https://news.google.com/news?ned=fr");
        googlenewsfeeds.put("en_gh", "https://news.google.com/news?ned=en_gh");
        googlenewsfeeds.put("el_gr", "https://news.google.com/news?ned=el_gr");
        googlenewsfeeds.put("hk", "https://news.google.com/news?ned=hk");
        googlenewsfeeds.put("in", "https://news.google.com/news?ned=in");
        googlenewsfeeds.put("hi_in", "https://news.google.com/news?ned=hi_in");
        googlenewsfeeds.put("ta_in", "https://news.google.com/news?ned=ta_in");
        googlenewsfeeds.put("te_in", "https://news.google.com/news?ned=te_in");
        googlenewsfeeds.put("ml_in", "https://news.google.com/news?ned=ml_in");
        googlenewsfeeds.put("id", "https://news.google.co.id/");
        googlenewsfeeds.put("en_ie", "https://news.google.com/news?ned=en_ie");
        googlenewsfeeds.put("en_il", "https://news.google.com/news?ned=en_il");
        googlenewsfeeds.put("iw_il", "https://news.google.com/news?ned=iw_il");
        googlenewsfeeds.put("it", "https://news.google.com/news?ned=it");
        googlenewsfeeds.put("en_ke", "https://news.google.com/news?ned=en_ke");
        googlenewsfeeds.put("kr", "https://news.google.com/news?ned=kr");
        googlenewsfeeds.put("ar_sa", "https://news.google.com/news?ned=ar_sa");
        googlenewsfeeds.put("ar_lb", "https://news.google.com/news?ned=ar_lb");
        googlenewsfeeds.put("hu_hu", "https://news.google.com/news?ned=hu_hu");
        googlenewsfeeds.put("en_my", "https://news.google.com/news?ned=en_my");
        googlenewsfeeds.put("es_mx", "https://news.google.com/news?ned=es_mx");
        googlenewsfeeds.put("fr_ma", "https://news.google.com/news?ned=fr_ma");
        googlenewsfeeds.put("en_na", "https://news.google.com/news?ned=en_na");
        googlenewsfeeds.put("nl_nl", "https://news.google.com/news?ned=nl_nl");
        googlenewsfeeds.put("nz", "https://news.google.com/news?ned=nz");
        googlenewsfeeds.put("en_ng", "https://news.google.com/news?ned=en_ng");
        googlenewsfeeds.put("no_no", "https://news.google.com/news?ned=no_no");
        googlenewsfeeds.put("de_at", "https://news.google.com/news?ned=de_at");
        googlenewsfeeds.put("en_pk", "https://news.google.com/news?ned=en_pk");
        googlenewsfeeds.put("es_pe", "https://news.google.com/news?ned=es_pe");
        googlenewsfeeds.put("en_ph", "https://news.google.com/news?ned=en_ph");
        googlenewsfeeds.put("pl_pl", "https://news.google.com/news?ned=pl_pl");
        googlenewsfeeds.put("pt-PT_pt", "https://news.google.com/news?ned=pt-PT_pt");
        googlenewsfeeds.put("ru_ru", "https://news.google.com/news?ned=ru_ru");
        googlenewsfeeds.put("de_ch", "https://news.google.com/news?ned=de_ch");
        googlenewsfeeds.put("fr_sn", "https://news.google.com/news?ned=fr_sn");
        googlenewsfeeds.put("sr_rs", "https://news.google.com/news?ned=sr_rs");
        googlenewsfeeds.put("en_sg", "https://news.google.com/news?ned=en_sg");
        googlenewsfeeds.put("en_za", "https://news.google.com/news?ned=en_za");
        googlenewsfeeds.put("fr_ch", "https://news.google.com/news?ned=fr_ch");
        googlenewsfeeds.put("sv_se", "https://news.google.com/news?ned=sv_se");
        googlenewsfeeds.put("tw", "https://news.google.com/news?ned=tw");
        googlenewsfeeds.put("en_tz", "https://news.google.com/news?ned=en_tz");
        googlenewsfeeds.put("tr_tr", "https://news.google.com/news?ned=tr_tr");
        googlenewsfeeds.put("uk", "https://news.google.com/news?ned=uk");
        googlenewsfeeds.put("us", "https://news.google.com/news?ned=us");
        googlenewsfeeds.put("ar_ae", "https://news.google.com/news?ned=ar_ae");
        googlenewsfeeds.put("en_ug", "https://news.google.com/news?ned=en_ug");
        googlenewsfeeds.put("ru_ua", "https://news.google.com/news?ned=ru_ua");
        googlenewsfeeds.put("uk_ua", "https://news.google.com/news?ned=uk_ua");
        googlenewsfeeds.put("es_ve", "https://news.google.com/news?ned=es_ve");
        googlenewsfeeds.put("vi_vn", "https://news.google.com/news?ned=vi_vn");
        googlenewsfeeds.put("en_zw", "https://news.google.com/news?ned=en_zw");


        // The override is taken only if its value is also a table key; for example en_GB maps to
        // "uk", which is present, so "uk" is returned.
        String feedkey = customFeedKeys.get(locale.toString());
        if (feedkey != null && googlenewsfeeds.containsKey(feedkey)) {
            log.error("Found custom feed key (" + feedkey + ")");
            return feedkey;
        }

        // Lowercasing lets Locale("fr", "CA"), whose string is "fr_CA", match "fr_ca". A locale
        // with a variant or script gives a longer string that matches no key here and drops to the
        // country step.
        if (locale.toString() != null) {
            feedkey = locale.toString().toLowerCase();
            if (googlenewsfeeds.containsKey(feedkey)) {
                log.error("Found full locale (" + feedkey + ")");
                return feedkey;
            }
        }

        // For example Locale.GERMANY gives "de_de", which is absent, then "de", which is present.
        // A language-only locale has an empty country, which is not a key, so it falls through to
        // the default.
        if (locale.getCountry() != null) {
            feedkey = locale.getCountry().toLowerCase();
            if (googlenewsfeeds.containsKey(feedkey)) {
                log.error("Found with country (" + feedkey + ")");
                return feedkey;
            }
        }


        // us entry is guaranteed to exist.
        log.debug("No news entry found for [" + locale.toString() + "]");
        // Reached when no candidate matched, for example Locale("xx", "YY") yields "xx_yy" and
        // then "yy", neither of which is in the table.
        return "us";
    }



}
