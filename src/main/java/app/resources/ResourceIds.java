/*
 * Holds four consecutive integer resource identifiers as constants, assigned in a static
 * initializer.
 */
package app.resources;

public final class ResourceIds {

    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;
    public static final int fourthId;

    static {
        firstId = 2131886081;
        secondId = 2131886082;
        thirdId = 2131886083;
        fourthId = 2131886084;
    }
}
