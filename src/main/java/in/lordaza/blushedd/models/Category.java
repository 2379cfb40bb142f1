/*
 * Holds one category's image address behind a getter and setter; the no-argument constructor
 * leaves it null.
 */
package in.lordaza.blushedd.models;

public class Category {

    private String IMAGE_URL;

    public Category() {
    }

    public Category(String IMAGE_URL) {
        this.IMAGE_URL = IMAGE_URL;
    }

    public String getIMAGE_URL() {
        return IMAGE_URL;
    }

    public void setIMAGE_URL(String IMAGE_URL) {
        this.IMAGE_URL = IMAGE_URL;
    }
}
