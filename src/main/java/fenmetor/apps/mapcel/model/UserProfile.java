/*
 * Holds one user setting, whether support is shown, false until set.
 */
package fenmetor.apps.mapcel.model;

public class UserProfile {

    private boolean _showSupport;

    public boolean isShowSupport() {
        return _showSupport;
    }

    public void setShowSupport(boolean value) {
        _showSupport = value;
    }
}
