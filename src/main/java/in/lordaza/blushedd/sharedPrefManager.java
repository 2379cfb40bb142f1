/*
 * Reads and writes app settings in one private SharedPreferences file, "sessionPref": language,
 * login status, dark mode, and per-quiz values keyed by a fixed prefix plus an id. Every getter
 * and setter except clear reopens the file through the stored context, and those setters write
 * synchronously with commit. clear instead uses the editor built in the constructor and applies in
 * the background. saveLanguage and setloggedIn also replace the stored context with the one they
 * are given.
 */
package in.lordaza.blushedd;

import android.content.Context;
import android.content.SharedPreferences;

public class sharedPrefManager {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Context mContext;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "sessionPref" ;

    public sharedPrefManager(Context mContext)
    {
        this.mContext = mContext;
        sharedPreferences = this.mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        editor = sharedPreferences.edit();
    }

    public void saveLanguage(Context context,String lang)
    {
        this.mContext = context;
        sharedPreferences = this.mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Lang",lang);
        editor.commit();
    }
    public String getLanguage()
    {
        sharedPreferences = mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        // Returns "none" when no language has been saved yet.
        String language = sharedPreferences.getString("Lang", "none");
        return language;
    }

    public void setloggedIn(Context mContext, String status){
        this.mContext=mContext;
        sharedPreferences=this.mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("log",status);
        editor.commit();
    }

    public String getLoggedIn(){
        sharedPreferences=mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        // Returns "out" until a status has been written.
        String status=sharedPreferences.getString("log","out");
        return status;
    }

    public void setDarkMode(boolean darkMode){
        sharedPreferences=mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putBoolean("darkMode",darkMode);
        editor.commit();
    }

    public boolean getDarkMode(){
        sharedPreferences=mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        return sharedPreferences.getBoolean("darkMode",false);
    }

    /**
     * Removes every key in the file, including language, dark mode and all quiz data, not just the
     * session.
     */
    public void clear(){
        editor.clear();
        editor.apply();
    }

    // Quiz Preference

    public void setQuizProceed(boolean proceed, String id){
        sharedPreferences=mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // The id is appended directly, so id "7" is stored under "quizProceeded7"; ids differing
        // only in what follows the prefix share no keys.
        editor.putBoolean("quizProceeded"+id,proceed);
        editor.commit();
    }

    public boolean getQuizProceed(String id){
        sharedPreferences=mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        return sharedPreferences.getBoolean("quizProceeded"+id,false);
    }


    public void setQuizProgress(String id, int attempted){
        sharedPreferences=mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putInt("quizProgress"+id,attempted);
        editor.commit();
    }

    /**
     * Returns 0 for a quiz with no saved progress.
     */
    public int getQuizProgress(String id){
        sharedPreferences=mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        return sharedPreferences.getInt("quizProgress"+id,0);
    }

    public void setQuestionHalfMarks(String id, boolean attempted){
        sharedPreferences=mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // Stored under "questionID" plus the id, so these keys are separate from the quiz keys
        // even for the same id.
        editor.putBoolean("questionID"+id,attempted);
        editor.commit();
    }

    public boolean getQuestionHalfMarks(String id){
        sharedPreferences=mContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        return sharedPreferences.getBoolean("questionID"+id,false);
    }
}
