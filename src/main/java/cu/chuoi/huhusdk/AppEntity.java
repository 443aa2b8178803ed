/*
 * An immutable value: name, package and icon URL are set once in the constructor and only read
 * back, with no checks for null or empty strings.
 */
package cu.chuoi.huhusdk;

/**
 * One app of the cross-promotion list.
 */
public class AppEntity {
    private final String appName;
    private final String pkgName;
    private final String appIconUrl;

    public AppEntity(String appName, String pkgName, String appIconUrl) {
        this.appName = appName;
        this.pkgName = pkgName;
        this.appIconUrl = appIconUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }
}
