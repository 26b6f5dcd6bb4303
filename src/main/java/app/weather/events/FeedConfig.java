/*
 * Holds the constants shared by the news fetch: a worker pool, a map from built-in section names
 * to RSS path segments, a map from edition feed keys to each edition's query string, and aliases
 * that turn stored editions or locale strings into feed keys. NewsFeedFetcher implements this
 * interface and reads these fields unqualified. It runs each fetch on the pool, picks the path
 * from sectionPaths, and resolves a key through editionKeyAliases and then editionFeeds. It then
 * appends that key's query string to the request. The maps are static mutable HashMaps shared by
 * every fetch thread; the fetch code only reads them.
 */
package app.weather.events;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.news.feed.NewsFeedManager.NewsSection;

/**
 * Interface fields are implicitly public, static and final, so every implementing class shares one
 * pool and one copy of each map.
 */
public interface FeedConfig {

    // runs the feed requests on low-priority threads
    ExecutorService executor = Executors.newFixedThreadPool(10, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Each pool thread runs at the lowest priority; with a fixed pool of 10, at most 10
            // fetches run at once and further tasks wait in the pool's queue.
            Thread t = new Thread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    /**
     * RSS paths of the built-in news sections; any other topic is searched for.
     */
    Map<String, String> sectionPaths = new HashMap<String, String>() {
        {
            // This is an empty segment, not a missing one: fetchFeed tests for null, so the top
            // stories name counts as a section and its request is just "rss/" followed by "?" and
            // the edition parameters.
            put(NewsSection.TOP_STORIES.path, "");
            // Keys are compared with Location.name; a WORLD location, for example, yields the path
            // "headlines/section/topic/WORLD".
            put(NewsSection.WORLD.path, "headlines/section/topic/WORLD");
            put(NewsSection.NATION.path, "headlines/section/topic/NATION");
            put(NewsSection.BUSINESS.path, "headlines/section/topic/BUSINESS");
            put(NewsSection.SCIENCE.path, "headlines/section/topic/SCIENCE");
            put(NewsSection.TECHNOLOGY.path, "headlines/section/topic/TECHNOLOGY");
            put(NewsSection.ENTERTAINMENT.path, "headlines/section/topic/ENTERTAINMENT");
            put(NewsSection.SPORTS.path, "headlines/section/topic/SPORTS");
            put(NewsSection.HEALTH.path, "headlines/section/topic/HEALTH");
        }
    };

    /**
     * The query parameters of each news edition, by feed key.
     */
    Map<String, String> editionFeeds = new HashMap<String, String>() {
        {
            // Each value is placed after the "?" of the request. fetchFeed falls back to "us"
            // whenever no other key resolves, so that key must stay in this map.
            put("us", "ned=us&hl=en&gl=US");
            put("ar_me", "ned=ar_me");
            put("es_ar", "ned=es_ar");
            put("au", "ned=au");
            put("nl_be", "ned=nl_be");
            put("fr_be", "ned=fr_be");
            put("en_bw", "ned=en_bw");
            put("pt-BR_br", "ned=pt-BR_br");
            put("ca", "ned=ca");
            put("fr_ca", "ned=fr_ca");
            put("cs_cz", "ned=cs_cz");
            put("es_cl", "ned=es_cl");
            put("cn", "ned=cn");
            put("es_co", "ned=es_co");
            put("es_cu", "ned=es_cu");
            put("de", "ned=de");
            put("ar_eg", "ned=ar_eg");
            put("es", "ned=es");
            put("es_us", "ned=es_us");
            put("en_et", "ned=en_et");
            put("fr", "ned=fr");
            put("en_gh", "ned=en_gh");
            put("el_gr", "ned=el_gr");
            put("hk", "ned=hk");
            put("in", "ned=in");
            put("hi_in", "ned=hi_in");
            put("ta_in", "ned=ta_in");
            put("te_in", "ned=te_in");
            put("ml_in", "ned=ml_in");
            put("id", "ned=id_id&gl=ID&hl=id");
            put("en_ie", "ned=en_ie");
            put("en_il", "ned=en_il");
            put("iw_il", "ned=iw_il");
            put("it", "ned=it");
            put("en_ke", "ned=en_ke");
            put("kr", "ned=kr");
            put("ar_sa", "ned=ar_sa");
            put("ar_lb", "ned=ar_lb");
            put("hu_hu", "ned=hu_hu");
            put("en_my", "ned=en_my");
            put("es_mx", "ned=es_mx");
            put("fr_ma", "ned=fr_ma");
            put("en_na", "ned=en_na");
            put("nl_nl", "ned=nl_nl");
            put("nz", "ned=nz");
            put("en_ng", "ned=en_ng");
            put("no_no", "ned=no_no");
            put("de_at", "ned=de_at");
            put("en_pk", "ned=en_pk");
            put("es_pe", "ned=es_pe");
            put("en_ph", "ned=en_ph");
            put("pl_pl", "ned=pl_pl");
            put("pt-PT_pt", "ned=pt-PT_pt");
            put("ru_ru", "ned=ru_ru");
            put("de_ch", "ned=de_ch");
            put("fr_sn", "ned=fr_sn");
            put("sr_rs", "ned=sr_rs");
            put("en_sg", "ned=en_sg");
            put("en_za", "ned=en_za");
            put("fr_ch", "ned=fr_ch");
            put("sv_se", "ned=sv_se");
            put("tw", "ned=tw");
            put("en_tz", "ned=en_tz");
            put("tr_tr", "ned=tr_tr");
            put("uk", "ned=uk");
            put("ar_ae", "ned=ar_ae");
            put("en_ug", "ned=en_ug");
            put("ru_ua", "ned=ru_ua");
            put("uk_ua", "ned=uk_ua");
            put("es_ve", "ned=es_ve");
            put("vi_vn", "ned=vi_vn");
            put("en_zw", "ned=en_zw");
        }
    };

    /**
     * Use this to override special cases, like non-standard feed keys.
     */
    Map<String, String> editionKeyAliases = new HashMap<String, String>() {
        {
            // These keys are checked with exact case before editionFeeds. Locale en_GB, for
            // example, finds "uk" here and so gets "ned=uk". Without the alias, neither the
            // lowercased "en_gb" nor the country "gb" is a key, and the edition would fall back to
            // "us".
            put("en_GB", "uk");
            put("pt_BR", "pt-BR_br");
            put("pt_PT", "pt-PT_pt");
        }
    };
}
