/*
 * Loads six comma-separated asset tables into in-memory maps once, through setup(Context), and
 * then answers lookups built on them. A country name resolves to its numeric code, that code to an
 * area, and the area to a server, a share server, a CiG region and an alternate locale; the
 * country itself also maps to a language, a category, a string resource id and a date format.
 * Until setup has returned true every map is empty, so most lookups return -1, "" or null. Each
 * area gets a LocaleIndicator, filled while country.csv is read, which getLocale uses to pick a
 * supported (country, language) pair.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Pair;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

public class LanguageSelector {

    final static String TAG = LanguageSelector.class.getSimpleName();

    // GIGプロジェクト地域
    public static final int CIG_JAPAN = 1;  // 日本
    /**
     * These values are compared with the CiG numbers read from the third column of
     * area_to_server.csv; in this class only CIG_EUROPE is tested, by afterProcess.
     */
    public static final int CIG_EUROPE = 2; // 欧州
    public static final int CIG_USA = 3;    // 米国・カナダ
    public static final int CIG_GRA = 4;    // GRA

    // シングルトン
    private static LanguageSelector instance = new LanguageSelector();

    /**
     * Returns the shared instance; its tables stay empty until setup(Context) succeeds once.
     */
    public static synchronized LanguageSelector getInstance() {
        if (instance == null) {
            instance = new LanguageSelector();
        }
        return instance;
    }

    /*
     * マップ(地域、サーバ)
     */
    private SparseArray<String> mapServer = new SparseArray<>();

    /*
     * マップ(国番号、国)
     */
    private Map<Integer, String> mapCountry = new LinkedHashMap<>();

    /*
     * マップ(国番号、地域)
     */
    private SparseArray<Integer> mapCountryToArea = new SparseArray<>();

    /*
     * マップ(地域、GIG) ※ GIG プロジェクト地域
     */
    private SparseArray<Integer> mapAreaToCiG = new SparseArray<>();

    /*
     * マップ(言語、国番号)
     */
    private Map<String, List<Integer>> mapLangToCountryCode = new HashMap<>();

    /*
     * マップ(国、文字列リソースID)
     */
    private Map<String, Integer> mapCountryToStringId = new LinkedHashMap<>();

    /*
     * マップ(地域、他国情報)
     */
    private SparseArray<String[]> mapAreaToOtherLocale = new SparseArray<>();

    /*
     * マップ(地域、共有サーバ)
     */
    private SparseArray<String> mapShareServer = new SparseArray<>();

    /*
     * マップ(地域、地域設定)
     */
    private Map<Integer, LocaleIndicator> mapLocale = new LinkedHashMap<>();

    /*
     * マップ(カテゴリ番号、カテゴリ)
     */
    private Map<Integer, String> mapCategory = new LinkedHashMap<>();

    /*
     * マップ(カテゴリ、カテゴリの文字列リソースID)
     */
    private Map<String, Integer> mapCategoryToStringId = new LinkedHashMap<>();

    /*
     * マップ(国、カテゴリ)
     */
    private Map<String, Integer> mapCountryToCategory = new LinkedHashMap<>();

    /*
     * マップ(国番号、日付形式)
     */
    private Map<Integer, String> mapDateformat = new LinkedHashMap<>();

    /**
     * Kept from setup so that getUserCountry can read R.string.locale_language later; it is null
     * before setup.
     */
    private Context context = null;
    /**
     * Set only after all six files have loaded; a failed setup leaves it false, so a later call
     * reads every file again.
     */
    boolean isSetuped = false;

    private LanguageSelector() {
    }

    /**
     * Reads the files in a fixed order and returns false at the first one that cannot be opened or
     * parsed, for example when Integer.valueOf meets a non-numeric column. The order matters:
     * country_to_area.csv must load before country.csv, because building mapLocale needs each
     * country's area. Lines go through a plain split on "," with no quoting, comment lines are
     * skipped, and rows with too few columns are ignored without an error.
     */
    public boolean setup(Context context) {
        if (isSetuped) {
            return true;
        }

        this.context = context;
        // Every table below comes from the app's assets folder.
        AssetManager as = context.getResources().getAssets();

        // 地域サーバ情報を読み込む
        try (InputStream inputStream = as.open("area_to_server.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String[] comma;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // コメントの場合は飛ばす
                if (Util.isComment(line)) {
                    continue;
                }
                comma = line.split(",");
                // Column 1 is the area number and column 2 the server; at least two columns are
                // needed.
                if (comma.length > 1) {
                    // 地域
                    int key1 = Integer.valueOf(comma[0]);
                    // サーバ
                    String server = comma[1];
                    mapServer.put(key1, server);
                }
                // The optional third column is the CiG region, so an area row without it has a
                // server but no mapAreaToCiG entry.
                if (comma.length > 2) {
                    int key1 = Integer.valueOf(comma[0]);
                    // GIGプロジェクト地域
                    int gig = Integer.valueOf(comma[2]);
                    mapAreaToCiG.put(key1, gig);
                }
            }
        } catch (Exception e) {
            // ここに来ることはないはず
            DebugLog.d(TAG, "loading area_to_server.csv is failed.");
            return false;
        }

        // 国地域情報を読み込む
        try (InputStream inputStream = as.open("country_to_area.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String[] comma;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // コメントの場合は飛ばす
                if (Util.isComment(line)) {
                    continue;
                }
                comma = line.split(",");
                // Column 1 is the numeric country code and column 2 its area number; a repeated
                // code overwrites the earlier area.
                if (comma.length > 1) {
                    // 国コード(キー)
                    int key1 = Integer.valueOf(comma[0]);
                    // 地域
                    int area = Integer.valueOf(comma[1]);
                    mapCountryToArea.put(key1, area);
                }
            }
        } catch (Exception e) {
            // ここに来ることはないはず
            DebugLog.d(TAG, "loading country_to_area.csv is failed.");
            return false;
        }

        // 国コードを読み込む
        try (InputStream inputStream = as.open("country.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String[] comma;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // コメントの場合は飛ばす
                if (Util.isComment(line)) {
                    continue;
                }
                comma = line.split(",");
                // カンマ区切り数チェック ※country.csv の項目数が増えたら要変更
                if (comma.length > 5) {
                    // 国コード(キー)
                    int key1 = Integer.valueOf(comma[0]);
                    // 国
                    String country = comma[1];
                    // 言語
                    String language = comma[2];
                    // 地域設定
                    int locale = Integer.valueOf(comma[3]);
                    // 国の文字列リソース名
                    String sName = comma[4];
                    // カテゴリ
                    int category = Integer.valueOf(comma[5]);
                    // A repeated country code replaces the earlier name; the LinkedHashMap keeps
                    // first-insertion order, which fixes the scan order of getCountryIndex.
                    mapCountry.put(key1, country);
                    //  mapCountryToCategory を作成
                    mapCountryToCategory.put(country, category);
                    // 文字列リソース名 ⇒ ID
                    int countryResourceId = context.getResources().getIdentifier(sName, "string",
                            context.getPackageName());
                    // mapLangToCountryCode に追加
                    if (mapLangToCountryCode.containsKey(language)) {
                        // 既に存在する場合
                        List<Integer> list = mapLangToCountryCode.get(language);
                        // Codes are appended in file order, so getUserCountry lists the countries
                        // of one language in that order.
                        list.add(key1);
                        // 値を更新
                        mapLangToCountryCode.put(language, list);
                    } else {
                        // 存在しない場合
                        List<Integer> list = new ArrayList<>();
                        list.add(key1);
                        mapLangToCountryCode.put(language, list);
                    }
                    // mapCountryToStringId に追加
                    mapCountryToStringId.put(country, countryResourceId);
                    //  mapLocale を作成
                    int area = getCountryIndex(country);
                    // The lookup just before this line finds the code stored above by name, and
                    // this line turns that code into its area. A country with no row in
                    // country_to_area.csv gets area -1 and is grouped under that key, which
                    // getLocale never reads because it returns early for negative areas.
                    area = getAreaType(area);
                    if (mapLocale.containsKey(area)) {
                        // 既に存在する場合
                        mapLocale.get(area).addLocale(country, language, locale);
                    } else {
                        // 存在しない場合
                        LocaleIndicator li = new LocaleIndicator();
                        li.addLocale(country, language, locale);
                        mapLocale.put(area, li);
                    }
                    //  mapDateformat を作成
                    String dateFormat = comma.length > 6 ? comma[6] : "";
                    // Rows with only six columns store an empty format; getDateformat(String,
                    // String) treats that as missing and falls back.
                    mapDateformat.put(key1, dateFormat);
                }
            }
        } catch (Exception e) {
            // ここに来ることはないはず
            DebugLog.d(TAG, "loading country.csv is failed.");
            return false;
        }

        // カテゴリを読み込む
        try (InputStream inputStream = as.open("category.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String[] comma;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // コメントの場合は飛ばす
                if (Util.isComment(line)) {
                    continue;
                }
                comma = line.split(",");
                // Column 2 serves both as the category label and as the string resource name;
                // getIdentifier yields 0 when no such resource exists.
                if (comma.length > 1) {
                    // カテゴリコード(キー)
                    int key1 = Integer.valueOf(comma[0]);
                    // カテゴリ表示
                    String value = comma[1];
                    // Keyed by category code; getCategoryCode reverses this by linear scan.
                    mapCategory.put(key1, value);
                    // カテゴリの文字列リソース名 ⇒ ID
                    int categoryResourceId = context.getResources().getIdentifier(value, "string",
                            context.getPackageName());
                    // mapCategoryToStringId に追加
                    mapCategoryToStringId.put(value, categoryResourceId);
                }
            }
        } catch (Exception e) {
            // ここに来ることはないはず
            DebugLog.d(TAG, "loading category.csv is failed.");
            return false;
        }

        // 他国情報を読み込む
        try (InputStream inputStream = as.open("area_to_other_locale.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String[] comma;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // コメントの場合は飛ばす
                if (Util.isComment(line)) {
                    continue;
                }
                comma = line.split(",");
                // Three columns are needed: area, then the country and the language that
                // getOtherLocaleCountryCode and getOtherLocaleCountryLang return.
                if (comma.length > 2) {
                    // 地域
                    int key1 = Integer.valueOf(comma[0]);
                    // 他国情報
                    String[] locale = new String[]{comma[1], comma[2]};
                    mapAreaToOtherLocale.put(key1, locale);
                }
            }
        } catch (Exception e) {
            // ここに来ることはないはず
            DebugLog.d(TAG, "loading area_to_other_locale.csv is failed.");
            return false;
        }

        // 地域共有サーバを読み込む
        try (InputStream inputStream = as.open("area_to_share_server.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String[] comma;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // コメントの場合は飛ばす
                if (Util.isComment(line)) {
                    continue;
                }
                comma = line.split(",");
                // Column 1 is the area number and column 2 its share server, read by
                // getShareServerByArea.
                if (comma.length > 1) {
                    // 地域
                    int key1 = Integer.valueOf(comma[0]);
                    // 共有サーバ
                    String server = comma[1];
                    mapShareServer.put(key1, server);
                }
            }
        } catch (Exception e) {
            // ここに来ることはないはず
            DebugLog.d(TAG, "loading area_to_share_server.csv is failed.");
            return false;
        }

        // Reached only when all six files loaded without an exception.
        isSetuped = true;
        return true;
    }

    /**
     * 利用者の国を取得する
     *
     * @param mflag   言語(母国語のみ)が一致する国を取得するか
     * @param nflag   国依存の国を取得するか
     * @return nflagが最優先
     */
    public List<String> getUserCountry(boolean mflag, boolean nflag) {
        // With nflag set, a match on the device's country is returned on its own and the mflag
        // step is skipped; with neither flag set the list is empty.
        List<String> list = new LinkedList<>();
        // The device country from Locale.getCountry() is compared as-is with the second column of
        // country.csv, so one name listed under several codes is added once per code.
        if (nflag) {
            // 国依存の場合
            String country = Locale.getDefault().getCountry();
            for (String s : mapCountry.values()) {
                if (country.equals(s)) {
                    list.add(s);
                }
            }
            if (list.size() > 0) {
                return list;
            }
        }
        // Reached when nflag is false or found no match; the result then holds every country whose
        // country.csv language equals the device language.
        if (mflag) {
            // 母国語のみの場合
            String language;
            // For Chinese the device language code alone is not used; the value of
            // R.string.locale_language, resolved through the context stored by setup, is used
            // instead.
            if ("zh".equals(Locale.getDefault().getLanguage())) {
                // 中国語はリソースに定義された言語コードで判断する
                language = context.getResources().getString(R.string.locale_language);
            } else {
                language = Locale.getDefault().getLanguage();
            }
            // A language absent from country.csv leaves the list empty.
            if (mapLangToCountryCode.containsKey(language)) {
                List<Integer> countrylist = mapLangToCountryCode.get(language);
                for (int id : countrylist) {
                    list.add(mapCountry.get(id));
                }
            }
        }
        return list;
    }

    /**
     * Returns a view of the map's values in country.csv order, not a copy.
     */
    public Collection<String> getCountriesCodeNames() {
        return mapCountry.values();
    }

    /**
     * Returns a view of the category labels in category.csv order.
     */
    public Collection<String> getCategoriesCodeNames() {
        return mapCategory.values();
    }

    /**
     * Linear scan in country.csv order that returns the first code whose name matches, or -1; for
     * example, a name listed under codes 10 and then 20 gives 10.
     */
    public int getCountryIndex(String country) {
        for (int index : mapCountry.keySet()) {
            if (country.equals(mapCountry.get(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same scan over categories; an unknown label gives -1.
     */
    public int getCategoryCode(String category) {
        for (int index : mapCategory.keySet()) {
            if (category.equals(mapCategory.get(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns null for a code that is not in country.csv.
     */
    public String getCountryCodeName(int index) {
        return mapCountry.get(index);
    }

    /**
     * The result is the id found by getIdentifier, so 0 means the resource name in column 5
     * matched no string resource.
     */
    public int getStringIdFromCountryCodeName(String name) {
        return mapCountryToStringId.get(name);
    }

    /**
     * 0 here likewise means the category label matched no string resource.
     */
    public int getStringIdFromCategoryCodeName(String name) {
        return mapCategoryToStringId.get(name);
    }

    // 国管理コードからサーバを取得
    public String getServer(String countryCode) {

        // Null or empty input, an unknown name and a country without an area all give ""; an area
        // that has no row in area_to_server.csv gives null from SparseArray.get.
        if (countryCode == null || countryCode.length() == 0) {
            return "";
        }
        int countryIndex = getCountryIndex(countryCode);
        String serverName = "";
        if (countryIndex < 0) {
            // 管理番号が異常であること
            return serverName;
        }
        // indexOfKey is checked first because mapCountryToArea holds Integer values and get on a
        // missing key would return null.
        if (mapCountryToArea.indexOfKey(countryIndex) >= 0) {
            int areaIndex = mapCountryToArea.get(countryIndex);
            serverName = mapServer.get(areaIndex);
        }
        return serverName;
    }

    // 都市コードからサーバを取得
    public String getServerByArea(String area) {
        // The area arrives as text; non-numeric text makes Integer.valueOf throw
        // NumberFormatException, and an unknown area gives null.
        int index = Integer.valueOf(area);
        return mapServer.get(index);
    }

    // 都市コードから共有サーバを取得
    public String getShareServerByArea(String area) {
        // Parses the area in the same way; areas absent from area_to_share_server.csv give null.
        int index = Integer.valueOf(area);
        return mapShareServer.get(index);
    }

    // 国管理コードから地域を判定
    public int getAreaType(int country) {
        // A negative input, such as -1 from getCountryIndex, gives -1 without a lookup.
        if (country < 0) {
            return -1;
        }
        int type = -1;
        if (mapCountryToArea.indexOfKey(country) >= 0) {
            type = mapCountryToArea.get(country);
        }
        return type;
    }

    /***
     * キャノン言語コードからGIG地域を判定
     * 欧州=2
     * 日本=1
     * 北米=3
     *
     * @param country 国の名前（国コードではない）
     * @return GIG地域番号。未定義の場合は "-1"
     */
    public int getCiGType(String country) {
        if (country == null || country.length() == 0) {
            return -1;
        }
        int countryIndex = getCountryIndex(country);
        if (countryIndex < 0) {
            // 管理番号が異常であること
            return -1;
        }
        // An area without a CiG column gives -1.
        if (mapCountryToArea.indexOfKey(countryIndex) >= 0) {
            // Example: a country with code 81 in area 2, where area_to_server.csv has
            // "2,server,1", gives 1.
            int area = mapCountryToArea.get(countryIndex);
            return mapAreaToCiG.get(area, -1);
        }

        return -1;
    }

    /***
     * 国の名前からカテゴリを判定
     *
     * @param country 国の名前（国コードではない）
     * @return カテゴリ。未定義の場合は "-1"
     */
    public int getCategory(String country) {
        // Reads column 6 of country.csv; when one name appears on several rows, the last row read
        // wins.
        if (country == null || country.length() == 0) {
            return -1;
        }
        // Keyed by country name rather than code, so no scan is needed.
        if (mapCountryToCategory.containsKey(country)) {
            return mapCountryToCategory.get(country);
        }
        return -1;
    }

    /*
     * 国の名前、言語から、選択可能なロケールを取得する。
     */

    public Pair<String, String> getLocale(String country, String language) {
        // The country goes to its code and then to its area; an unknown country gives code -1 and
        // therefore area -1.
        int index = getCountryIndex(country);
        int area = getAreaType(index);
        // Both fallbacks return the input pair unchanged, without the nb-to-no rewrite that
        // afterProcess applies.
        if (area < 0) {
            return new Pair<>(country, language);
        }
        LocaleIndicator li = mapLocale.get(area);
        // An area that no country.csv row reached has no LocaleIndicator.
        if (li == null) {
            return new Pair<>(country, language);
        }
        // The choice is made among the pairs that country.csv lists for this country's area.
        return li.getLocale(country, language);
    }

    // 国管理コードから他国情報:国を取得
    public String getOtherLocaleCountryCode(String countryCode) {

        // Null, empty and unknown names give "", as does a country without an area.
        if (countryCode == null || countryCode.length() == 0) {
            return "";
        }
        int countryIndex = getCountryIndex(countryCode);
        String code = "";
        if (countryIndex < 0) {
            // 管理番号が異常であること
            return code;
        }
        if (mapCountryToArea.indexOfKey(countryIndex) >= 0) {
            int areaIndex = mapCountryToArea.get(countryIndex);
            // Index 0 is the second column of the area's row in area_to_other_locale.csv.
            code = mapAreaToOtherLocale.get(areaIndex)[0];
        }
        return code;
    }

    // 国管理コードから他国情報:言語を取得
    public String getOtherLocaleCountryLang(String countryCode) {

        if (countryCode == null || countryCode.length() == 0) {
            return "";
        }
        int countryIndex = getCountryIndex(countryCode);
        String lang = "";
        if (countryIndex < 0) {
            // 管理番号が異常であること
            return lang;
        }
        if (mapCountryToArea.indexOfKey(countryIndex) >= 0) {
            int areaIndex = mapCountryToArea.get(countryIndex);
            // Index 1 is the third column of that row.
            lang = mapAreaToOtherLocale.get(areaIndex)[1];
        }
        return lang;
    }

    // 国名から言語を取得
    public String getLangByCountryCode(String country) {
        // Searches every language's code list for a code whose name equals the argument and
        // returns "" when none matches.
        String lang = "";
        // mapLangToCountryCode is a HashMap, so when one country name is listed under several
        // languages, which language is found first depends on hash order, not file order.
        for (Map.Entry<String, List<Integer>> entry : mapLangToCountryCode.entrySet()) {
            String l = entry.getKey();
            List<Integer> countrylist = entry.getValue();

            for (int c : countrylist) {
                if (country.equals(mapCountry.get(c))) {
                    lang = l;
                    break;
                }
            }
            // The inner break leaves only the code loop; this check stops the language loop once a
            // match is found.
            if (!"".equals(lang)) {
                break;
            }
        }
        return lang;
    }

    /**
     * 国管理コードから日付形式を取得
     *
     * @param index 国管理コード
     * @return 日付形式
     */
    public String getDateformat(int index) {
        // Returns "" for a row without a seventh column and null for an unknown code.
        return mapDateformat.get(index);
    }

    /**
     * 国の名前と言語から日付形式を取得
     * 国と言語のペアではなく、国から日付形式を取得することもある。
     *
     * @param country 国の名前
     * @param lang 言語
     * @return 日付形式
     */
    public String getDateformat(String country, String lang) {
        // Example: country X listed as code 10 with language "a" and code 11 with language "b";
        // lang "b" gives the format of 11, while lang "c", absent from the map, gives the format
        // of 10, the first code with that name.
        String format = "";
        // When the language is known, a code that matches both the country and the language is
        // preferred.
        if (mapLangToCountryCode.containsKey(lang)) {
            List<Integer> countrylist = mapLangToCountryCode.get(lang);
            for (int c : countrylist) {
                if (country.equals(mapCountry.get(c))) {
                    format = getDateformat(c);
                    break;
                }
            }
            // Also covers a matched row whose format column is empty; the fallback then takes the
            // first code with this name, which may be a different row.
            if (Util.isNullOrEmpty(format)) {
                // 国と言語が一致しない場合
                // 国（英語表記）⇒ インデックス
                int index = getCountryIndex(country);
                // インデックス ⇒ 日付形式
                format = getDateformat(index);
            }
            return format;
        }
        // For an unknown language the country name alone decides, and an unknown country gives
        // null through code -1.
        int index = getCountryIndex(country);
        format = getDateformat(index);
        return format;
    }

    /**
     * Holds the locale rows of one area. It is a static nested class, so afterProcess reaches the
     * tables through getInstance() and not through an outer reference.
     */
    private static class LocaleIndicator {
        /**
         * Pairs whose country.csv locale column is above 0, in file order; a repeated pair is
         * appended again.
         */
        private List<Pair<String, String>> listDefault = new LinkedList<>();

        /**
         * Every pair of the area with its locale column; a repeated pair overwrites its value but
         * keeps its first position.
         */
        private LinkedHashMap<Pair<String, String>, Integer> listLocal = new LinkedHashMap<>();

        /**
         * Called only from setup, once for each country.csv row whose country falls in this area.
         */
        private void addLocale(String country, String lang, int locale) {
            listLocal.put(new Pair<>(country, lang), locale);
            // Zero or a negative locale column records the pair as selectable without making it a
            // default.
            if (locale > 0) {
                listDefault.add(new Pair<>(country, lang));
            }
        }

        /**
         *
         * 国の名前、言語から、選択可能なロケールを取得する。
         * 地域設定が 1 以上のロケールをデフォルトとする。
         * 言語一致 > 国の名前一致
         *
         * @param country 国の名前
         * @param lang 言語
         * @return ロケール(国の名前、言語)
         */
        private Pair<String, String> getLocale(String country, String lang) {
            // 国言語が存在？
            for (Pair<String, String> l : listLocal.keySet()) {
                // Priority 1 is an exact match of country and language.
                if (l.first.equals(country) && l.second.equals(lang)) {
                    return afterProcess(l);
                }
            }
            // 言語のみ
            for (Pair<String, String> l : listLocal.keySet()) {
                // Priority 2 is the first pair in file order with the same language, whatever its
                // country. For example, with rows (A,en) and (B,fr), the request (B,en) returns
                // (A,en).
                if (l.second.equals(lang)) {
                    return afterProcess(l);
                }
            }

            // default
            if (listDefault.size() > 1) {
                // With two or more defaults only one for the requested country is taken; when none
                // matches, control falls through to returning the input pair.
                for (Pair<String, String> d : listDefault) {
                    if (d.first.equals(country)) {
                        return afterProcess(d);
                    }
                }
            } else if (listDefault.size() > 0) {
                // With exactly one default it is returned whatever the requested country; for
                // example, the request (C,de) returns (A,en) when (A,en) is the only default.
                return afterProcess(listDefault.get(0));
            }

            // デフォルトなし
            return afterProcess(new Pair<>(country, lang));
        }
        /**
         * A pair whose country is in CiG Europe with language "nb" comes back with "no"; every
         * other pair passes through.
         */
        private Pair<String, String> afterProcess(Pair<String, String> ret) {
            // 欧州の場合、言語コード nb (ノルウェー語) は no (ノルウェー語) に変換する
            if (getInstance().getCiGType(ret.first) == LanguageSelector.CIG_EUROPE) {
                // Only the country decides the region, through getCiGType, so a European country
                // keeps "nb" unchanged only if it is not in CiG region 2.
                if (ret.second.equals("nb")) {
                    ret = new Pair<>(ret.first, "no");
                }
            }
            return ret;
        }
    }
}
