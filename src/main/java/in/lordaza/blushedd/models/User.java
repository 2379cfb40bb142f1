/*
 * Holds only a preferred language string, which stays null until the setter is called because no
 * constructor is declared.
 */
package in.lordaza.blushedd.models;

public class User {
    private String PREFERRED_LANGUAGE;

    public String getPREFERRED_LANGUAGE() {
        return PREFERRED_LANGUAGE;
    }

    public void setPREFERRED_LANGUAGE(String PREFERRED_LANGUAGE) {
        this.PREFERRED_LANGUAGE = PREFERRED_LANGUAGE;
    }
}
