/*
 * A ListPreference shown as a multi-choice dialog. Its stored value is either "all" or the chosen
 * entry values joined by pipes, with a pipe at each end. The constructor removes the sources that
 * app metadata disables. onPrepareDialogBuilder decodes the value into mCheckedItems, the click
 * listener updates it, and onDialogClosed encodes it back.
 */
package jp.quavalor.popinfo.sdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.AppMetaData;

/**
 * Multi-choice preference for the location sources.
 */
public class LocationSourcePreference extends ListPreference {

    /**
     * Holds one flag per remaining entry, matched by position to the entry values. Its size is
     * fixed in the constructor and must equal the entry count, because the dialog indexes into it.
     */
    private boolean[] mCheckedItems;

    public LocationSourcePreference(Context context) {
        this(context, null);
    }

    public LocationSourcePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The lists are copied into ArrayLists because lists from Arrays.asList are fixed-size and
        // would throw on remove.
        List<CharSequence> entries = new ArrayList<CharSequence>(Arrays.asList(getEntries()));
        List<CharSequence> values = new ArrayList<CharSequence>(Arrays.asList(getEntryValues()));

        // The GPS flag controls both the network and gps entries.
        if (!AppMetaData.usesGpsSource(context)) {
            removeEntry("network", entries, values);
            removeEntry("gps", entries, values);
        }

        if (!AppMetaData.usesWifiSource(context)) {
            removeEntry("wifi", entries, values);
        }

        if (!AppMetaData.usesBeaconSource(context)) {
            removeEntry("bluetooth", entries, values);
        }

        int size = entries.size();
        setEntries(entries.toArray(new CharSequence[size]));
        setEntryValues(values.toArray(new CharSequence[size]));
        mCheckedItems = new boolean[size];
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array"
                            + "which are both the same length");
        }

        // "|gps|wifi|" checks exactly gps and wifi, and the surrounding pipes keep one value from
        // matching inside a longer one. "all" checks every entry.
        String value = getValue();
        int n = entryValues.length;
        for (int i = 0; i < n; i++) {
            if (value.equals("all")) {
                mCheckedItems[i] = true;
            } else {
                CharSequence checkValue = entryValues[i];
                if (value.contains("|" + checkValue + "|")) {
                    mCheckedItems[i] = true;
                } else {
                    mCheckedItems[i] = false;
                }
            }
        }

        builder.setMultiChoiceItems(entries, mCheckedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which,
                                              boolean isChecked) {
                        // Toggles only change the in-memory flags; nothing is saved unless the
                        // dialog closes positively.
                        mCheckedItems[which] = isChecked;
                    }
                });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        if (positiveResult && entryValues != null) {
            List<String> newValues = new ArrayList<String>();
            boolean allChecked = true;
            for (int i = 0; i < entryValues.length; i++) {
                if (mCheckedItems[i]) {
                    newValues.add(entryValues[i].toString());
                } else {
                    allChecked = false;
                }
            }
            // With gps and bluetooth checked out of gps, wifi and bluetooth, the value becomes
            // "|gps|bluetooth|". Every box checked gives "all", and none checked gives "||".
            String value = allChecked ? "all" : "|" + TextUtils.join("|", newValues) + "|";
            // The value is stored only if the change listener accepts it.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * Removes the entry by its position in values, so entries and values stay aligned. An absent
     * value leaves both lists unchanged.
     */
    private void removeEntry(String checkValue, List<CharSequence> entries, List<CharSequence> values) {
        int index = values.indexOf(checkValue);
        if (index >= 0) {
            entries.remove(index);
            values.remove(index);
        }
    }

}
