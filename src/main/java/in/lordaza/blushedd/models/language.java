/*
 * Pairs a preferred language with an email address. The one-argument constructor leaves the email
 * null, and there is no no-argument constructor.
 */
package in.lordaza.blushedd.models;

public class language {
    private String PREFERRED_LANGUAGE;
    private String EMAIL;


    /**
     * Takes the email first and the language second, the reverse of the field order.
     */
    public language(String EMAIL,String PREFERRED_LANGUAGE) {
        this.PREFERRED_LANGUAGE = PREFERRED_LANGUAGE;
        this.EMAIL=EMAIL;
    }

    public language(String PREFERRED_LANGUAGE) {
        this.PREFERRED_LANGUAGE = PREFERRED_LANGUAGE;
    }

    public String getPREFERRED_LANGUAGE() {
        return PREFERRED_LANGUAGE;
    }

    public void setPREFERRED_LANGUAGE(String PREFERRED_LANGUAGE) {
        this.PREFERRED_LANGUAGE = PREFERRED_LANGUAGE;
    }

    public String getEMAIL() {
        return EMAIL;
    }

    public void setEMAIL(String EMAIL) {
        this.EMAIL = EMAIL;
    }
}
