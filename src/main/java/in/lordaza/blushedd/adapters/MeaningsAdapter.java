/*
 * Shows an array of "word~meaning" strings as rows in a RecyclerView, one row per array entry,
 * filling each row's two text views from the parts around "~". A null array becomes a one-entry
 * array holding an empty string, so the list shows one blank row rather than failing in
 * getItemCount.
 */
package in.lordaza.blushedd.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.lordaza.blushedd.R;

public class MeaningsAdapter extends RecyclerView.Adapter<MeaningsAdapter.MeaningVH> {

    private String[] meanings;

    public MeaningsAdapter(String[] meanings){
        this.meanings=meanings;
        if(meanings==null){
            meanings=new String[1];
            meanings[0]="";
            this.meanings=meanings;
        }
    }

    @NonNull
    @Override
    public MeaningVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MeaningVH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meaning_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MeaningVH holder, int position) {
        // Null or empty entries are skipped, and their row is left blank. An entry without a
        // meaning part, such as "sun", shows the word with a blank meaning.
        holder.word.setText("");
        // Both views are cleared before anything else because a reused holder still shows the text
        // of the row it last displayed.
        holder.meaning.setText("");
        if(meanings[position]!=null && meanings[position].length()!=0){
            // For "cat~a small pet" this gives ["cat", "a small pet"]; anything after a second "~"
            // is dropped, since only the first two parts are read.
            String[] wordInfo=meanings[position].split("~");
            if(wordInfo.length!=0){
                holder.word.setText(wordInfo[0]);
                holder.meaning.setText(wordInfo.length>1 ? wordInfo[1] : "");
            }
        }
    }

    @Override
    public int getItemCount() {
        return meanings.length;
    }

    class MeaningVH extends RecyclerView.ViewHolder{
        TextView word;
        TextView meaning;

        public MeaningVH(@NonNull View itemView) {
            super(itemView);
            word=(TextView) itemView.findViewById(R.id.word);
            meaning=(TextView) itemView.findViewById(R.id.meaning);
        }
    }
}
