/*
 * Shared string constants: the package name, a store listing link built from it, a link domain
 * prefix, and a store URL base awaiting an id.
 */
package in.lordaza.blushedd;

public final class ContractClass {

    public static final String PACKAGE_NAME = "in.lordaza.blushedd";
    public static final String DEEP_LINK_URL = "https://play.google.com/store/apps/details?id=" + PACKAGE_NAME;
    public static final String URI_DOMAIN_PREFIX = "https://app-links.example";
    public static final String APP_SHARE_URL = "http://play.google.com/store/apps/details?id=";

}
