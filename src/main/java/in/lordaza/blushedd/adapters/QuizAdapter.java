/*
 * Shows quizzes as rows and keeps exactly one highlighted, with the highlighted quiz's id held in
 * the public field selectedQuiz. On the first bind of row 0, while selectedQuiz is still null, the
 * adapter runs that row's tap handler, so the first quiz starts out selected. A tap resets the
 * style of every holder remembered in holders, then highlights the tapped row and records its quiz
 * id. Code outside the adapter reads the choice straight from selectedQuiz.
 */
package in.lordaza.blushedd.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.models.Quiz;

import java.util.ArrayList;

public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.ViewHolder> {

    private MyApplication myApplication;
    private ArrayList<Quiz> quizzes;
    /**
     * Id of the highlighted quiz, matched with equals against getQUIZ_ID; null means no row has
     * been chosen yet.
     */
    public String selectedQuiz;

    /**
     * Holders are added by onBindViewHolder and never removed, so the list grows at most to the
     * number of holders the RecyclerView creates.
     */
    private ArrayList<ViewHolder> holders;

    public QuizAdapter(ArrayList<Quiz> quizzes, MyApplication myApplication){
        this.quizzes = quizzes;
        this.selectedQuiz = null;
        this.myApplication = myApplication;
        this.holders = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Every bound holder is kept once so a tap can restyle all rows.
        if(!holders.contains(holder)) holders.add(holder);

        holder.QuizTitle.setText("QUIZ "+quizzes.get(position).getQUIZ_NAME());
        // A recycled holder may still carry another row's highlight, so the style follows selectedQuiz.
        boolean selected = quizzes.get(position).getQUIZ_ID().equals(selectedQuiz);
        holder.ItemBackground.setBackground(myApplication.getResources().getDrawable(selected ? R.drawable.quiz_item_background_selected : R.drawable.quiz_item_background_light));
        holder.QuizTitle.setTextColor(Color.parseColor(selected ? "#FFFFFF" : "#969696"));


        holder.ItemBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While selectedQuiz is null no row carries the highlight, so the reset loop is
                // skipped.
                if(selectedQuiz != null){
                    for(ViewHolder h : holders){
                        h.ItemBackground.setBackground(myApplication.getResources().getDrawable(R.drawable.quiz_item_background_light));
                        h.QuizTitle.setTextColor(Color.parseColor("#969696"));
                    }
                }

                holder.ItemBackground.setBackground(myApplication.getResources().getDrawable(R.drawable.quiz_item_background_selected));
                holder.QuizTitle.setTextColor(Color.parseColor("#FFFFFF"));

                // position is the one at bind time, so the id stored is the quiz this row showed
                // when bound.
                selectedQuiz = quizzes.get(position).getQUIZ_ID();
            }
        });

        // Only the first bind of row 0 does this: the simulated tap sets selectedQuiz, so later
        // binds of row 0 leave the user's choice alone.
        if(position == 0 && selectedQuiz == null){
            holder.ItemBackground.callOnClick();
        }
    }

    @Override
    public int getItemCount() {
        return quizzes.size();
    }

    /**
     * Looks up the title and background views once per inflated quiz_item, so binds reuse them.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        TextView QuizTitle;
        LinearLayout ItemBackground;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            QuizTitle = (TextView) itemView.findViewById(R.id.quiz_list_title);
            ItemBackground = (LinearLayout) itemView.findViewById(R.id.quiz_list_background);
        }
    }
}
