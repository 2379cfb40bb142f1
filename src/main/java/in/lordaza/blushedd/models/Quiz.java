/*
 * Describes one quiz: its name and id, the total and shown question counts, full, half and
 * negative marks values, and an instruction title with a list of detail lines. It is a plain
 * holder with package-private fields and accessors only.
 */
package in.lordaza.blushedd.models;

import java.util.ArrayList;

public class Quiz {
    String QUIZ_NAME;
    int TOTAL_QUESTIONS_COUNT;
    int SHOWED_QUESTIONS_COUNT;
    /**
     * The three marks values are stored as given; nothing here checks their sign or order.
     */
    int FULL_MARKS;
    int HALF_MARKS;
    int NEG_MARKS;
    String INSTRUCTION_TITLE;
    /**
     * Null until set; the getter returns this same list, so a caller's changes show up here.
     */
    ArrayList<String> INSTRUCTION_DETAIL;
    String QUIZ_ID;

    /**
     * Leaves every count and marks value at 0 and every reference null.
     */
    public Quiz() {
    }

    public String getQUIZ_NAME() {
        return QUIZ_NAME;
    }

    public void setQUIZ_NAME(String QUIZ_NAME) {
        this.QUIZ_NAME = QUIZ_NAME;
    }

    public int getTOTAL_QUESTIONS_COUNT() {
        return TOTAL_QUESTIONS_COUNT;
    }

    public void setTOTAL_QUESTIONS_COUNT(int TOTAL_QUESTIONS_COUNT) {
        this.TOTAL_QUESTIONS_COUNT = TOTAL_QUESTIONS_COUNT;
    }

    public int getSHOWED_QUESTIONS_COUNT() {
        return SHOWED_QUESTIONS_COUNT;
    }

    public void setSHOWED_QUESTIONS_COUNT(int SHOWED_QUESTIONS_COUNT) {
        this.SHOWED_QUESTIONS_COUNT = SHOWED_QUESTIONS_COUNT;
    }

    public int getFULL_MARKS() {
        return FULL_MARKS;
    }

    public void setFULL_MARKS(int FULL_MARKS) {
        this.FULL_MARKS = FULL_MARKS;
    }

    public int getHALF_MARKS() {
        return HALF_MARKS;
    }

    public void setHALF_MARKS(int HALF_MARKS) {
        this.HALF_MARKS = HALF_MARKS;
    }

    public int getNEG_MARKS() {
        return NEG_MARKS;
    }

    public void setNEG_MARKS(int NEG_MARKS) {
        this.NEG_MARKS = NEG_MARKS;
    }

    public String getINSTRUCTION_TITLE() {
        return INSTRUCTION_TITLE;
    }

    public void setINSTRUCTION_TITLE(String INSTRUCTION_TITLE) {
        this.INSTRUCTION_TITLE = INSTRUCTION_TITLE;
    }

    public ArrayList<String> getINSTRUCTION_DETAIL() {
        return INSTRUCTION_DETAIL;
    }

    public void setINSTRUCTION_DETAIL(ArrayList<String> INSTRUCTION_DETAIL) {
        this.INSTRUCTION_DETAIL = INSTRUCTION_DETAIL;
    }

    public String getQUIZ_ID() {
        return QUIZ_ID;
    }

    public void setQUIZ_ID(String QUIZ_ID) {
        this.QUIZ_ID = QUIZ_ID;
    }
}
