package com.eldetra.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * A titled list dialog; the chosen item is handed to the listener, which may be set after show.
 */
public class SelectionDialog extends DialogFragment {

    public interface OnClickListener {
        void onClick(String item);
    }

    private static final String ARG_ITEMS = "items";
    private static final String ARG_TITLE = "title";

    private OnClickListener listener_;

    /**
     * Shows the items under the title. The items and title go into the arguments, so they are
     * there when the dialog is built. coreInterface is not used.
     */
    public void show(FragmentManager manager, CoreInterface coreInterface, ArrayList<String> items, String title) {
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_ITEMS, items);
        args.putString(ARG_TITLE, title);
        setArguments(args);
        show(manager, "SelectionDialog");
    }

    public void setOnClickListener(OnClickListener listener) {
        listener_ = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> items = requireArguments().getStringArrayList(ARG_ITEMS);
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(ARG_TITLE))
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time: the caller sets the listener after show.
                        if (listener_ != null)
                            listener_.onClick(items.get(which));
                        dismiss();
                    }
                })
                .create();
    }
}
