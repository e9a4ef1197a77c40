/*
 * Non-cancellable dialog that shows file-update progress as two numbers, a done count and a total.
 * The total can arrive in the arguments under the FileEntity simple-name key and is shown only
 * when it is above zero. update later rewrites both numbers.
 */
package cz.obmerio.iaip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.obmerio.iaip.R;
import cz.obmerio.iaip.objects.FileEntity;

public class FragmentDialogProgress extends DialogFragment {
    TextView textViewCount, textViewDone;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_download_progress, container, false);
        getDialog().setTitle(getActivity().getResources().getString(R.string.label_updating_files));
        // Neither the back key nor a touch outside closes it, so the dialog stays until the host
        // dismisses it.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        textViewCount = (TextView) rootView.findViewById(R.id.textView_count);
        textViewDone = (TextView) rootView.findViewById(R.id.textView_done);

        Bundle b = getArguments();

        if (b != null) {
            int count = b.getInt(FileEntity.class.getSimpleName(), 0);
            if (count >  0) {
                textViewCount.setText(String.valueOf(count));
            }
        }

        return rootView;
    }

    /**
     * Call only after onCreateView has found the text views, because before that they are still
     * null.
     */
    public void update(int done, int count) {
        textViewCount.setText(String.valueOf(count));
        textViewDone.setText(String.valueOf(done));
    }
}
