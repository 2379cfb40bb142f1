/*
 * Shows a list of meanings in a dialog, taking one backtick-separated string, storing the split
 * pieces in the fragment arguments and binding them to a RecyclerView adapter; the list's scroll
 * height is capped at half the screen height.
 */
package in.lordaza.blushedd;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bskim.maxheightscrollview.widgets.MaxHeightScrollView;

import in.lordaza.blushedd.adapters.MeaningsAdapter;

public class MeaningsDialog extends DialogFragment {

    /**
     * The array of the latest newInstance call. Each dialog shows the copy kept in its own
     * arguments, which a dialog restored after the process was killed still has.
     */
    static String meaningsArray[];
    public static MeaningsDialog newInstance(String meanings){
        // Meanings arrive as one backtick-separated string
        meaningsArray = meanings.split("`");
        MeaningsDialog dialog = new MeaningsDialog();
        Bundle args = new Bundle();
        args.putStringArray("meanings", meaningsArray);
        dialog.setArguments(args);
        return dialog;
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meaning_dialog, container, false);
        // A transparent window background leaves the rounded or shaped background of the inflated
        // layout as the only visible frame.
        if(getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        RecyclerView meaningsRV = view.findViewById(R.id.meaning_list);
        meaningsRV.setHasFixedSize(true);
        meaningsRV.setLayoutManager(new LinearLayoutManager(getContext()));
        // Reads from the arguments rather than the static array, so each dialog keeps its own
        // list.
        meaningsRV.setAdapter(new MeaningsAdapter(getArguments().getStringArray("meanings")));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        MaxHeightScrollView scrollView = getView().findViewById(R.id.meanings_scrollview);
        // screenHeightDp is already in dp, so an 800dp-tall screen caps the list at 400dp; onStart
        // runs after onCreateView, so getView is available here.
        scrollView.setMaxHeightDp(getContext().getResources().getConfiguration().screenHeightDp/2);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
