/*
 * A button for picking a country in two dialogs: first a region category, then one of that
 * category's countries, after which the button shows the country's name and keeps its code.
 * initialize builds paired name and code lists from LanguageSelector, where each index in one list
 * matches the same index in the other. It then preselects a country when the user-country lookup
 * yields exactly one candidate. The code can also be read, set directly, or saved to and restored
 * from a Bundle, with "00" standing for no choice.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.LanguageSelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class CountrySelector extends Button {

    /**
     * Chosen country code; null until something sets it, and getSelectedCountryCode reports null
     * as NO_COUNTRY_SELECTED.
     */
    private String selectedCountry;
    public static final String NO_COUNTRY_SELECTED = "00";
    private final String SAVE_KEY_SELECTOR = "countryselector";

    // 地域・国一覧をそれぞれCodeと名前を対応させてリスト化
    private List<String> categoryNameList = new LinkedList<String>();
    /**
     * Paired index by index with categoryNameList, so the position the category dialog reports
     * reads both lists.
     */
    private List<Integer> categoryCodeList = new LinkedList<Integer>();

    /**
     * Country names and string codes, paired index by index like the category lists; both
     * setSelectedCountryCode and the category filter walk them together.
     */
    private List<String> allCountryNameList = new LinkedList<String>();
    private List<String> allCountryCodeList = new LinkedList<String>();

    /**
     * Created once and reused on every click; each click replaces their items before calling
     * create().
     */
    private AlertDialog.Builder categoryAlertDialogBuilder;
    private AlertDialog.Builder countryAlertDialogBuilder;

    public CountrySelector(Context context) {
        super(context);
        initialize(context);
    }

    public CountrySelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * The lists are filled first because setSelectedCountryCode below searches allCountryCodeList
     * for the label; if it ran earlier, it would store the code but leave the button text unset.
     */
    private void initialize(final Context context) {
        LanguageSelector ls = LanguageSelector.getInstance();

        // 地域のリストを作成
        for (String category : ls.getCategoriesCodeNames()) {
            int category_code = ls.getCategoryCode(category);
            String category_name = context.getString(ls.getStringIdFromCategoryCodeName(category));

            // Deduplicates by code: when two code names map to the same category code, only the
            // first name seen is listed.
            if (!categoryCodeList.contains(category_code)) {
                categoryNameList.add(category_name);
                categoryCodeList.add(category_code);
            }
        }

        // 国のリストを作成
        for (String country : ls.getCountriesCodeNames()) {
            String country_name = context.getString(ls.getStringIdFromCountryCodeName(country));

            // A repeated country code keeps its first name, so both country lists always stay the
            // same length.
            if (!allCountryCodeList.contains(country)) {
                allCountryNameList.add(country_name);
                allCountryCodeList.add(country);
            }
        }

        categoryAlertDialogBuilder = new AlertDialog.Builder(context);
        categoryAlertDialogBuilder.setTitle(context.getString(R.string.MNA01_020));
        countryAlertDialogBuilder = new AlertDialog.Builder(context);
        countryAlertDialogBuilder.setTitle(context.getString(R.string.MNA01_007));

        List<String> user_country_list = ls.getUserCountry(true,
                this.getResources().getBoolean(R.bool.locale_country_enabled));
        // 候補が1件に定まる場合のみ、設定済みとする
        if (user_country_list.size() == 1) {
            // Goes through setSelectedCountryCode so the button shows the country name before any
            // click.
            setSelectedCountryCode(user_country_list.get(0));
        }

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Snapshots of the category lists; which in the handler below indexes both arrays.
                final String[] categoryNames = categoryNameList.toArray(new String[0]);
                final Integer[] categoryCodes = categoryCodeList.toArray(new Integer[0]);
                categoryAlertDialogBuilder.setItems(categoryNames,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        List<String> countries = new LinkedList<String>();
                        List<String> countriesCode = new LinkedList<String>();

                        LanguageSelector ls = LanguageSelector.getInstance();

                        // Keeps countries whose category equals the picked code, skipping repeated
                        // names rather than repeated codes; if two codes share a name, only the
                        // first of them is offered.
                        for (int i = 0; i < allCountryNameList.size(); i++) {
                            String county_name = allCountryNameList.get(i);
                            String county_code = allCountryCodeList.get(i);

                            if (!countries.contains(county_name) &&
                                    ls.getCategory(county_code) == categoryCodes[which]) {
                                countries.add(county_name);
                                countriesCode.add(county_code);
                            }
                        }

                        final String[] countryNames = countries.toArray(new String[0]);
                        final String[] countryCodes = countriesCode.toArray(new String[0]);

                        // Stays -1, so no item is checked, unless the current selection is among
                        // this category's countries; if several match, the last one wins.
                        int select_item_index = -1;
                        for (int i = 0; i < countryCodes.length; i++) {
                            if (selectedCountry != null &&
                                    selectedCountry.equals(countryCodes[i])) {
                                select_item_index = i;
                            }
                        }

                        countryAlertDialogBuilder.setSingleChoiceItems(countryNames, select_item_index,
                                new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, final int which) {

                                // The label is this button's own text, with or without an id.
                                Button button = CountrySelector.this;
                                button.setText(countryNames[which]);
                                // The dialog sets the field directly and skips the checks in
                                // setSelectedCountryCode, which is safe here because the code
                                // always comes from allCountryCodeList.
                                selectedCountry = countryCodes[which];
                                dialog.dismiss();
                            }
                        });

                        AlertDialog country_ad = countryAlertDialogBuilder.create();
                        ListView listView1 = country_ad.getListView();
                        // The list view is taken from the created dialog before show(), so the
                        // list_item selector drawable replaces the default one.
                        listView1.setSelector(R.drawable.list_item);
                        country_ad.show();
                    }
                });

                AlertDialog c_ad = categoryAlertDialogBuilder.create();
                ListView listView2 = c_ad.getListView();
                listView2.setSelector(R.drawable.list_item);
                c_ad.show();
            }
        });
    }

    public void saveTo(Bundle out) {
        // Writes "00" when nothing is chosen, never null.
        out.putString(SAVE_KEY_SELECTOR, getSelectedCountryCode());
    }

    public void restoreFrom(Bundle in) {
        String selected = in.getString(SAVE_KEY_SELECTOR);
        // A missing key becomes "00", which setSelectedCountryCode ignores, so restoring from a
        // Bundle without this key leaves any current selection and label in place.
        if (selected == null) {
            selected = NO_COUNTRY_SELECTED;
        }
        setSelectedCountryCode(selected);
    }

    private boolean isDummy() {
        // A null field and an explicit "00" both count as no selection.
        return selectedCountry == null || NO_COUNTRY_SELECTED.equals(selectedCountry);
    }

    public String getSelectedCountryCode() {
        if (isDummy()) {
            return NO_COUNTRY_SELECTED;
        } else {
            return selectedCountry;
        }
    }

    public void setSelectedCountryCode(String selectedCountry) {
        // Null, empty and "00" are ignored rather than clearing the selection. Any other code is
        // stored even when no list entry matches, and in that case the label keeps its old text.
        if (!Util.isNullOrEmpty(selectedCountry)
            && !NO_COUNTRY_SELECTED.equals(selectedCountry)) {
            this.selectedCountry = selectedCountry;
            // 設定済みの国ID名を設定する
                for (int i = 0; i < allCountryCodeList.size(); i++) {
                    String countryCode = allCountryCodeList.get(i);
                    String countryName = allCountryNameList.get(i);

                    // The first entry whose code matches sets the label and ends the search.
                    if (countryName != null && countryCode != null
                        && countryCode.equals(selectedCountry)) {
                        Button button = this;
                        button.setText(countryName);
                        break;
                    }
                }
        }
    }

}
