package jp.co.dalvozo.mcbook;

/**
 * Web search address: the search page of the site chosen in the settings (search engine 0 or 1)
 * and the URL-encoded text.
 */
final class UrlFormats {
    static final String SEARCH_URL = "https://%s?q=%s";

    private UrlFormats() {
    }

    static String toSearchParameter(int searchEngine) {
        return (searchEngine == 1) ? "www.bing.com/search" : "www.google.com/search";
    }
}
