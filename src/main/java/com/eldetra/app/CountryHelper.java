/*
 * Builds simple pick-list dialogs of countries, one from the core's phone codes and one from a
 * given string array. Both close the dialog and then hand only the chosen position to the caller's
 * listener, which must map it back to its own list.
 */
package com.eldetra.app;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class CountryHelper {

    public static void showCountrySelectDialog(Context context, CoreInterface ci, final DialogInterface.OnClickListener clickListener)
    {
        ArrayList<PhoneCode> codes = ci.getPhoneCodes();
        // One label per PhoneCode, in list order, so position i in the dialog maps to entry i of
        // codes; for example, name Norway with code 47 shows as "Norway (47)".
        String [] countries = new String[codes.size()];
        for(int i=0;i<codes.size();i++)
            countries[i] = codes.get(i).countryName + " (" + codes.get(i).phoneCode + ")";

        AlertDialog.Builder countryDialogBuilder = new AlertDialog.Builder(context);
        countryDialogBuilder.setItems(countries,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                clickListener.onClick(dialogInterface, i);
            }
        });

        countryDialogBuilder.show();
    }

    public static void showCountryForISOCodeSelectDialog(Context context, String [] isoCodes, final DialogInterface.OnClickListener clickListener)
    {
        AlertDialog.Builder countryDialogBuilder = new AlertDialog.Builder(context);
        countryDialogBuilder.setItems(isoCodes,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                clickListener.onClick(dialogInterface, i);
            }
        });

        countryDialogBuilder.show();
    }
}
