/*
 * Holds one quiz question: its title, its options as a single string, the correct and chosen
 * option numbers, answered and half-marks values stored as ints, and the ids that tie it to its
 * quiz. Fields are package-private, with public getters and setters and no logic between them.
 */
package in.lordaza.blushedd.models;

/**
 * No constructor is declared, so only the implicit no-argument one exists and every field starts
 * null or 0 until set.
 */
public class Question {
    String QUESTION_TITLE;
    String OPTIONS;
    int CORRECT_OPTION;
    int CHOSEN_OPTION;
    int ANSWERED;
    int HALF_MARKS_GIVEN;
    String QUIZ_ID;
    String QUESTION_ID;

    public String getQUESTION_ID() {
        return QUESTION_ID;
    }

    public void setQUESTION_ID(String QUESTION_ID) {
        this.QUESTION_ID = QUESTION_ID;
    }

    public String getQUIZ_ID() {
        return QUIZ_ID;
    }

    public void setQUIZ_ID(String QUIZ_ID) {
        this.QUIZ_ID = QUIZ_ID;
    }

    public int getANSWERED() {
        return ANSWERED;
    }

    public void setANSWERED(int ANSWERED) {
        this.ANSWERED = ANSWERED;
    }

    public int getCHOSEN_OPTION() {
        return CHOSEN_OPTION;
    }

    public void setCHOSEN_OPTION(int CHOSEN_OPTION) {
        this.CHOSEN_OPTION = CHOSEN_OPTION;
    }

    public int getHALF_MARKS_GIVEN() {
        return HALF_MARKS_GIVEN;
    }

    public void setHALF_MARKS_GIVEN(int HALF_MARKS_GIVEN) {
        this.HALF_MARKS_GIVEN = HALF_MARKS_GIVEN;
    }

    public String getQUESTION_TITLE() {
        return QUESTION_TITLE;
    }

    public void setQUESTION_TITLE(String QUESTION_TITLE) {
        this.QUESTION_TITLE = QUESTION_TITLE;
    }

    public String getOPTIONS() {
        return OPTIONS;
    }

    public void setOPTIONS(String OPTIONS) {
        this.OPTIONS = OPTIONS;
    }


    public int getCORRECT_OPTION() {
        return CORRECT_OPTION;
    }

    public void setCORRECT_OPTION(int CORRECT_OPTION) {
        this.CORRECT_OPTION = CORRECT_OPTION;
    }
}
